package com.galvalor.bunpou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/**
 * The send screens, from the list screens: adding to an entry, reporting an error and adding an
 * entry, each uploaded to the content server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SendTest extends Screens {

	public SendTest(Part pPart) {
		super(pPart);
	}

	/** Opens the list's entry at pRow, if it is closed, and presses its button pButton. */
	Activity open(ListActivity pList, int pRow, int pButton) throws Exception {
		// Clicking a row toggles it, so an entry that is already open is not clicked, which would
		// close it.
		if (!row(pList, pRow).findViewById(R.id.description).isShown()) {
			click(row(pList, pRow));
		}
		click(row(pList, pRow).findViewById(pButton));
		return next(pList);
	}

	String text(ListActivity pList, int pRow, int pView) {
		return ((TextView) row(pList, pRow).findViewById(pView)).getText().toString();
	}

	@Test
	public void addingToAnEntryGoesThroughThePreviewToTheServerAndTheList() throws Exception {
		// seed answers the server's id of the entry, which entry() needs later.
		String vId = seed("なら", "first", "u", "例", "れい", "en");
		ListActivity vList = launch();
		Activity vSend = open(vList, 0, mPart.mAddField);

		click(vSend.findViewById(R.id.send));
		// With the text field empty, send only shows the fill toast and opens no preview.
		assertEquals(mContext.getString(R.string.fill), toast());

		type(vSend, R.id.editText1, "[red]second[/red]");
		click(vSend.findViewById(R.id.send));
		Activity vPreview = next(vSend);
		// The preview gets the whole new value: the old text, CRLF, then the added text with its
		// bracket tags turned into <red> tags.
		assertEquals("first\r\n<red>second</red>", vPreview.getIntent().getStringExtra(mPart.mField));
		// Cancel returns to editing, and nothing is sent.
		click(vPreview.findViewById(R.id.cancel));
		back(vPreview, vSend);
		assertFalse(vSend.isFinishing());
		// Server columns are named "col" plus the field name; the cancelled preview left the
		// stored value unchanged.
		assertEquals("first", entry(vId).get("col" + mPart.mField));

		click(vSend.findViewById(R.id.send));
		vPreview = next(vSend);
		click(vPreview.findViewById(R.id.send));
		back(vPreview, vSend);
		assertEquals(mContext.getString(R.string.success), toast());
		assertEquals("first\r\n<red>second</red>", entry(vId).get("col" + mPart.mField));
		back(vSend, vList);
		// In the list the tags are gone and the line break shows as a space followed by a newline.
		assertEquals("first \nsecond", text(vList, 0, mPart.mFieldView));

		// The change is in SQLite too.
		offline();
		vList = launch();
		// The row is opened before its field text is read.
		click(row(vList, 0));
		assertEquals("first \nsecond", text(vList, 0, mPart.mFieldView));
	}

	/** Sends what pSend holds, confirmed in its preview, and answers the preview. */
	Activity send(Activity pSend) throws Exception {
		click(pSend.findViewById(R.id.send));
		Activity vPreview = next(pSend);
		click(vPreview.findViewById(R.id.send));
		back(vPreview, pSend);
		return vPreview;
	}

	/**
	 * Adds pText, with pReading if there is a reading field, through the button pButton of row 0,
	 * and answers the preview.
	 */
	Activity add(ListActivity pList, int pButton, String pText, String pReading) throws Exception {
		Activity vSend = open(pList, 0, pButton);
		type(vSend, R.id.editText1, pText);
		// A null pReading skips the second text field; an empty string still types into it.
		if (pReading != null) {
			type(vSend, R.id.editText2, pReading);
		}
		Activity vPreview = send(vSend);
		back(vSend, pList);
		return vPreview;
	}

	@Test
	public void addingAUseOrAnExampleWithItsReading() throws Exception {
		String vId = seed("なら", "f", "use", "例", "れい", "en");
		ListActivity vList = launch();
		add(vList, R.id.addUtilisation, "[s]more[/s]", null);
		// [s] is stored as <s>, appended after a CRLF just like the field in the first test.
		assertEquals("use\r\n<s>more</s>", entry(vId).get("coluse"));

		Activity vSend = open(vList, 0, R.id.addExemple);
		assertTrue(vSend.findViewById(R.id.editText2).isShown());
		// This send screen is closed unsent; since the row stays open, add() then presses the
		// button straight away.
		vSend.finish();
		add(vList, R.id.addExemple, "出る", "でる");
		assertEquals("例\r\n出る", entry(vId).get("colexample"));
		assertEquals("れい\r\nでる", entry(vId).get("colexamplehiragana"));
		// Without a reading, the new line stands in for it, in the preview as on the server.
		Activity vPreview = add(vList, R.id.addExemple, "です", "");
		// The empty reading is replaced by the example itself, です.
		assertEquals("れい\r\nでる\r\nです", vPreview.getIntent().getStringExtra("examplehiragana"));
		assertEquals("れい\r\nでる\r\nです", entry(vId).get("colexamplehiragana"));
		assertEquals("use \nmore", text(vList, 0, R.id.utilisation));
	}

	@Test
	public void addingToTheLoneMatchOfASearchChangesThatEntry() throws Exception {
		seed("から");
		String vId = seed("なら");
		ListActivity vList = launch();
		// Only なら contains な, so the lone match is already open at position 0 and its button can
		// be pressed without opening the row.
		type(vList, R.id.editText1, "な");
		click(row(vList, 0).findViewById(R.id.addUtilisation));
		Activity vSend = next(vList);
		type(vSend, R.id.editText1, "more");
		click(vSend.findViewById(R.id.send));
		Activity vPreview = next(vSend);
		click(vPreview.findViewById(R.id.send));
		back(vPreview, vSend);
		back(vSend, vList);
		// The lone match's entry is the one that changed, not から.
		assertEquals("use of なら\r\nmore", entry(vId).get("coluse"));
		assertEquals("use of なら \nmore", text(vList, 0, R.id.utilisation));

		type(vList, R.id.editText1, "");
		// Clearing the search shows both entries again, with no duplicate from the change.
		assertEquals(Arrays.asList("から", "なら"), keys(vList));
	}

	@Test
	public void aFailedUploadLeavesTheSendScreenOpen() throws Exception {
		seed("なら");
		ListActivity vList = launch();
		Activity vSend = open(vList, 0, R.id.addUtilisation);
		type(vSend, R.id.editText1, "more");
		click(vSend.findViewById(R.id.send));
		Activity vPreview = next(vSend);
		// The server goes down after the preview has opened, so only the upload fails.
		offline();
		click(vPreview.findViewById(R.id.send));
		back(vPreview, vSend);
		assertEquals(mContext.getString(R.string.problem), toast());
		// After the failure the problem toast shows and the send screen stays open for a retry.
		assertFalse(vSend.isFinishing());

		// The server is back with the same entry: the retry sends the text once.
		online();
		String vId = seed("なら");
		// The preview's value has "more" appended only once, even after the failed attempt.
		assertEquals("use of なら\r\nmore", send(vSend).getIntent().getStringExtra("use"));
		assertEquals(mContext.getString(R.string.success), toast());
		assertEquals("use of なら\r\nmore", entry(vId).get("coluse"));
		back(vSend, vList);
		assertEquals("use of なら \nmore", text(vList, 0, R.id.utilisation));
	}

	@Test
	public void addingAnEntryWithTheServerDownKeepsTheScreenForARetry() throws Exception {
		ListActivity vList = launch();
		pick(vList, mPart.mAddMenu);
		Activity vAdd = next(vList);
		type(vAdd, R.id.key, "あい");
		type(vAdd, mPart.mFieldView, "f");
		type(vAdd, R.id.use, "u");
		type(vAdd, R.id.example, "例");
		offline();
		send(vAdd);
		assertEquals(mContext.getString(R.string.problem), toast());
		// After the failed upload, the most recent dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(vAdd.isFinishing());

		online();
		send(vAdd);
		assertEquals(mContext.getString(R.string.success), toast());
		// The retried add is stored on the server under id 1.
		assertEquals("あい", entry("1").get("colkey"));
		back(vAdd, vList);
		// Back on the list, the new key is shown.
		assertEquals(Arrays.asList("あい"), keys(vList));
	}

	@Test
	public void reportingAnErrorSendsItWithoutPreview() throws Exception {
		String vId = seed("なら");
		ListActivity vList = launch();
		Activity vSend = open(vList, 0, R.id.btn_error);
		// The error screen shows the error tag, and its button reads send rather than a preview
		// label.
		assertEquals(mContext.getString(R.string.errortag), ((TextView) vSend.findViewById(R.id.tag)).getText().toString());
		assertEquals(mContext.getString(R.string.send), ((TextView) vSend.findViewById(R.id.send)).getText().toString());

		type(vSend, R.id.editText1, "wrong use");
		click(vSend.findViewById(R.id.send));
		// The report reaches the server's error list as the part's id name, the entry id and the
		// text, without any preview.
		assertEquals(Arrays.asList(mPart.mId + " " + vId + ": wrong use"), mServer.mErrors);
		// The send screen finishes with result code 2, which back() then passes to the list.
		assertEquals(2, shadowOf(vSend).getResultCode());
		back(vSend, vList);
		// The report leaves the entry's stored use unchanged.
		assertEquals("use of なら", entry(vId).get("coluse"));
	}

	@Test
	public void addingAnEntryNeedsEachFieldAndTakesTheServersId() throws Exception {
		seed("から");
		ListActivity vList = launch();
		pick(vList, mPart.mAddMenu);
		Activity vAdd = next(vList);

		// Each pair holds a field and the toast expected while that field is still empty; pressing
		// send before filling each field gives the toasts in the order key, field, use, example.
		int[][] vFields = { { R.id.key, R.string.fillkey }, { mPart.mFieldView, mPart.mFill }, { R.id.use, R.string.filluse },
				{ R.id.example, R.string.fillexample } };
		String[] vTexts = { "あい", "[red]あ[/red]", "u", "例" };
		for (int i = 0; i < vFields.length; i++) {
			click(vAdd.findViewById(R.id.send));
			assertEquals(mContext.getString(vFields[i][1]), toast());
			type(vAdd, vFields[i][0], vTexts[i]);
		}
		click(vAdd.findViewById(R.id.send));
		Activity vPreview = next(vAdd);
		// The reading field was left empty, so the example stands in for the reading.
		assertEquals("例", vPreview.getIntent().getStringExtra("examplehiragana"));
		click(vPreview.findViewById(R.id.send));
		back(vPreview, vAdd);
		// The server answers id 2, since から already holds id 1, and the id is written into the add
		// screen's intent.
		assertEquals("2", vAdd.getIntent().getStringExtra(mPart.mId));
		Map<String, String> vEntry = entry("2");
		assertEquals("あい", vEntry.get("colkey"));
		assertEquals("<red>あ</red>", vEntry.get("col" + mPart.mField));
		back(vAdd, vList);
		// In this list the new key appears after から.
		assertEquals(Arrays.asList("から", "あい"), keys(vList));

		offline();
		// A relaunch with the server down still finds both entries in the local database.
		assertEquals(2, keys(launch()).size());
	}

}
