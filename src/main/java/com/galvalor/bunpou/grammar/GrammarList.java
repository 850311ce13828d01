/*
 * Shows a searchable, expandable list of grammar entries loaded through GrammarBDD for the device
 * language (French, otherwise English), sorted by key with ～ removed and 、 read as a space. A
 * search field narrows the list to keys containing the typed text. Eleven kana-row tabs jump to
 * the first entry whose key starts with a kana of that row, and the tab for the row now at the top
 * is lit. Tapping a row expands it to show construction, use and an example marked up by drawfuli,
 * and its buttons open GrammarSend, whose result is written to the database and back into the
 * list. The shared fields mPosition, mPreviousPosition and mOpen decide which row is expanded and
 * where position() scrolls, and every index refers to the list getList() returns.
 */
package com.galvalor.bunpou.grammar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.bunpou.Bunpou;
import com.galvalor.bunpou.R;
import com.galvalor.bunpou.common.LinkMovementMethodExt;
import com.galvalor.bunpou.common.MyHtmlTagHandler;
import com.galvalor.bunpou.common.Pub;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * As a ListActivity it works on the ListView with id android.R.id.list from list_template, kept in
 * myList once onCreate has run.
 */
public class GrammarList extends ListActivity {

	/**
	 * Language code passed to GrammarBDD and to the child screens; only "fr" or "en" after
	 * onCreate.
	 */
	private String mLocale = "en";
	/**
	 * Index in getList() of the row to scroll to, which is also the expanded row when mOpen is
	 * set; -1 means none.
	 */
	private int mPosition = -1;
	/**
	 * Fallback scroll target for position() while mPosition is -1.
	 */
	private int mPreviousPosition = -1;
	/**
	 * First visible row the tabs were last painted for; -1 forces the next position() to repaint
	 * them.
	 */
	private int mPreviousFirstPosition = -1;
	/**
	 * Whether the row at mPosition is drawn expanded.
	 */
	private boolean mOpen = false;
	/**
	 * Current search text; empty makes getList() return the full list.
	 */
	private String mSearch = "";
	private GrammarArrayAdapter adapter;
	private ListView myList;
	/**
	 * Full list of entries, kept sorted by the rule in onCreate except for items appended in
	 * onActivityResult.
	 */
	private List<GrammarItem> mListItem;
	/**
	 * Entries whose key contains mSearch, in mListItem order; rebuilt on every edit of the search
	 * field.
	 */
	private List<GrammarItem> mListFilterItem;
	private AdView adView;

	/**
	 * Scrolls to mPosition, or to mPreviousPosition while mPosition is -1, then lights the tab of
	 * the kana row that the first visible key starts with. The work is posted to the list's queue,
	 * so it runs after the getView call that triggered it has returned.
	 */
	public void position() {
		myList.post(new Runnable() {
			public void run() {

				myList.setSelection((mPosition != -1) ? mPosition
						: mPreviousPosition);
				int vPos = myList.getFirstVisiblePosition();

				// Tabs are only repainted when the first visible row changes or a search is
				// typed, because getView calls this for every row it draws.
				if (mPreviousFirstPosition != vPos) {
					mPreviousFirstPosition = vPos;
					// The first character of the key, once ～ is dropped and 、 is made a space,
					// picks the tab: for example ～ために gives た and lights the ta tab. A key
					// starting with any other character leaves every tab cleared.
					String vKey = getList()
							.get(vPos)
							.getKey()
							.replaceAll("～", "")
							.replaceAll("、", " ").substring(0, 1);

					// All tabs are cleared first, so at most one shows the red gradient.
					findViewById(R.id.a).setBackgroundResource(0);
					findViewById(R.id.ka).setBackgroundResource(0);
					findViewById(R.id.sa).setBackgroundResource(0);
					findViewById(R.id.ta).setBackgroundResource(0);
					findViewById(R.id.na).setBackgroundResource(0);
					findViewById(R.id.ha).setBackgroundResource(0);
					findViewById(R.id.ma).setBackgroundResource(0);
					findViewById(R.id.ya).setBackgroundResource(0);
					findViewById(R.id.ra).setBackgroundResource(0);
					findViewById(R.id.wa).setBackgroundResource(0);
					findViewById(R.id.n).setBackgroundResource(0);

					// These kana groups must match the ones in searchForPosition, or a tab would
					// jump to a row it is not lit for.
					if ("あ".equals(vKey) || "い".equals(vKey)
							|| "う".equals(vKey) || "え".equals(vKey)
							|| "お".equals(vKey)) {
						findViewById(R.id.a).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("か".equals(vKey) || "き".equals(vKey)
							|| "く".equals(vKey) || "け".equals(vKey)
							|| "こ".equals(vKey) || "が".equals(vKey)
							|| "ぎ".equals(vKey) || "ぐ".equals(vKey)
							|| "げ".equals(vKey) || "ご".equals(vKey)) {
						findViewById(R.id.ka).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("さ".equals(vKey) || "し".equals(vKey)
							|| "す".equals(vKey) || "せ".equals(vKey)
							|| "そ".equals(vKey) || "ざ".equals(vKey)
							|| "じ".equals(vKey) || "ず".equals(vKey)
							|| "ぜ".equals(vKey) || "ぞ".equals(vKey)) {
						findViewById(R.id.sa).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("た".equals(vKey) || "ち".equals(vKey)
							|| "っ".equals(vKey) || "つ".equals(vKey)
							|| "て".equals(vKey) || "と".equals(vKey)
							|| "だ".equals(vKey) || "ぢ".equals(vKey)
							|| "づ".equals(vKey) || "で".equals(vKey)
							|| "ど".equals(vKey)) {
						findViewById(R.id.ta).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("な".equals(vKey) || "に".equals(vKey)
							|| "ぬ".equals(vKey) || "ね".equals(vKey)
							|| "の".equals(vKey)) {
						findViewById(R.id.na).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("は".equals(vKey) || "ひ".equals(vKey)
							|| "ふ".equals(vKey) || "へ".equals(vKey)
							|| "ほ".equals(vKey) || "ば".equals(vKey)
							|| "び".equals(vKey) || "ぶ".equals(vKey)
							|| "べ".equals(vKey) || "ぼ".equals(vKey)
							|| "ぱ".equals(vKey) || "ぴ".equals(vKey)
							|| "ぷ".equals(vKey) || "ぺ".equals(vKey)
							|| "ぽ".equals(vKey)) {
						findViewById(R.id.ha).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("ま".equals(vKey) || "み".equals(vKey)
							|| "む".equals(vKey) || "め".equals(vKey)
							|| "も".equals(vKey)) {
						findViewById(R.id.ma).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("や".equals(vKey) || "ゆ".equals(vKey)
							|| "よ".equals(vKey)) {
						findViewById(R.id.ya).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("ら".equals(vKey) || "り".equals(vKey)
							|| "る".equals(vKey) || "れ".equals(vKey)
							|| "ろ".equals(vKey)) {
						findViewById(R.id.ra).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("わ".equals(vKey) || "ゐ".equals(vKey)
							|| "ゑ".equals(vKey) || "を".equals(vKey)) {
						findViewById(R.id.wa).setBackgroundResource(
								R.drawable.gradient_red);
					} else if ("ん".equals(vKey)) {
						findViewById(R.id.n).setBackgroundResource(
								R.drawable.gradient_red);
					}
				}
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_template);

		LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
		headerList.addView(getLayoutInflater().inflate(R.layout.header_list,
				(ViewGroup) findViewById(R.id.grammarlist)));
		View header = headerList.findViewById(R.id.headbunpou);
		// Any language other than French is treated as English for the database and the child
		// screens.
		mLocale = getResources().getConfiguration().locale.getLanguage();
		mLocale = "fr".equals(mLocale) ? mLocale : "en";

		// The list is read once here; Callback(true) is handed to open, and when it runs it
		// replaces mListItem with the list it receives.
		GrammarBDD vBunpouBdd = new GrammarBDD(this, mLocale);
		vBunpouBdd.open(new Callback(true));
		mListItem = vBunpouBdd.getListItem(mLocale);
		vBunpouBdd.close();

		// Keys are compared by code point with ～ stripped and 、 as a space. Callback sorts by the
		// same rule and the two must stay alike, because searchForPosition takes the first match
		// as the start of a kana row.
		Collections.sort(mListItem, new Comparator<GrammarItem>() {
			@Override
			public int compare(GrammarItem o1, GrammarItem o2) {

				String vKey1 = o1.getKey().replaceAll("～", "").replaceAll("、",
						" ");
				String vKey2 = o2.getKey().replaceAll("～", "").replaceAll("、",
						" ");

				return vKey1.compareTo(vKey2);
			}
		});

		EditText vSearch = (EditText) header.findViewById(R.id.editText1);
		vSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// Filtering is a case-sensitive substring match on the raw key, ～ and 、 included.
				mSearch = s.toString();
				mListFilterItem = new ArrayList<GrammarItem>();

				for (int i = 0; i < mListItem.size(); i++) {
					GrammarItem vGrammarItem = mListItem.get(i);
					if ("".equals(mSearch)
							|| vGrammarItem.getKey().contains(mSearch)) {
						mListFilterItem.add(vGrammarItem);
					}
				}

				// Both positions go to 0, so the list scrolls to the top of the new results.
				mPreviousPosition = 0;
				mPosition = 0;
				// The first row may now be another entry, so position() picks its tab again.
				mPreviousFirstPosition = -1;

				// With one result or none, mOpen together with mPosition 0 draws that single row
				// expanded; with more results every row stays collapsed.
				if (mListFilterItem.size() > 1) {
					mOpen = false;
				} else {
					mOpen = true;
				}

				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		adapter = new GrammarArrayAdapter(this, R.layout.activity_grammar_list);
		myList = (ListView) findViewById(android.R.id.list);
		myList.setAdapter(adapter);
		myList.setOnTouchListener(mOnTouchListener);

		// Tab indexes 0 to 10 follow the kana rows from あ to ん and pick the branch in
		// searchForPosition.
		findViewById(R.id.a).setOnTouchListener(
				new CustomOnTouchListener(0));
		findViewById(R.id.ka).setOnTouchListener(
				new CustomOnTouchListener(1));
		findViewById(R.id.sa).setOnTouchListener(
				new CustomOnTouchListener(2));
		findViewById(R.id.ta).setOnTouchListener(
				new CustomOnTouchListener(3));
		findViewById(R.id.na).setOnTouchListener(
				new CustomOnTouchListener(4));
		findViewById(R.id.ha).setOnTouchListener(
				new CustomOnTouchListener(5));
		findViewById(R.id.ma).setOnTouchListener(
				new CustomOnTouchListener(6));
		findViewById(R.id.ya).setOnTouchListener(
				new CustomOnTouchListener(7));
		findViewById(R.id.ra).setOnTouchListener(
				new CustomOnTouchListener(8));
		findViewById(R.id.wa).setOnTouchListener(
				new CustomOnTouchListener(9));
		findViewById(R.id.n).setOnTouchListener(
				new CustomOnTouchListener(10));

		// AdMob
		LinearLayout vLinear = (LinearLayout) findViewById(R.id.pub_admob);
		// The banner is built in code with the key from Pub and placed in the pub_admob container.
		adView = new AdView(this, AdSize.BANNER, Pub.KEY);
		vLinear.addView(adView);
		adView.loadAd(Pub.getAdRequest());
	}

	/**
	 * Jumps to the tab's kana row and hides the keyboard. onTouch returns false, leaving the event
	 * unconsumed, and runs for each motion event of a touch, so the jump repeats as the finger
	 * moves or lifts.
	 */
	public class CustomOnTouchListener implements View.OnTouchListener {

		private int mPosition;

		public CustomOnTouchListener(int pPosition) {
			this.mPosition = pPosition;

		}

		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {

			searchForPosition(this.mPosition);

			LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
			View header = headerList.findViewById(R.id.headbunpou);
			InputMethodManager imm = (InputMethodManager) GrammarList.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					header.findViewById(R.id.editText1).getWindowToken(), 0);

			return false;
		}

	}

	/**
	 * A touch on the list hides the keyboard and moves mPosition into mPreviousPosition, leaving
	 * mPosition at -1. position() then holds the old spot, and since -1 matches no row in getView,
	 * rows rebound during a scroll come back collapsed.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
			View header = headerList.findViewById(R.id.headbunpou);
			InputMethodManager imm = (InputMethodManager) GrammarList.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					header.findViewById(R.id.editText1).getWindowToken(), 0);

			mPreviousPosition = mPosition;
			mPosition = -1;

			return false;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_grammar_list, menu);
		setMenuBackground();

		return true;
	}

	/**
	 * Installs a factory on the activity's layout inflater that builds icon menu item views itself
	 * and restyles them; for any other view it returns null, which lets the inflater create the
	 * view normally. Creation errors are swallowed and also end in null.
	 */
	protected void setMenuBackground() {

		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				// Only the platform's internal icon menu item class is matched, by its full name,
				// ignoring case.
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						LayoutInflater li = getLayoutInflater();
						final View view = li.createView(name, null, attrs);
						// The restyle is posted to the thread's queue so it runs after this view
						// has been returned and set up; the casts assume the view is a TextView.
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(android.R.color.black);
								((TextView) view).setTextColor(Color.WHITE);
								((TextView) view).setTextSize(18);
							};
						});

						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}

		});
	}

	/**
	 * Handles request code 0 from both GrammarSend and GrammarSendComplete. Only result code 1 is
	 * acted on: the returned fields are saved through GrammarBDD with the current locale and the
	 * flag "0", then mirrored in memory.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: {
			if (resultCode == 1) {

				String vId = data.getStringExtra("idgrammar");
				String vKey = data.getStringExtra("key");
				String vConstruction = data.getStringExtra("construction");
				String vUse = data.getStringExtra("use");
				String vExample = data.getStringExtra("example");
				String vExamplehiragana = data.getStringExtra("examplehiragana");
				int vPosition = data.getIntExtra("position", -1);

				GrammarBDD vBunpouBdd = new GrammarBDD(this, mLocale);
				vBunpouBdd.openForUpdate();
				vBunpouBdd.update(vId, vKey, vConstruction, vUse, vExample,
						vExamplehiragana, mLocale, "0");
				vBunpouBdd.close();

				GrammarItem vGrammarItem = new GrammarItem();
				vGrammarItem.setIdgrammar(vId);
				vGrammarItem.setKey(vKey);
				vGrammarItem.setConstruction(vConstruction);
				vGrammarItem.setUse(vUse);
				vGrammarItem.setExample(vExample);
				vGrammarItem.setExampleHiragana(vExamplehiragana);

				// A position of -1 (the add screen sends none) appends a new item to the end
				// without sorting; any other value replaces the item at that index of getList(),
				// in the full list and in the filtered one.
				if (-1 == vPosition) {
					// While a search is active the new item is only in mListItem, so it shows once
					// the search text changes.
					mListItem.add(vGrammarItem);
				} else {
					// indexOf finds the full-list entry that sits at vPosition in the shown list,
					// so the full list must be updated before the shown one replaces that entry.
					// With no search, both calls hit the same list.
					mListItem.set(mListItem.indexOf(getList().get(vPosition)), vGrammarItem);
					getList().set(vPosition, vGrammarItem);
				}

				adapter.notifyDataSetChanged();
			}
			break;
		}
		}
	}

	/**
	 * ArrayAdapter serves only as a shell: count and items come from getList(), and its own array
	 * is left empty. The rest of the activity refreshes rows only through notifyDataSetChanged.
	 */
	private class GrammarArrayAdapter extends ArrayAdapter<String> {

		private Context context;
		private int lay = 0;

		public GrammarArrayAdapter(Context context, int layout) {
			super(context, layout);

			this.context = context;
			lay = layout;
		}

		@Override
		public int getCount() {
			return getList().size();
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Row views are recycled, so each property the expanded branch changes is reset in the
			// collapsed branch below.
			final View view = (convertView == null) ? inflater.inflate(lay, parent, false) : convertView;

			// A new listener replaces the old one on every bind.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Each row click requests a fresh ad.
					adView.loadAd(Pub.getAdRequest());

					LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
					View header = headerList.findViewById(R.id.headbunpou);
					InputMethodManager imm = (InputMethodManager) GrammarList.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							header.findViewById(R.id.editText1)
									.getWindowToken(), 0);

					RelativeLayout vRel = (RelativeLayout) v
							.findViewById(R.id.description);

					// The state is read from the view itself. A hidden description opens this row,
					// taking its index from the position text set at bind time, and a visible one
					// closes it. Either way the old mPosition moves to mPreviousPosition.
					if (vRel.getVisibility() != View.VISIBLE) {
						mPreviousPosition = mPosition;
						TextView vText = (TextView) v
								.findViewById(R.id.position);
						mPosition = Integer.parseInt(vText.getText().toString());
						mOpen = true;

					} else {
						mPreviousPosition = mPosition;
						mPosition = -1;
						mOpen = false;
					}

					adapter.notifyDataSetChanged();
				}
			});

			GrammarItem vItem = getList().get(position);

			// Put label in label
			TextView vTextViewLabel = (TextView) view.findViewById(R.id.label);
			// The key goes through Html.fromHtml, so markup in it is rendered rather than shown.
			vTextViewLabel.setText(Html.fromHtml("[" + vItem.getKey() + "]"));

			TextView vTextViewIndex = (TextView) view
					.findViewById(R.id.position);
			// Stored as text so the click handler can read the row index back.
			vTextViewIndex.setText("" + position);

			RelativeLayout vRel = (RelativeLayout) view
					.findViewById(R.id.description);

			if (mOpen && mPosition == position) {
				vRel.setVisibility(View.VISIBLE);
				ImageView vArrow = (ImageView) view.findViewById(R.id.arrow);
				vArrow.setImageResource(android.R.drawable.arrow_up_float);

				View vBack = view.findViewById(R.id.back);
				vBack.setBackgroundResource(R.drawable.gradient);

				Button vButtonError = (Button) view
						.findViewById(R.id.btn_error);
				vButtonError.setVisibility(View.VISIBLE);

				// Type -1 marks the error report. The add buttons below use 1, 2 and 3, and the
				// menu's add uses 0.
				OnClickSpecificListener vErrorOnClick = new OnClickSpecificListener(
						-1, position, vItem.getKey());

				vButtonError.setOnClickListener(vErrorOnClick);

				// Newlines become <br/> because Html.fromHtml treats them as plain whitespace.
				String vConstruction = vItem.getConstruction().replaceAll("\n",
						"<br/>");
				String vUse = vItem.getUse().replaceAll("\n", "<br/>");
				String vExample = vItem.getExample().replaceAll("\n", "<br/>");
				String vExamplehiragana = vItem.getExampleHiragana().replaceAll(
						"\n", "<br/>");

				// Put construction
				TextView vTextViewConstruction = (TextView) view
						.findViewById(R.id.construction);
				vTextViewConstruction.setText(Html.fromHtml(vConstruction, null,
						new MyHtmlTagHandler()));

				// Put utilisation
				TextView vTextViewUtilisation = (TextView) view
						.findViewById(R.id.utilisation);
				vTextViewUtilisation.setText(Html.fromHtml(vUse, null,
						new MyHtmlTagHandler()));

				// Put exemple
				TextView vTextViewExemple = (TextView) view
						.findViewById(R.id.exemple);
				// Links in the example are handled by LinkMovementMethodExt, which is given the
				// Bunpou application.
				vTextViewExemple.setMovementMethod(LinkMovementMethodExt
						.getInstance((Bunpou) getApplication()));

				// Reading markup is added only when a reading exists and is at least as long as
				// the example text; otherwise the example is shown as stored.
				if ((!"".equals(vExamplehiragana)) && vExamplehiragana.length() >= vExample.length()) {
					vExample = drawfuli(vExample, vExamplehiragana);
				}

				vTextViewExemple.setText(Html.fromHtml(vExample, null,
						new MyHtmlTagHandler()));

				// Init button
				Button vAddConstruction = (Button) view
						.findViewById(R.id.addConstruction);
				OnClickSpecificListener vAddConstructionOnClick = new OnClickSpecificListener(
						1, position, vItem.getKey());
				vAddConstruction.setOnClickListener(vAddConstructionOnClick);

				Button vAddUtilisation = (Button) view
						.findViewById(R.id.addUtilisation);
				OnClickSpecificListener vAddUtilisationOnClick = new OnClickSpecificListener(
						2, position, vItem.getKey());
				vAddUtilisation.setOnClickListener(vAddUtilisationOnClick);

				Button vAddExemple = (Button) view
						.findViewById(R.id.addExemple);
				OnClickSpecificListener vExempleOnClick = new OnClickSpecificListener(
						3, position, vItem.getKey());
				vAddExemple.setOnClickListener(vExempleOnClick);

			} else {
				// The background drawable is cleared before black is set, and the error button is
				// hidden, undoing what an expanded bind may have left on a recycled view.
				vRel.setVisibility(View.GONE);

				RelativeLayout vBack = (RelativeLayout) view
						.findViewById(R.id.back);
				vBack.setBackgroundResource(0);
				vBack.setBackgroundColor(Color.BLACK);

				ImageView vArrow = (ImageView) view.findViewById(R.id.arrow);
				vArrow.setImageResource(android.R.drawable.arrow_down_float);

				Button vButtonError = (Button) view
						.findViewById(R.id.btn_error);
				vButtonError.setVisibility(View.GONE);
			}

			// After each refresh the list therefore settles on mPosition or mPreviousPosition.
			position();

			return view;

		}

		/**
		 * Returns only the key; the full item is read through getList() elsewhere.
		 */
		@Override
		public String getItem(int position) {
			return getList().get(position).getKey();
		}

	}

	/**
	 * Opens GrammarSend for one entry with all its fields, the locale, the action type and its
	 * index in getList(), under request code 0, so onActivityResult writes the result back at that
	 * index.
	 */
	private class OnClickSpecificListener implements View.OnClickListener {

		private int mType = 0;
		private int mPosition = 0;
		private String mGram = "";

		public OnClickSpecificListener(int pType, int pPosition, String pGram) {
			mType = pType;
			mPosition = pPosition;
			mGram = pGram;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(GrammarList.this, GrammarSend.class);
			// mPosition is an index into getList(), so it refers to the list as it was when the row
			// was bound.
			GrammarItem vGrammar = getList().get(mPosition);
			intent.putExtra("idgrammar", vGrammar.getIdgrammar());
			intent.putExtra("construction", vGrammar.getConstruction());
			intent.putExtra("key", vGrammar.getKey());
			intent.putExtra("example", vGrammar.getExample());
			intent.putExtra("examplehiragana", vGrammar.getExampleHiragana());
			intent.putExtra("use", vGrammar.getUse());
			intent.putExtra("lang", mLocale);
			intent.putExtra("Type", mType);
			intent.putExtra("position", mPosition);

			startActivityForResult(intent, 0);

		}

	}

	/**
	 * The update item merges the entries that updatebdd hands to Callback(false). The add item
	 * opens GrammarSendComplete with Type 0 and no position extra, under the same request code 0.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.upbdd:
			GrammarBDD vBunpouBdd = new GrammarBDD(this, mLocale);
			vBunpouBdd.updatebdd(this, false, new Callback(false));
			return true;
		case R.id.addgram:
			final Intent intent = new Intent(this, GrammarSendComplete.class);
			intent.putExtra("Type", 0);
			intent.putExtra("lang", mLocale);
			this.startActivityForResult(intent, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Scans getList() in order for the first key whose first character, handled as in position(),
	 * is in the kana row of pPosition. It makes that row mPosition with mOpen false, so nothing is
	 * expanded, and refreshes; the refresh reaches position(), which scrolls there. If no key
	 * starts in that row, nothing changes. For tab 1, for example, the scan stops at the first key
	 * starting with any of か to ご.
	 */
	private void searchForPosition(int pPosition) {

		for (int i = 0; i < getList().size(); i++) {
			String vKey = getList().get(i).getKey().replaceAll("～", "")
					.replaceAll("、", " ").substring(0, 1);

			if (pPosition == 0) {
				if ("あ".equals(vKey) || "い".equals(vKey) || "う".equals(vKey)
						|| "え".equals(vKey) || "お".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 1) {
				if ("か".equals(vKey) || "き".equals(vKey) || "く".equals(vKey)
						|| "け".equals(vKey) || "こ".equals(vKey)
						|| "が".equals(vKey) || "ぎ".equals(vKey)
						|| "ぐ".equals(vKey) || "げ".equals(vKey)
						|| "ご".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 2) {
				if ("さ".equals(vKey) || "し".equals(vKey) || "す".equals(vKey)
						|| "せ".equals(vKey) || "そ".equals(vKey)
						|| "ざ".equals(vKey) || "じ".equals(vKey)
						|| "ず".equals(vKey) || "ぜ".equals(vKey)
						|| "ぞ".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 3) {
				if ("た".equals(vKey) || "ち".equals(vKey) || "っ".equals(vKey)
						|| "つ".equals(vKey) || "て".equals(vKey)
						|| "と".equals(vKey) || "だ".equals(vKey)
						|| "ぢ".equals(vKey) || "づ".equals(vKey)
						|| "で".equals(vKey) || "ど".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 4) {
				if ("な".equals(vKey) || "に".equals(vKey) || "ぬ".equals(vKey)
						|| "ね".equals(vKey) || "の".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 5) {
				if ("は".equals(vKey) || "ひ".equals(vKey) || "ふ".equals(vKey)
						|| "へ".equals(vKey) || "ほ".equals(vKey)
						|| "ば".equals(vKey) || "び".equals(vKey)
						|| "ぶ".equals(vKey) || "べ".equals(vKey)
						|| "ぼ".equals(vKey) || "ぱ".equals(vKey)
						|| "ぴ".equals(vKey) || "ぷ".equals(vKey)
						|| "ぺ".equals(vKey) || "ぽ".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 6) {
				if ("ま".equals(vKey) || "み".equals(vKey) || "む".equals(vKey)
						|| "め".equals(vKey) || "も".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 7) {
				if ("や".equals(vKey) || "ゆ".equals(vKey) || "よ".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 8) {
				if ("ら".equals(vKey) || "り".equals(vKey) || "る".equals(vKey)
						|| "れ".equals(vKey) || "ろ".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 9) {
				if ("わ".equals(vKey) || "ゐ".equals(vKey) || "ゑ".equals(vKey)
						|| "を".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			} else if (pPosition == 10) {
				if ("ん".equals(vKey)) {
					mPreviousPosition = mPosition;
					mPosition = i;
					mOpen = false;
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Every index in this activity, from adapter positions to the position extra, refers to the
	 * list returned here, so indexes change meaning when mSearch switches between empty and not.
	 */
	private List<GrammarItem> getList() {
		return "".equals(mSearch) ? mListItem : mListFilterItem;
	}

	/**
	 * Wraps each run of example characters that has no match in the reading in a <d> tag whose id
	 * is the hiragana read for it. It walks both strings together: a character found in the rest
	 * of the reading ends the run before it, and the reading before that match becomes the run's
	 * reading. For example, 食べる with たべる: 食 is not in the reading and べ is found at index 1, so 食
	 * gets た and る is left. る then matches at 0 with an empty run, which is not recorded. The
	 * result is &nbsp;&nbsp;<d id="た">食</d>べる.
	 */
	public String drawfuli(String pKanjiString, String pHiraganaString) {
		String vReturn = "&nbsp;" + pKanjiString;

		String vHiragana = pHiraganaString;
		// Longest runs first.
		Map<String, String> vKanji = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Equal lengths fall back to string order, so distinct runs of one length are all
				// kept; a run seen twice keeps only the reading from its last put.
				return o1.length() != o2.length() ? o2.length() - o1.length() : o1.compareTo(o2);
			}
		});

		// i is advanced inside the do-while loop
		for (int i = 0; i < pKanjiString.length();) {

			String vCurrent = "";
			String vLetter = "";
			int vPosition = -1;
			do {

				vCurrent += vLetter;
				vLetter = String.valueOf(pKanjiString.charAt(i));
				vPosition = vHiragana.indexOf(vLetter);
				i++;

				// At the last character with still no match, that character joins the run and the
				// whole remaining reading is taken for it. For example, 日本 with にほん records 日本
				// with にほん.
				if (vPosition == -1 && i >= pKanjiString.length()) {
					vCurrent += vLetter;
					vPosition = vHiragana.length();
				}

			} while (i < pKanjiString.length() && vPosition == -1);

			if (vPosition >= 0) {

				String vFurikana = vHiragana.substring(0, vPosition);

				// The remaining hiragana is cut just past the match, which may leave none.
				if (vPosition < vHiragana.length()) {
					vHiragana = vHiragana.substring(vPosition + 1, vHiragana.length());
				}

				// A match on the first character, such as a kana written the same in both strings,
				// gives an empty run; the step then only consumes the reading up to that match.
				if (!"".equals(vCurrent)) {
					vKanji.put(vCurrent, vFurikana);
				}
			}

		}

		// Every occurrence of a run is wrapped, longer runs first, and only outside the tags
		// already written, so a run inside a longer one or inside a reading is left alone.
		for (Map.Entry<String, String> entry : vKanji.entrySet()) {
			// quoteReplacement keeps $ or \ in a reading from being read as group references.
			vReturn = vReturn.replaceAll(Pattern.quote(entry.getKey())
					+ "(?![^<]*</d>)(?![^<>]*>)", Matcher.quoteReplacement(
					"<d id=\"" + entry.getValue() + "\">" + entry.getKey()
							+ "</d>"));
		}

		// A second &nbsp; goes in front, so the result starts with two.
		return "&nbsp;" + vReturn;

	}

	/**
	 * Lets GrammarBDD's open and updatebdd calls hand a list of items back to the activity.
	 */
	public interface OnTaskCompleted {
		void onTaskCompleted(int result, List<GrammarItem> rlist);
	}

	/**
	 * With mFull set, the received list replaces mListItem. Otherwise each received item replaces
	 * the first entry with the same id, or is appended if there is none. The list is then sorted
	 * by the onCreate rule and the adapter refreshed. The filtered list is not rebuilt, so during
	 * a search the change shows only after the search text changes.
	 */
	public class Callback implements OnTaskCompleted {

		private boolean mFull = true;

		public Callback(boolean pFull) {
			mFull = pFull;
		}

		@Override
		public void onTaskCompleted(int result, List<GrammarItem> rlist) {

			if (mFull) {
				mListItem = rlist;
			} else {
				for (GrammarItem grammarItemNew : rlist) {
					boolean vFound = false;
					for (int vI = 0; vI < mListItem.size(); vI++) {
						GrammarItem grammarItem = mListItem.get(vI);
						if (grammarItem.getIdgrammar().equals(
								grammarItemNew.getIdgrammar())) {
							mListItem.set(vI, grammarItemNew);
							vFound = true;
							break;
						}
					}
					if (!vFound) {
						mListItem.add(grammarItemNew);
					}
				}
			}

			Collections.sort(mListItem, new Comparator<GrammarItem>() {
				@Override
				public int compare(GrammarItem o1, GrammarItem o2) {

					String vKey1 = o1.getKey().replaceAll("～", "").replaceAll(
							"、", " ");
					String vKey2 = o2.getKey().replaceAll("～", "").replaceAll(
							"、", " ");

					return vKey1.compareTo(vKey2);
				}
			});

			adapter.notifyDataSetChanged();
		}
	}

}
