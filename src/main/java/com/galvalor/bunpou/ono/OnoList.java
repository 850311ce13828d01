/*
 * Shows a sorted, searchable list of Japanese grammar entries read from OnoBDD in French or
 * English. Tapping a row expands it to show translation, use and an example with per-run readings.
 * Which row is open and where the list scrolls live in shared fields (mPosition,
 * mPreviousPosition, mOpen), and getList() picks the full or filtered list. Each change to these
 * ends with notifyDataSetChanged, whose getView calls position() to scroll and light one of eleven
 * kana index buttons. Edits go out through startActivityForResult with request code 0 and come
 * back to onActivityResult, which writes them to the database and patches both lists.
 */
package com.galvalor.bunpou.ono;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * As a ListActivity it expects the template layout to hold a ListView with the id
 * android.R.id.list, which onCreate looks up and feeds with OnoArrayAdapter.
 */
public class OnoList extends ListActivity {
	private OnoArrayAdapter adapter;
	private AdView adView;
	/**
	 * Index into getList() of the selected row, or -1 when none is selected; getView expands the
	 * row with this index only while mOpen is true.
	 */
	private int mPosition = -1;
	/**
	 * Fallback scroll target that position() uses whenever mPosition is -1; each change to
	 * mPosition first copies the old value here.
	 */
	private int mPreviousPosition = -1;
	/**
	 * First visible row for which the index buttons were last painted; -1 forces a repaint on the
	 * next position() run.
	 */
	private int mPreviousFirstPosition = -1;
	/**
	 * True when the row at mPosition shows its details; one flag and one index mean at most one
	 * row is expanded at a time.
	 */
	private boolean mOpen = false;
	private List<OnoItem> mListItem;
	/**
	 * Only read while mSearch is non-empty; rebuilt on every text change from mListItem in its
	 * sorted order.
	 */
	private List<OnoItem> mListFilterItem;
	private String mSearch = "";
	/**
	 * Language code passed to every database call and edit screen; onCreate narrows it to "fr" or
	 * "en".
	 */
	private String mLocale = "en";
	private ListView myList;

	/**
	 * Scrolling is posted to the list so it runs after the current layout pass, when
	 * getFirstVisiblePosition reflects the new selection.
	 */
	public void position() {
		myList.post(new Runnable() {
			@Override
			public void run() {
				// After a list touch sets mPosition to -1 this selects mPreviousPosition, the row
				// chosen before the touch.
				myList.setSelection(mPosition != -1 ? mPosition : mPreviousPosition);
				
				int vPos = myList.getFirstVisiblePosition();
				
				// The eleven backgrounds are only reset and repainted when the first visible row
				// changes or a search is typed, since getView calls this for every row it binds.
				if(mPreviousFirstPosition!=vPos) {
					mPreviousFirstPosition = vPos;
					// The key is stripped the same way as in the sort, then cut to its first
					// character; for example "～ために" becomes "ために" and then "た", which lights the
					// ta button.
					String vKey = getList().get(vPos).getKey().replaceAll("～", "").replaceAll("、", " ").substring(0, 1);
					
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
					
					// Hiragana and katakana, voiced forms included, fall into the same group; a
					// first character in none of the groups, such as a kanji or the space left by
					// a leading 、, leaves all eleven buttons unlit.
					if ("あ".equals(vKey) || "い".equals(vKey) || "う".equals(vKey) || "え".equals(vKey) || "お".equals(vKey)
							|| "ア".equals(vKey) || "イ".equals(vKey) || "ウ".equals(vKey) || "エ".equals(vKey) || "オ".equals(vKey)) {
						findViewById(R.id.a).setBackgroundResource(R.drawable.gradient_red);
					} else if ("か".equals(vKey) || "き".equals(vKey) || "く".equals(vKey) || "け".equals(vKey) || "こ".equals(vKey)
							|| "が".equals(vKey) || "ぎ".equals(vKey) || "ぐ".equals(vKey) || "げ".equals(vKey) || "ご".equals(vKey)
							|| "カ".equals(vKey) || "キ".equals(vKey) || "ク".equals(vKey) || "ケ".equals(vKey) || "コ".equals(vKey)
							|| "ガ".equals(vKey) || "ギ".equals(vKey) || "グ".equals(vKey) || "ゲ".equals(vKey) || "ゴ".equals(vKey)) {
						findViewById(R.id.ka).setBackgroundResource(R.drawable.gradient_red);
					} else if ("さ".equals(vKey) || "し".equals(vKey) || "す".equals(vKey) || "せ".equals(vKey) || "そ".equals(vKey)
							|| "ざ".equals(vKey) || "じ".equals(vKey) || "ず".equals(vKey) || "ぜ".equals(vKey) || "ぞ".equals(vKey)
							|| "サ".equals(vKey) || "シ".equals(vKey) || "ス".equals(vKey) || "セ".equals(vKey) || "ソ".equals(vKey)
							|| "ザ".equals(vKey) || "ジ".equals(vKey) || "ズ".equals(vKey) || "ゼ".equals(vKey) || "ゾ".equals(vKey)) {
						findViewById(R.id.sa).setBackgroundResource(R.drawable.gradient_red);
					} else if ("た".equals(vKey) || "ち".equals(vKey) || "っ".equals(vKey) || "つ".equals(vKey) || "て".equals(vKey)
							|| "と".equals(vKey) || "だ".equals(vKey) || "ぢ".equals(vKey) || "づ".equals(vKey) || "で".equals(vKey)
							|| "ど".equals(vKey) || "タ".equals(vKey) || "チ".equals(vKey) || "ッ".equals(vKey) || "ツ".equals(vKey)
							|| "テ".equals(vKey) || "ト".equals(vKey) || "ダ".equals(vKey) || "ヂ".equals(vKey) || "ヅ".equals(vKey)
							|| "デ".equals(vKey) || "ド".equals(vKey)) {
						findViewById(R.id.ta).setBackgroundResource(R.drawable.gradient_red);
					} else if ("な".equals(vKey) || "に".equals(vKey) || "ぬ".equals(vKey) || "ね".equals(vKey) || "の".equals(vKey)
							|| "ナ".equals(vKey) || "ニ".equals(vKey) || "ヌ".equals(vKey) || "ネ".equals(vKey) || "ノ".equals(vKey)) {
						findViewById(R.id.na).setBackgroundResource(R.drawable.gradient_red);
					} else if ("は".equals(vKey) || "ひ".equals(vKey) || "ふ".equals(vKey) || "へ".equals(vKey) || "ほ".equals(vKey)
							|| "ば".equals(vKey) || "び".equals(vKey) || "ぶ".equals(vKey) || "べ".equals(vKey) || "ぼ".equals(vKey)
							|| "ぱ".equals(vKey) || "ぴ".equals(vKey) || "ぷ".equals(vKey) || "ぺ".equals(vKey) || "ぽ".equals(vKey)
							|| "ハ".equals(vKey) || "ヒ".equals(vKey) || "フ".equals(vKey) || "ヘ".equals(vKey) || "ホ".equals(vKey)
							|| "バ".equals(vKey) || "ビ".equals(vKey) || "ブ".equals(vKey) || "ベ".equals(vKey) || "ボ".equals(vKey)
							|| "パ".equals(vKey) || "ピ".equals(vKey) || "プ".equals(vKey) || "ペ".equals(vKey) || "ポ".equals(vKey)) {
						findViewById(R.id.ha).setBackgroundResource(R.drawable.gradient_red);
					} else if ("ま".equals(vKey) || "み".equals(vKey) || "む".equals(vKey) || "め".equals(vKey) || "も".equals(vKey)
							|| "マ".equals(vKey) || "ミ".equals(vKey) || "ム".equals(vKey) || "メ".equals(vKey) || "モ".equals(vKey)) {
						findViewById(R.id.ma).setBackgroundResource(R.drawable.gradient_red);
					} else if ("や".equals(vKey) || "ゆ".equals(vKey) || "よ".equals(vKey)  
							|| "ヤ".equals(vKey) || "ユ".equals(vKey) || "ヨ".equals(vKey)) {
						findViewById(R.id.ya).setBackgroundResource(R.drawable.gradient_red);
					} else if ("ら".equals(vKey) || "り".equals(vKey) || "る".equals(vKey) || "れ".equals(vKey) || "ろ".equals(vKey)
							|| "ラ".equals(vKey) || "リ".equals(vKey) || "ル".equals(vKey) || "レ".equals(vKey) || "ロ".equals(vKey)) {
						findViewById(R.id.ra).setBackgroundResource(R.drawable.gradient_red);
					} else if ("わ".equals(vKey) || "ゐ".equals(vKey) || "ゑ".equals(vKey) || "を".equals(vKey)
							|| "ワ".equals(vKey) || "ヰ".equals(vKey) || "ヱ".equals(vKey) || "ヲ".equals(vKey)) {
						findViewById(R.id.wa).setBackgroundResource(R.drawable.gradient_red);
					} else if ("ん".equals(vKey) || "ン".equals(vKey)) {
						findViewById(R.id.n).setBackgroundResource(R.drawable.gradient_red);
					}
				}
			}
		});
	}

	/**
	 * Steps run in order: layout and search header, locale, load and sort, search watcher,
	 * adapter, index buttons, then the banner ad.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_template);
		
		LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
        View vHead = getLayoutInflater().inflate(R.layout.header_list, (ViewGroup) this.findViewById(R.id.onolist));
        headerList.addView(vHead);
        final View header = headerList.findViewById(R.id.headbunpou);
        
        Locale vLocale = getResources().getConfiguration().locale;
        mLocale = vLocale.getLanguage();
        // Any language other than French falls back to English, so the database is only ever
        // queried with these two codes.
        if(!"fr".equals(mLocale)) mLocale = "en";

		OnoBDD vBunpouBdd = new OnoBDD(OnoList.this, mLocale);
		// The Callback(true) passed here replaces mListItem wholesale when the database reports
		// completion; the list read just below is what the adapter starts with.
		vBunpouBdd.open(new Callback(true));
		
		mListItem = vBunpouBdd.getListItem(mLocale);			        
		vBunpouBdd.close();

		// Sorting ignores ～ and treats 、 as a space, then compares by String.compareTo, so "～ながら"
		// files as "ながら" and, by UTF-16 order, hiragana keys come before katakana ones.
		Collections.sort(mListItem, new Comparator<OnoItem>() {
	        @Override
	        public int compare(OnoItem o1, OnoItem o2) {
	        	String vKey1 = o1.getKey();
	        	vKey1 = vKey1.replaceAll("～", "").replaceAll("、", " ");
	        	String vKey2 = o2.getKey();
	        	vKey2 = vKey2.replaceAll("～", "").replaceAll("、", " ");
	        	
	            return vKey1.compareTo(vKey2);
	        }
	    });
		
		((EditText)header.findViewById(R.id.editText1)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	// Storing the text here is what switches getList() between mListItem and
            	// mListFilterItem.
            	mSearch = s.toString();
            	mListFilterItem = new ArrayList<OnoItem>();

        		for(int i=0;i<mListItem.size();i++) {
        			OnoItem vOnoItem = mListItem.get(i);
        			
        			// Matching is a plain substring test on the raw key, ～ and 、 included, so
        			// typing "ながら" finds "～ながら".
        			if("".equals(mSearch) || vOnoItem.getKey().contains(mSearch)) {
        				mListFilterItem.add(vOnoItem);
        			}
        		}
        		
        		// Every new filter scrolls back to the top, and position() picks the index button
        		// again, since the first row may now be another entry.
        		mPreviousPosition = 0;
                mPosition = 0;
                mPreviousFirstPosition = -1;
                
                // With zero or one match mOpen is set, so a single result at index 0 opens at once
                // because mPosition was just set to 0.
                if(mListFilterItem.size() > 1) mOpen = false;
                else mOpen = true;
                
                adapter.notifyDataSetChanged();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
		// The adapter is built with no backing array; its overridden getCount and getItem read
		// getList(), so notifyDataSetChanged is enough to show list changes.
		adapter = new OnoArrayAdapter(this, R.layout.activity_ono_list);
		myList = (ListView)findViewById(android.R.id.list);
		myList.setAdapter(adapter);
		myList.setOnTouchListener(mOnTouchListener);
		// Each button index from 0 to 10 matches one kana group in searchForPosition, in the same
		// order as the button ids.
		findViewById(R.id.a).setOnTouchListener(new CustomOnTouchListener(0));
		findViewById(R.id.ka).setOnTouchListener(new CustomOnTouchListener(1));
		findViewById(R.id.sa).setOnTouchListener(new CustomOnTouchListener(2));
		findViewById(R.id.ta).setOnTouchListener(new CustomOnTouchListener(3));
		findViewById(R.id.na).setOnTouchListener(new CustomOnTouchListener(4));
		findViewById(R.id.ha).setOnTouchListener(new CustomOnTouchListener(5));
		findViewById(R.id.ma).setOnTouchListener(new CustomOnTouchListener(6));
		findViewById(R.id.ya).setOnTouchListener(new CustomOnTouchListener(7));
		findViewById(R.id.ra).setOnTouchListener(new CustomOnTouchListener(8));
		findViewById(R.id.wa).setOnTouchListener(new CustomOnTouchListener(9));
		findViewById(R.id.n).setOnTouchListener(new CustomOnTouchListener(10));
		
		LinearLayout vLinear = (LinearLayout) findViewById(R.id.pub_admob);		
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, Pub.KEY);

		// Add the adView to it
		vLinear.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(Pub.getAdRequest());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_ono_list, menu);
		// Restyles the icon-menu items as the menu inflates; it replaces the factory on the
		// activity's layout inflater.
		setMenuBackground();
		return true;
	}
	
	/**
	 * Returns the live list object, so callers that set items through it change mListItem or
	 * mListFilterItem directly.
	 */
	private List<OnoItem> getList() {
		List<OnoItem> rList;

		if("".equals(mSearch)) rList = mListItem;
		else rList = mListFilterItem;
		
		return rList;
	}
	
	protected void setMenuBackground() {
	    getLayoutInflater().setFactory(new Factory() {
	        @Override
	        public View onCreateView(String name, Context context, AttributeSet attrs) {
	            // Only the platform's internal icon-menu item view is intercepted; null for every
	            // other name lets normal inflation build the view.
	            if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
	                try {
	                    LayoutInflater li = getLayoutInflater();
	                    final View view = li.createView(name, null, attrs);

	                    // Styling is posted so it runs after inflation returns, once the inflater
	                    // has applied the item's own attributes.
	                    new Handler().post(new Runnable() {
	                        public void run() {
	                            view.setBackgroundResource(android.R.color.black);
	                            ((TextView)view).setTextColor(Color.WHITE);
	                            ((TextView)view).setTextSize(18f);
	                        }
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
	
	@Override     
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {        
		super.onActivityResult(requestCode, resultCode, data);        
		// Only request code 0, used by both edit screens, is handled; other results reach only the
		// superclass.
		switch(requestCode) {
		case 0:
			// Result code 1 means the edit was submitted; any other code leaves the database and
			// lists untouched.
			if (resultCode == 1){

				String vId = data.getStringExtra("idono");
				String vKey = data.getStringExtra("key");
				String vTrad = data.getStringExtra("trad");
				String vUse = data.getStringExtra("use");
				String vExample = data.getStringExtra("example");
				String vExamplehiragana = data.getStringExtra("examplehiragana");
				// A result that carries no position extra reads as -1 and is treated as a new
				// entry.
				int vPosition = data.getIntExtra("position", -1);

				OnoBDD vBunpouBdd = new OnoBDD(OnoList.this, mLocale);
				vBunpouBdd.openForUpdate();
				vBunpouBdd.update(vId, vKey, vTrad, vUse, vExample, vExamplehiragana, mLocale, "0");				
				vBunpouBdd.close();

				OnoItem vOnoItem = new OnoItem();
				vOnoItem.setIdono(vId);
				vOnoItem.setKey(vKey);
				vOnoItem.setTrad(vTrad);
				vOnoItem.setUse(vUse);
				vOnoItem.setExample(vExample);
				vOnoItem.setExampleHiragana(vExamplehiragana);

				// Position -1 means a new entry, which is appended; otherwise the entry at that
				// index of getList() is replaced, in the full list and in the filtered one.
				if(-1 == vPosition) mListItem.add(vOnoItem);
				else {
					// The replaced item is first found in the full list, then swapped in the list
					// the index refers to; for example, with a search showing entries A and B,
					// position 1 swaps B in both lists, and with no search both calls act on
					// mListItem.
					mListItem.set(mListItem.indexOf(getList().get(vPosition)), vOnoItem);
					getList().set(vPosition, vOnoItem);
				}

				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
		case R.id.addono:
			// Type 0 and no position: this screen adds a new entry rather than editing one.
			Intent vIntent = new Intent(this, OnoSendComplete.class);
		    vIntent.putExtra("Type", 0);
		    vIntent.putExtra("lang", mLocale);
		    startActivityForResult(vIntent,0);
			return true;
		case R.id.upbdd:
			OnoBDD vBunpouBdd = new OnoBDD(OnoList.this, mLocale);
			// Callback(false) merges the returned entries into mListItem by id instead of
			// replacing it.
			vBunpouBdd.updatebdd(this, false, new Callback(false));
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
	    }
	}
	
	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity itself is torn down.
		adView.destroy();

		super.onDestroy(); 
	}
	
	/**
	 * Receives entries from OnoBDD, updates mListItem and re-sorts with the same key rule as
	 * onCreate before redrawing.
	 */
	public class Callback implements OnTaskCompleted {
		private boolean mFull = true;

		public Callback(boolean pFull) {
			mFull = pFull;
		}

		@Override
		public void onTaskCompleted(final int result, final List<OnoItem> rlist) {
			// Full mode drops the current list and adopts the returned one as is, before sorting.
			if(mFull) {
				mListItem = rlist;
			} else {
				boolean vFound;

				// Each returned entry replaces the first one with the same idono, or is appended
				// when none matches; the scan is linear for every returned entry.
				for(OnoItem onoItemNew : rlist) {
					vFound = false;

					for(int vI=0;vI<mListItem.size();vI++) {
						OnoItem onoItem = mListItem.get(vI);
						if(onoItem.getIdono().equals(onoItemNew.getIdono())) {
							mListItem.set(vI, onoItemNew);
							vFound = true;
							break;
						}
					}

					if(!vFound) mListItem.add(onoItemNew);
				}
			}

			// Re-sorting is needed because merged entries are appended at the end and replaced
			// ones may carry a new key.
			Collections.sort(mListItem, new Comparator<OnoItem>() {
		        @Override
		        public int compare(OnoItem o1, OnoItem o2) {
		        	String vKey1 = o1.getKey();
		        	vKey1 = vKey1.replaceAll("～", "").replaceAll("、", " ");
		        	String vKey2 = o2.getKey();
		        	vKey2 = vKey2.replaceAll("～", "").replaceAll("、", " ");
		        	
		            return vKey1.compareTo(vKey2);
		        }
		    });

			adapter.notifyDataSetChanged();
		}
	}
	
	public interface OnTaskCompleted {
		/**
		 * The result code is not read by Callback; only rlist drives the update.
		 */
		void onTaskCompleted(int result, List<OnoItem> rlist);
	}
	
	/**
	 * Jumps to a kana group; the constructor index picks the group tested in searchForPosition.
	 */
	public class CustomOnTouchListener implements OnTouchListener{
		private int mPosition;
		
		public CustomOnTouchListener(final int pPosition) {
			mPosition = pPosition;
		}
		
		@Override
		public boolean onTouch(final View view, final MotionEvent motionevent) {
			// onTouch fires for each motion event of a press, so the search runs on down, move and
			// up alike.
			searchForPosition(mPosition);

			LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
			final View header = headerList.findViewById(R.id.headbunpou);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(header.findViewById(R.id.editText1).getWindowToken(), 0);
			
			// Returning false leaves the event unconsumed, so the button's own press handling
			// still runs.
			return false;
		}
	}
	
	/**
	 * Any touch on the list hides the keyboard and clears the selection, keeping the old index as
	 * the position() fallback; returning false lets scrolling and row clicks go on.
	 */
	OnTouchListener mOnTouchListener = new OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {		    	
	    	LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
			final View header = headerList.findViewById(R.id.headbunpou);
	    	
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(header.findViewById(R.id.editText1).getWindowToken(), 0);
			mPreviousPosition = mPosition;
			mPosition = -1;
			
	        return false;
	    }
    };

	private void searchForPosition(final int pPosition) {
		// getList() is scanned in its sorted order, so the first matching entry is the top of that
		// group; when nothing matches, the state stays as it was.
		for(int i=0;i<getList().size();i++) {
			// A key that is empty after stripping makes substring(0, 1) throw.
			String vKey = getList().get(i).getKey().replaceAll("～", "").replaceAll("、", " ").substring(0, 1);

			if(pPosition==0 && ("あ".equals(vKey) || "い".equals(vKey) || "う".equals(vKey) || "え".equals(vKey) || "お".equals(vKey)
					|| "ア".equals(vKey) || "イ".equals(vKey) || "ウ".equals(vKey) || "エ".equals(vKey) || "オ".equals(vKey))) {
				// A match also collapses any open row, since mOpen is cleared before the redraw
				// that scrolls to it.
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==1 && ("か".equals(vKey) || "き".equals(vKey) || "く".equals(vKey) || "け".equals(vKey) || "こ".equals(vKey)
					|| "が".equals(vKey) || "ぎ".equals(vKey) || "ぐ".equals(vKey) || "げ".equals(vKey) || "ご".equals(vKey)
					|| "カ".equals(vKey) || "キ".equals(vKey) || "ク".equals(vKey) || "ケ".equals(vKey) || "コ".equals(vKey)
					|| "ガ".equals(vKey) || "ギ".equals(vKey) || "グ".equals(vKey) || "ゲ".equals(vKey) || "ゴ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==2 && ("さ".equals(vKey) || "し".equals(vKey) || "す".equals(vKey) || "せ".equals(vKey) || "そ".equals(vKey)
					|| "ざ".equals(vKey) || "じ".equals(vKey) || "ず".equals(vKey) || "ぜ".equals(vKey) || "ぞ".equals(vKey)
					|| "サ".equals(vKey) || "シ".equals(vKey) || "ス".equals(vKey) || "セ".equals(vKey) || "ソ".equals(vKey)
					|| "ザ".equals(vKey) || "ジ".equals(vKey) || "ズ".equals(vKey) || "ゼ".equals(vKey) || "ゾ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==3 && ("た".equals(vKey) || "ち".equals(vKey) || "っ".equals(vKey) || "つ".equals(vKey) || "て".equals(vKey)
					|| "と".equals(vKey) || "だ".equals(vKey) || "ぢ".equals(vKey) || "づ".equals(vKey) || "で".equals(vKey)
					|| "ど".equals(vKey) || "タ".equals(vKey) || "チ".equals(vKey) || "ッ".equals(vKey) || "ツ".equals(vKey)
					|| "テ".equals(vKey) || "ト".equals(vKey) || "ダ".equals(vKey) || "ヂ".equals(vKey) || "ヅ".equals(vKey)
					|| "デ".equals(vKey) || "ド".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==4 && ("な".equals(vKey) || "に".equals(vKey) || "ぬ".equals(vKey) || "ね".equals(vKey) || "の".equals(vKey)
					|| "ナ".equals(vKey) || "ニ".equals(vKey) || "ヌ".equals(vKey) || "ネ".equals(vKey) || "ノ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==5 && ("は".equals(vKey) || "ひ".equals(vKey) || "ふ".equals(vKey) || "へ".equals(vKey) || "ほ".equals(vKey)
					|| "ば".equals(vKey) || "び".equals(vKey) || "ぶ".equals(vKey) || "べ".equals(vKey) || "ぼ".equals(vKey)
					|| "ぱ".equals(vKey) || "ぴ".equals(vKey) || "ぷ".equals(vKey) || "ぺ".equals(vKey) || "ぽ".equals(vKey)
					|| "ハ".equals(vKey) || "ヒ".equals(vKey) || "フ".equals(vKey) || "ヘ".equals(vKey) || "ホ".equals(vKey)
					|| "バ".equals(vKey) || "ビ".equals(vKey) || "ブ".equals(vKey) || "ベ".equals(vKey) || "ボ".equals(vKey)
					|| "パ".equals(vKey) || "ピ".equals(vKey) || "プ".equals(vKey) || "ペ".equals(vKey) || "ポ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==6 && ("ま".equals(vKey) || "み".equals(vKey) || "む".equals(vKey) || "め".equals(vKey) || "も".equals(vKey)
					|| "マ".equals(vKey) || "ミ".equals(vKey) || "ム".equals(vKey) || "メ".equals(vKey) || "モ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==7 && ("や".equals(vKey) || "ゆ".equals(vKey) || "よ".equals(vKey) 
					|| "ヤ".equals(vKey) || "ユ".equals(vKey) || "ヨ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==8 && ("ら".equals(vKey) || "り".equals(vKey) || "る".equals(vKey) || "れ".equals(vKey) || "ろ".equals(vKey)
					|| "ラ".equals(vKey) || "リ".equals(vKey) || "ル".equals(vKey) || "レ".equals(vKey) || "ロ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==9 && ("わ".equals(vKey) || "ゐ".equals(vKey) || "ゑ".equals(vKey) || "を".equals(vKey)
					|| "ワ".equals(vKey) || "ヰ".equals(vKey) || "ヱ".equals(vKey) || "ヲ".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			} else if(pPosition==10 && ("ん".equals(vKey) || "ン".equals(vKey))) {
				mPreviousPosition = mPosition;
				mPosition = i;
				mOpen = false;
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private class OnoArrayAdapter extends ArrayAdapter<String>{
		private Context context; 
		private int lay = 0;
		
		/*
		 * Constructor
		 * @param - Context
		 * @param - resource for a single row
		 */
		public OnoArrayAdapter(Context context, int layout) {
        	super(context, layout);
            this.context = context;
            this.lay = layout;
        }

		@Override
		public int getCount() {
			return getList().size();
		}

		@Override
		public String getItem(int position) {
			return getList().get(position).getKey();
		}

		/*
		 * Overriding this method will allow us to use a custom view 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {         
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			View view;
			
			// Assign the view we are converting to a local variable
	        if (convertView == null) {
	        	view = inflater.inflate(lay, parent, false);
	        } else {
	        	view = convertView;
	        }
			
	        // The listener is set on every bind because rows are recycled; it reads the row's
	        // index from the position text view rather than capturing it.
	        view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Every row tap requests a fresh ad.
					adView.loadAd(Pub.getAdRequest());

					LinearLayout headerList = (LinearLayout) findViewById(R.id.headerlist);
					final View header = headerList.findViewById(R.id.headbunpou);

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(header.findViewById(R.id.editText1).getWindowToken(), 0);

					RelativeLayout vRel = (RelativeLayout) v.findViewById(R.id.description);

					// Tapping a closed row opens it and makes it the selection; tapping the open
					// row closes it and leaves no selection.
					if(vRel.getVisibility()!=View.VISIBLE) {
						mPreviousPosition = mPosition;
						TextView vText = (TextView) v.findViewById(R.id.position);
						// The number parsed here is the one written into the row's position view
						// during getView.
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

			OnoItem vItem = getList().get(position);
			// The key is wrapped in square brackets and parsed as HTML, so markup inside a key is
			// rendered rather than shown.
			Spanned vHtml = Html.fromHtml("[" + vItem.getKey() + "]");
						
			TextView vTextView = ((TextView)view.findViewById(R.id.label));
	        vTextView.setText(vHtml);
	        
	        TextView vTextViewIndex = ((TextView)view.findViewById(R.id.position));
	        // Writing the index as text lets the shared click listener learn which row it is on.
	        vTextViewIndex.setText("" + position);
	        
	        final RelativeLayout vRel = (RelativeLayout) view.findViewById(R.id.description);
	    	
	        // Only the row whose index equals mPosition, and only while mOpen, gets the details,
	        // the up arrow, the gradient and the edit buttons.
	        if(mOpen && mPosition==position) {
	        	vRel.setVisibility(View.VISIBLE);
	        	
	        	((ImageView) view.findViewById(R.id.arrow)).setImageResource(android.R.drawable.arrow_up_float);
	        	
	            view.findViewById(R.id.back).setBackgroundResource(R.drawable.gradient);
	            
	        	// Error
	            Button vButton = (Button) view.findViewById(R.id.btn_error);
	            vButton.setVisibility(View.VISIBLE);
	            // Types -1, 1, 2 and 3 tell the edit screen which field the button was for; all
	            // carry this row's index so the result replaces the same entry.
	            vButton.setOnClickListener(new OnClickSpecificListener(-1, position, vItem.getKey()));
	            
	            // Traduction
	        	String vTrad = vItem.getTrad().replaceAll("\n", "<br/>");
	        	// Use
	        	String vUse = vItem.getUse().replaceAll("\n", "<br/>");
	        	// Example
	        	String vExample = vItem.getExample().replaceAll("\n", "<br/>");
	        	//Example hiragana
	        	String vExamplehiragana = vItem.getExampleHiragana().replaceAll("\n", "<br/>");
	        	
	        	((TextView) view.findViewById(R.id.trad)).setText(Html.fromHtml(vTrad, null, new MyHtmlTagHandler()));
	        	((TextView) view.findViewById(R.id.utilisation)).setText(Html.fromHtml(vUse, null, new MyHtmlTagHandler()));
	        	((TextView) view.findViewById(R.id.exemple)).setMovementMethod(LinkMovementMethodExt.getInstance((Bunpou)OnoList.this.getApplication()));

	        	// Readings are drawn only when the reading text is non-empty and at least as long
	        	// as the example; otherwise the example is shown plain.
	        	if(!"".equals(vExamplehiragana) && vExamplehiragana.length()>=vExample.length()) {
	        		vExample = drawfuli(vExample, vExamplehiragana);
	            }
	        	
	        	((TextView) view.findViewById(R.id.exemple)).setText(Html.fromHtml(vExample, null, new MyHtmlTagHandler()));
	        	
	        	// Add traduction
	            Button vAddTrad = (Button) view.findViewById(R.id.addTrad);
	            vAddTrad.setOnClickListener(new OnClickSpecificListener(1, position, vItem.getKey()));
	        	
	        	// Add utilisation
	            Button vAddUtilisation = (Button) view.findViewById(R.id.addUtilisation);
	            vAddUtilisation.setOnClickListener(new OnClickSpecificListener(2, position, vItem.getKey()));
	            
	        	// Add example
	            Button vAddExemple = (Button) view.findViewById(R.id.addExemple);
	            vAddExemple.setOnClickListener(new OnClickSpecificListener(3, position, vItem.getKey()));
	        } else {
	        	// The collapsed state is written out in full because a recycled view may come from
	        	// a row that was open.
	        	vRel.setVisibility(View.GONE);

	        	// Reset the row background to black
	        	RelativeLayout vBack = (RelativeLayout)view.findViewById(R.id.back);
	        	vBack.setBackgroundResource(0);
	        	vBack.setBackgroundColor(Color.BLACK);
	        	
	        	((ImageView) view.findViewById(R.id.arrow)).setImageResource(android.R.drawable.arrow_down_float);
	        	
	        	// Error
	            Button vButton = (Button) view.findViewById(R.id.btn_error);
	            vButton.setVisibility(View.GONE);
	        }
	        
	        // Called for every bound row; position() itself skips repainting the buttons unless
	        // the first visible row has changed.
	        position();
	        
	        // Return the view
	        return view;
		}
	}

    /**
     * Opens the edit form for the row at mPosition, prefilled with that entry's fields. The same
     * position comes back in the result.
     */
    private class OnClickSpecificListener implements OnClickListener {
    	private int mType = 0;
    	/**
    	 * Index into getList() at bind time, read again on click, so it refers to whatever entry
    	 * sits at that index by then.
    	 */
    	private int mPosition = 0;
    	private String mOno = "";

		public OnClickSpecificListener(int type, int position, String ono) {
			mType = type;
			mPosition = position;
			mOno = ono;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OnoList.this, OnoSend.class);
			// The entry is fetched when the button is pressed, so the screen opens with its
			// current fields.
			OnoItem vOno = getList().get(mPosition);
			intent.putExtra("idono", vOno.getIdono());
			intent.putExtra("trad", vOno.getTrad());
			intent.putExtra("key", vOno.getKey());
			intent.putExtra("example", vOno.getExample());
			intent.putExtra("examplehiragana", vOno.getExampleHiragana());
			intent.putExtra("use", vOno.getUse());
			intent.putExtra("lang", mLocale);
			intent.putExtra("Type", mType);
			intent.putExtra("position", mPosition);
			startActivityForResult(intent, 0);
		}
    }

	/**
	 * Wraps each run of characters that does not appear in the reading in a <d id="reading"> tag.
	 * For "食べる" with "たべる": 食 is not found, べ is found at index 1, so 食 gets "た" and the reading
	 * shrinks to "る". The result is "&nbsp;&nbsp;<d id=\"た\">食</d>べる".
	 */
	public String drawfuli(String pKanjiString, String pHiraganaString) {
		// Every run is tagged by replacement in this copy of the example, so kana found in the
		// reading stay as written.
		String vReturn = "&nbsp;" + pKanjiString;
		// Longest runs first.
		Map<String, String> vKanji = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Equal-length runs are ordered by text, and a comparator result of 0 only for
				// identical runs means a run seen twice keeps the reading from its last
				// occurrence.
				return o1.length() != o2.length() ? o2.length() - o1.length() : o1.compareTo(o2);
			}
		});
		String vFurikana;
		String vHiragana = pHiraganaString;
		int index;
		int i = 0;
		String vCurrent = "";
		String vLetter = "";
		
		// Each pass collects one run of characters absent from the remaining reading, ending at
		// the first character the reading contains.
		while(i<pKanjiString.length()) {
			vCurrent = "";
			vLetter = "";
			
			// On entry vLetter is empty, so the first pass adds nothing to vCurrent; later passes
			// add the previous unmatched character.
			do {
				vCurrent = vCurrent + vLetter;
				vLetter = String.valueOf(pKanjiString.charAt(i));
				index = vHiragana.indexOf(vLetter);
				
				// An unmatched last character joins the run and takes the whole remaining reading;
				// for "見" with "み" the run "見" gets "み", giving "&nbsp;&nbsp;<d id=\"み\">見</d>".
				if(index==-1 && !((i+1)<pKanjiString.length())) {
					vCurrent = vCurrent + vLetter;
					index = vHiragana.length();
				}
				
				i++;
			} while(i<pKanjiString.length() && index==-1);
			
			// When the loop stops on a match, the reading before it is the run's furigana and the
			// matched character is not part of the run.
			if(index>=0) {			    	
		    	vFurikana = vHiragana.substring(0, index);
		        
		        // The reading is consumed up to and including the matched character, so later runs
		        // are looked up only in what follows it.
		        if(index<vHiragana.length())
		        	vHiragana = vHiragana.substring(index+1, vHiragana.length());
		        
		        // An empty run means the character matched right away, as with "る" in "食べる", so
		        // there is nothing to tag.
		        if(!"".equals(vCurrent)) {
		        	vKanji.put(vCurrent, vFurikana);
		        }
			}
		}
		
	    // Pattern.quote and Matcher.quoteReplacement make the run and its reading count as literal
	    // text, so characters such as $ or ( act as plain text.
	    for (Entry<String, String> entry : vKanji.entrySet()) {
	    	// Every occurrence of a run is tagged, longer runs first, and only outside the tags
	    	// already written, so a run inside a longer one or inside a reading is left alone.
	    	vReturn = vReturn.replaceAll(Pattern.quote(entry.getKey()) + "(?![^<]*</d>)(?![^<>]*>)", Matcher.quoteReplacement("<d id=\"" + entry.getValue() + "\">" + entry.getKey() + "</d>"));
	    }
	    
	    // A second leading space is added on top of the one placed before tagging.
	    vReturn = "&nbsp;" + vReturn;
	    
	    return vReturn;
	}
}
