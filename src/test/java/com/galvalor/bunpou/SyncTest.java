package com.galvalor.bunpou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The list screens' sync with the content server: on a new database, and from the menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SyncTest extends Screens {

	/**
	 * The runner makes one instance per parameter set, so every test here runs once for each Part
	 * it is given.
	 */
	public SyncTest(Part pPart) {
		super(pPart);
	}

	@Test
	public void firstOpenSyncsEveryEntryBehindTheDialogsAndSortsThem() throws Exception {
		seed("なら");
		seed("～から");
		seed("ばかり", "f", "u", "例", "れい", "fr");
		ListActivity vList = launchSyncing();

		List<Dialog> vDialogs = ShadowDialog.getShownDialogs();
		assertEquals(2, vDialogs.size());
		assertTrue(((ProgressDialog) vDialogs.get(0)).isIndeterminate());
		assertFalse(((ProgressDialog) vDialogs.get(1)).isIndeterminate());
		// The bar's maximum counts all three rows received, the fr one included, though only two
		// reach the list.
		assertEquals(3, ((ProgressDialog) vDialogs.get(1)).getMax());
		assertFalse(vDialogs.get(1).isShowing());
		// The count is of every row received; the list holds this language's, "～" left out of the order.
		assertEquals("3 " + mContext.getString(R.string.entrym1), toast());
		assertEquals(Arrays.asList("～から", "なら"), keys(vList));
	}

	@Test
	public void failedFirstSyncIsRetriedOnTheNextOpen() throws Exception {
		offline();
		ListActivity vList = launchSyncing();
		assertEquals(mContext.getString(R.string.problem), toast());
		assertEquals(0, keys(vList).size());

		online();
		seed("なら");
		// This launch syncs again because the failed first sync did not count as done.
		vList = launchSyncing();
		assertEquals("1 " + mContext.getString(R.string.entrym2), toast());
		assertEquals(Arrays.asList("なら"), keys(vList));
	}

	@Test
	public void eachPartKeepsItsOwnSyncState() throws Exception {
		// This part's first sync fails; the other part's then succeeds: this part still retries.
		offline();
		launch();
		online();
		// The other part's list opens while online, so its own first sync succeeds.
		new Screens(mPart == GRAMMAR ? ONO : GRAMMAR) {
		}.launch();
		seed("なら");
		assertEquals(Arrays.asList("なら"), keys(launch()));
	}

	@Test
	public void updateBringsOnlyWhatChangedAndMergesIt() throws Exception {
		String vId = seed("なら");
		seed("から");
		// The stored date of the last sync counts whole seconds.
		Thread.sleep(1100);
		ListActivity vList = launch();
		// The update names なら by its id, so the merge must replace the stored row rather than add
		// a second one.
		mServer.answer(mPart.mCode, Map.of("type", "1", mPart.mId, vId, "key", "なら", mPart.mField, "changed", "use", "u",
				"example", "例", "examplehiragana", "れい", "lang", "en"));
		seed("あいだ");

		pick(vList, R.id.upbdd);
		assertEquals("2 " + mContext.getString(R.string.entrym1), toast());
		// Only なら and あいだ changed since the last sync, hence 2; から stays from the first sync.
		assertEquals(Arrays.asList("あいだ", "から", "なら"), keys(vList));
		click(row(vList, 2));
		assertEquals("changed", ((TextView) row(vList, 2).findViewById(mPart.mFieldView)).getText().toString());
	}

	@Test
	public void aChangeMadeWhileAnUpdateRunsComesWithTheNextOne() throws Exception {
		seed("なら");
		ListActivity vList = launch();
		List<Runnable> vTasks = new ArrayList<>();
		// The update's background work is queued instead of run, so the test chooses when the
		// server is asked.
		ShadowPausedAsyncTask.overrideExecutor(vTasks::add);
		pick(vList, R.id.upbdd);
		vTasks.get(0).run();
		// から changes once the server has answered, a second before the answer reaches the screen.
		seed("から");
		// The answer reaches the screen in a later second than から's change, so a sync date taken
		// on arrival would skip it.
		Thread.sleep(1100);
		settle();

		// Tasks run at once again, so this update completes within pick.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pick(vList, R.id.upbdd);
		assertEquals(Arrays.asList("から", "なら"), keys(vList));
	}

}
