package com.galvalor.bunpou;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.bunpou.grammar.GrammarList;
import com.galvalor.bunpou.ono.OnoList;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: the content server stand-in on the port that the app's setting names, the
 * two parts of the app, and a user's moves through the screens. Text is laid out with real fonts, so
 * that a touch finds its character.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Screens {

	/** A part of the app, grammar or ono: the names that its screens and requests use. */
	public static class Part {
		final String mName;
		final Class<? extends Activity> mList;
		/**
		 * The part's add request code. The listing request is mCode + 1.
		 */
		final int mCode;
		/**
		 * The column that holds an entry's id in the server's rows.
		 */
		final String mId;
		/**
		 * The request parameter for the part's own field. The server's row names it with a "col"
		 * prefix.
		 */
		final String mField;
		final int mFieldView;
		final int mAddField;
		final int mAddMenu;
		/**
		 * The string toasted when the part's field is left empty on the add screen.
		 */
		final int mFill;

		Part(String pName, Class<? extends Activity> pList, int pCode, String pId, String pField, int pFieldView, int pAddField, int pAddMenu, int pFill) {
			mName = pName;
			mList = pList;
			mCode = pCode;
			mId = pId;
			mField = pField;
			mFieldView = pFieldView;
			mAddField = pAddField;
			mAddMenu = pAddMenu;
			mFill = pFill;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * GRAMMAR uses request codes 0 and 1, and ONO uses 3 and 4.
	 */
	static final Part GRAMMAR = new Part("grammar", GrammarList.class, 0, "idgrammar", "construction", R.id.construction, R.id.addConstruction, R.id.addgram, R.string.fillconstr);
	static final Part ONO = new Part("ono", OnoList.class, 3, "idono", "trad", R.id.trad, R.id.addTrad, R.id.addono, R.string.filltrad);

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parts() {
		// Each parameterized test runs once per part, named by Part.toString.
		return Arrays.asList(new Object[][] { { GRAMMAR }, { ONO } });
	}

	protected final Part mPart;
	protected final Context mContext = RuntimeEnvironment.getApplication();
	protected ContentServer mServer;

	protected Screens(Part pPart) {
		mPart = pPart;
	}

	@Before
	public void startServer() throws IOException {
		// The tasks run at once on the main thread, and frames come only as the clock moves on:
		// the list screens lay out again at each frame while an entry is selected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowChoreographer.setPaused(true);
		online();
	}

	protected void online() throws IOException {
		// The port comes from R.string.server so the app's requests reach this server. Each call
		// makes a new server, which is why tests seed again after going back online.
		mServer = new ContentServer(Uri.parse(mContext.getString(R.string.server)).getPort());
	}

	@After
	public void stopServer() {
		// The server is null here after offline().
		if (mServer != null) {
			mServer.stop();
		}
	}

	protected void offline() {
		mServer.stop();
		// Clearing the field keeps stopServer from stopping the server twice. Calling offline()
		// twice in a row throws NullPointerException.
		mServer = null;
	}

	/** Adds an entry to the server, and answers its id. */
	protected String seed(String pKey, String pField, String pUse, String pExample, String pReading, String pLang) {
		// Map.of refuses null values and duplicate keys, so every argument must be non-null and
		// mPart.mField must differ from the other keys.
		Map<String, String> vParams = new HashMap<>(Map.of("type", "0", "key", pKey, mPart.mField, pField, "use", pUse,
				"example", pExample, "examplehiragana", pReading, "lang", pLang));
		return mServer.answer(mPart.mCode, vParams).get(0).get("lastid");
	}

	protected String seed(String pKey) {
		return seed(pKey, "field of " + pKey, "use of " + pKey, "例", "れい", "en");
	}

	/** The server's row of entry pId. */
	protected Map<String, String> entry(String pId) {
		// Scans the rows of the part's listing request for pId, and answers null when none
		// matches.
		for (Map<String, String> vRow : mServer.answer(mPart.mCode + 1, Map.of("date", "2000-01-01 00:00:00"))) {
			if (pId.equals(vRow.get(mPart.mId))) {
				return vRow;
			}
		}
		return null;
	}

	/** Starts the part's list screen as the launcher does, from the manifest. */
	protected ListActivity launch() {
		// setPackage limits the query to this app. The screen must be declared as a launcher, or
		// the loop ends in the AssertionError.
		Intent vIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mContext.getPackageName());
		for (ResolveInfo vInfo : mContext.getPackageManager().queryIntentActivities(vIntent, 0)) {
			if (vInfo.activityInfo.name.equals(mPart.mList.getName())) {
				vIntent.setClassName(mContext, vInfo.activityInfo.name);
				ListActivity vList = (ListActivity) Robolectric.buildActivity(mPart.mList, vIntent).setup().get();
				settle();
				return vList;
			}
		}
		throw new AssertionError(mPart.mList.getName() + " is no launcher");
	}

	/**
	 * Starts the part's list screen as launch() does, with its sync on AsyncTask's own background
	 * executor, as Android runs it, and waits for the sync to end.
	 */
	protected ListActivity launchSyncing() throws Exception {
		// null puts back AsyncTask's own executor for the rest of this test.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListActivity vList = launch();
		// The default executor runs one task at a time, so this one ends after the sync.
		FutureTask<Void> vSynced = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(vSynced);
		vSynced.get(30, TimeUnit.SECONDS);
		settle();
		return vList;
	}

	/** Starts the screen that pFrom asked for, which the manifest must declare. */
	protected Activity next(Activity pFrom) throws ClassNotFoundException {
		// Each call takes the next intent started for a result, so screens must be taken in the
		// order they were started. Plain startActivity launches are not seen.
		Intent vIntent = shadowOf(pFrom).getNextStartedActivityForResult().intent;
		// resolveActivity answers null when the manifest has no matching activity.
		ResolveInfo vInfo = mContext.getPackageManager().resolveActivity(vIntent, 0);
		assertNotNull(vIntent.getComponent() + " is not declared", vInfo);
		Activity vNext = Robolectric.buildActivity(Class.forName(vInfo.activityInfo.name).asSubclass(Activity.class), vIntent).setup().get();
		settle();
		return vNext;
	}

	/** Hands the result of pChild, which must have finished, back to pParent. */
	protected void back(Activity pChild, Activity pParent) {
		assertTrue(pChild + " is still open", pChild.isFinishing());
		// The child's own intent lets the shadow find the request code that the parent used to
		// start it.
		shadowOf(pParent).receiveResult(pChild.getIntent(), shadowOf(pChild).getResultCode(), shadowOf(pChild).getResultIntent());
		settle();
	}

	/** Lets the main thread run, through a few frames. */
	protected void settle() {
		// Five steps of 20 ms move the clock by 100 ms. With the Choreographer paused, this is
		// what lets frames run.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The options menu that the window made through the screen's onCreateOptionsMenu. */
	protected Menu optionsMenu(Activity pActivity) {
		// getPanelState and its "menu" field are internal names of the platform window, so they
		// must match the running platform. The false argument means an existing panel is read and
		// no new one is created.
		Object vPanel = ReflectionHelpers.callInstanceMethod(pActivity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(vPanel, "menu");
	}

	protected void pick(Activity pActivity, int pItem) {
		// performIdentifierAction answers false when the item is missing or not handled.
		assertTrue(optionsMenu(pActivity).performIdentifierAction(pItem, 0));
		settle();
	}

	protected void click(View pView) {
		pView.performClick();
		settle();
	}

	protected void type(Activity pActivity, int pId, String pText) {
		((TextView) pActivity.findViewById(pId)).setText(pText);
		settle();
	}

	/** Touches pView, at character pOffset of its text if it is a TextView. */
	protected void touch(View pView, int pOffset) {
		float vX = 1, vY = 1;
		if (pView instanceof TextView) {
			Layout vLayout = ((TextView) pView).getLayout();
			// The x lies a quarter of the way into character pOffset: for a character spanning 10
			// to 30 px, x is 15. This keeps the touch off the neighbouring characters. pOffset + 1
			// must not exceed the text's length.
			vX = ((TextView) pView).getTotalPaddingLeft() + (3 * vLayout.getPrimaryHorizontal(pOffset) + vLayout.getPrimaryHorizontal(pOffset + 1)) / 4;
			vY = ((TextView) pView).getTotalPaddingTop() + vLayout.getLineBaseline(0) - 1;
		}
		long vNow = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(vNow, vNow, MotionEvent.ACTION_DOWN, vX, vY, 0));
		// The up event comes 50 ms after the down at the same point; LinkMovementMethodExt acts on
		// the up.
		pView.dispatchTouchEvent(MotionEvent.obtain(vNow, vNow + 50, MotionEvent.ACTION_UP, vX, vY, 0));
		settle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected View row(ListActivity pList, int pPosition) {
		ListView vList = pList.getListView();
		// Answers null when the row is not on screen.
		return vList.getChildAt(pPosition - vList.getFirstVisiblePosition());
	}

	/** The keys that the list shows, in order. */
	protected List<String> keys(ListActivity pList) {
		List<String> vKeys = new ArrayList<>();
		for (int i = 0; i < pList.getListView().getCount(); i++) {
			// This assumes the adapter's items are the keys as Strings; any other item type fails
			// the cast.
			vKeys.add((String) pList.getListView().getItemAtPosition(i));
		}
		return vKeys;
	}

}
