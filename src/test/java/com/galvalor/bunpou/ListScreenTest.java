package com.galvalor.bunpou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Color;
import android.text.Annotation;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The list screens: their start, the search, the kana tabs and reading an entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest extends Screens {

	/**
	 * The kana tab views in their row order; assertTab walks all of them to check that only the
	 * expected one is lit.
	 */
	static final int[] TABS = { R.id.a, R.id.ka, R.id.sa, R.id.ta, R.id.na, R.id.ha, R.id.ma, R.id.ya, R.id.ra, R.id.wa, R.id.n };

	/**
	 * The parameterized runner builds one instance per Part from Screens.parts(), so every test
	 * here runs once for grammar and once for ono.
	 */
	public ListScreenTest(Part pPart) {
		super(pPart);
	}

	@Test
	public void startShowsTheScreenAndTheEntriesOfItsDatabase() {
		seed("なら");
		seed("から");
		// This first start, with the server up, is what fills the local database that the offline
		// start below reads.
		ListActivity vList = launch();

		View vHeader = vList.findViewById(R.id.headerlist).findViewById(R.id.headbunpou);
		assertTrue(vHeader.findViewById(R.id.editText1) instanceof EditText);
		for (int vTab : TABS) {
			assertTrue(vList.findViewById(vTab).isShown());
		}
		assertTrue(((ViewGroup) vList.findViewById(R.id.pub_admob)).getChildAt(0) instanceof AdView);
		Menu vMenu = optionsMenu(vList);
		assertNotNull(vMenu.findItem(R.id.upbdd));
		assertNotNull(vMenu.findItem(mPart.mAddMenu));

		// A later start reads the entries from SQLite, without the server.
		offline();
		vList = launch();
		// から is listed first although it was seeded second, so the order does not follow seeding.
		assertEquals(Arrays.asList("から", "なら"), keys(vList));
		// The row label shows the key in square brackets.
		assertEquals("[から]", ((TextView) row(vList, 0).findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void searchFiltersByKeyAndOpensALoneMatch() {
		seed("なら");
		seed("ならでは");
		seed("から");
		ListActivity vList = launch();

		type(vList, R.id.editText1, "なら");
		// なら matches two keys, so no row opens; then では matches only ならでは, which shows that the
		// search finds text inside a key and not just at its start.
		assertEquals(Arrays.asList("なら", "ならでは"), keys(vList));
		assertFalse(row(vList, 0).findViewById(R.id.description).isShown());

		type(vList, R.id.editText1, "では");
		assertEquals(Arrays.asList("ならでは"), keys(vList));
		assertTrue(row(vList, 0).findViewById(R.id.description).isShown());

		type(vList, R.id.editText1, "");
		// Clearing the search brings back all three entries.
		assertEquals(3, keys(vList).size());
	}

	@Test
	public void kanaTabJumpsToItsRowAndTheFirstVisibleEntryLightsItsTab() {
		// Sorted, these 19 keys put はず at position 11 and かぎり at position 3, which the tab touches
		// below expect; the later rows give the list enough length to scroll row 11 to the top.
		String[] vKeys = { "あいだ", "いくら", "うち", "かぎり", "きり", "さえ", "しか", "すら", "たび", "つもり", "なら",
				"はず", "ほど", "まで", "もの", "より", "らしい", "わけ", "んだ" };
		for (String vKey : vKeys) {
			seed(vKey);
		}
		ListActivity vList = launch();
		// Right after launch the first visible row is あいだ, so the あ tab is lit.
		assertTab(vList, R.id.a);

		touch(vList.findViewById(R.id.ha), 0);
		assertEquals(11, vList.getListView().getFirstVisiblePosition());
		assertTab(vList, R.id.ha);

		touch(vList.findViewById(R.id.ka), 0);
		assertEquals(3, vList.getListView().getFirstVisiblePosition());
		assertTab(vList, R.id.ka);
	}

	/**
	 * The lit tab's background must be made from gradient_red, and every other tab must have no
	 * background at all.
	 */
	static void assertTab(Activity pList, int pLit) {
		for (int vTab : TABS) {
			View vView = pList.findViewById(vTab);
			if (vTab == pLit) {
				assertEquals(R.drawable.gradient_red, shadowOf(vView.getBackground()).getCreatedFromResId());
			} else {
				assertNull(vView.getBackground());
			}
		}
	}

	@Test
	public void tappingAnEntryOpensItWithItsMarkupAndReadings() {
		// The field carries a <red> tag, the use carries an <s> tag, and the example holds kanji
		// with its kana reading, so one entry exercises all three renderings.
		seed("なら", "V[ます]<red>ながら</red>", "<s>old</s> new", "食べながら", "たべながら", "en");
		seed("から");
		ListActivity vList = launch();
		// なら is at position 1 because から sorts before it.
		View vRow = row(vList, 1);
		assertFalse(vRow.findViewById(R.id.btn_error).isShown());
		assertFalse(vRow.findViewById(mPart.mAddField).isShown());

		click(vRow);
		// The row is looked up again after the click, so that the checks see the view now shown at
		// position 1.
		vRow = row(vList, 1);
		assertTrue(vRow.findViewById(R.id.btn_error).isShown());
		for (int vAdd : new int[] { mPart.mAddField, R.id.addUtilisation, R.id.addExemple }) {
			assertTrue(vRow.findViewById(vAdd).isShown());
		}
		// Opening one entry leaves the others closed.
		assertFalse(row(vList, 0).findViewById(R.id.btn_error).isShown());
		assertRendered(vRow, "V[ます]ながら", "old new", "食べながら");

		// A tap on the kanji shows its reading.
		touch(vRow.findViewById(R.id.exemple), 2);
		// Offset 2 lands on 食 because the example text starts with two no-break spaces (see
		// assertRendered); the toast shows the value of the annotation on 食.
		assertEquals("た", toast());

		// A second click on an open entry closes it again.
		click(vRow);
		assertFalse(row(vList, 1).findViewById(R.id.description).isShown());
		assertFalse(row(vList, 1).findViewById(R.id.btn_error).isShown());
	}

	/** An entry rendered in pView: red text, struck text and the example's reading of 食. */
	void assertRendered(View pView, String pField, String pUse, String pExample) {
		Spanned vField = (Spanned) ((TextView) pView.findViewById(mPart.mFieldView)).getText();
		assertEquals(pField, vField.toString());
		// Only the first red span is checked; it must cover exactly ながら, while the literal [ます]
		// stays as text.
		ForegroundColorSpan vRed = vField.getSpans(0, vField.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, vRed.getForegroundColor());
		assertEquals("ながら", vField.subSequence(vField.getSpanStart(vRed), vField.getSpanEnd(vRed)).toString());

		Spanned vUse = (Spanned) ((TextView) pView.findViewById(R.id.utilisation)).getText();
		assertEquals(pUse, vUse.toString());
		StrikethroughSpan vStruck = vUse.getSpans(0, vUse.length(), StrikethroughSpan.class)[0];
		assertEquals("old", vUse.subSequence(vUse.getSpanStart(vStruck), vUse.getSpanEnd(vStruck)).toString());

		Spanned vExample = (Spanned) ((TextView) pView.findViewById(R.id.exemple)).getText();
		// The example view puts two no-break spaces before the example.
		assertEquals("\u00a0\u00a0" + pExample, vExample.toString());
		List<Annotation> vReadings = Arrays.asList(vExample.getSpans(0, vExample.length(), Annotation.class));
		// Exactly one reading annotation is expected, and it covers 食 alone, not the kana after
		// it.
		assertEquals(1, vReadings.size());
		assertEquals("た", vReadings.get(0).getValue());
		assertEquals("食", vExample.subSequence(vExample.getSpanStart(vReadings.get(0)), vExample.getSpanEnd(vReadings.get(0))).toString());
	}

	@Test
	public void previewRendersTheNewEntryAsTheListWould() throws Exception {
		// No entries are seeded, since this test only uses the add screen and its preview.
		ListActivity vList = launch();
		pick(vList, mPart.mAddMenu);
		Activity vAdd = next(vList);
		type(vAdd, R.id.key, "ながら");
		// The add screen takes bracket tags such as [red] and [s]; the preview must render them
		// the same way the list renders the server's <red> and <s>.
		type(vAdd, mPart.mFieldView, "V[ます][red]ながら[/red]");
		type(vAdd, R.id.use, "[s]old[/s] new");
		type(vAdd, R.id.example, "食べながら");
		type(vAdd, R.id.examplehiragana, "たべながら");
		click(vAdd.findViewById(R.id.send));

		Activity vPreview = next(vAdd);
		// Like a list row, the preview's label puts the key in square brackets.
		assertEquals("[ながら]", ((TextView) vPreview.findViewById(R.id.label)).getText().toString());
		assertRendered(vPreview.getWindow().getDecorView(), "V[ます]ながら", "old new", "食べながら");
		touch(vPreview.findViewById(R.id.exemple), 2);
		assertEquals("た", toast());
	}

}
