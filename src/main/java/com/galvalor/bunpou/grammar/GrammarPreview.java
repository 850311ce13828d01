package com.galvalor.bunpou.grammar;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvalor.bunpou.Bunpou;
import com.galvalor.bunpou.R;
import com.galvalor.bunpou.common.LinkMovementMethodExt;
import com.galvalor.bunpou.common.MyHtmlTagHandler;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrammarPreview extends Activity{
		
	private String mConstruction = "";
	private String mKey = "";
	private String mExample = "";
	private String mExamplehiragana = "";
	private String mUse = "";
	private String mLang = "";
	private int mPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grammar_preview);
		
		// Get the parameter of the intend
		 mConstruction = getIntent().getStringExtra("construction");
		 mKey = getIntent().getStringExtra("key");
		 mExample = getIntent().getStringExtra("example");
		 mExamplehiragana = getIntent().getStringExtra("examplehiragana");
		 mUse = getIntent().getStringExtra("use");
		 mLang = getIntent().getStringExtra("lang");
		 // -1 when the caller passed no position.
		 mPosition = getIntent().getIntExtra("position", -1);
		 		 
		 ((TextView)findViewById(R.id.label)).setText(Html.fromHtml("[" + mKey + "]"));
		 ((TextView)findViewById(R.id.position)).setText(""+mPosition);
		 findViewById(R.id.back).setBackgroundResource(R.drawable.gradient);
		 
		 // Newlines become line breaks because Html.fromHtml collapses raw newlines.
		 mConstruction = mConstruction.replaceAll("\n", "<br/>");
		 mUse = mUse.replaceAll("\n", "<br/>");

		 mExample = mExample.replaceAll("\n", "<br/>");
		 mExamplehiragana = mExamplehiragana.replaceAll("\n", "<br/>");
		  
		 ((TextView)findViewById(R.id.construction)).setText(Html.fromHtml(mConstruction,null, new MyHtmlTagHandler()));
		 ((TextView)findViewById(R.id.utilisation)).setText(Html.fromHtml(mUse,null, new MyHtmlTagHandler()));

		 ((TextView)findViewById(R.id.exemple)).setMovementMethod(LinkMovementMethodExt.getInstance((Bunpou)this.getApplication()));
		  
		 // Furigana are added only when the reading is at least as long as the example, since the
		 // reading must cover every kanji.
		 if (!"".equals(mExamplehiragana) && mExamplehiragana.length()>= mExample.length()){
		 	  mExample = drawfuli(mExample ,mExamplehiragana);	
		 }

		 ((TextView)findViewById(R.id.exemple)).setText(Html.fromHtml(mExample,null, new MyHtmlTagHandler()));

		 Button vSendButton = (Button)findViewById(R.id.send);
		 vSendButton.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				
				// End and return the value 1 meaning the send button
				fin(true);
				
			}
				
		});
		 
		 
		 Button vCancelButton = (Button)findViewById(R.id.cancel);
		 vCancelButton.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				
				// End and return the value 2 meaning the cancel button
				fin(false);
				
			}
				
		});
		 
	}

	/**
	 * This function will end the activity for the return the value
	 * @param pResult : true if contribute button is presed, false for cancel
	 */
	private void fin(boolean pResult){
		
		// Standard use to called activity to return
		if (pResult){
			// Result 1 means send and 2 means cancel; neither carries data.
			setResult(1, null);
		}
		else{
			setResult(2, null);
		}
		
		// Ends the activity
		this.finish();
		
	}
	
	/**
	 * Mise en place des furigana (hiragana au-dessus des kanjis)
	 * @param pKanjiString : kanji string
	 * @param pHiraganaString : hiragana string with spaces between each character
	 * @return the kanji string with furigana tags
	 */
	public String drawfuli(String pKanjiString , String pHiraganaString) {
		
		String vReturn = "&nbsp;"+pKanjiString;
		String vHiragana = pHiraganaString;
		int vPosition;

		//Table associative kanji + spaces => furigana, longest runs first
		Map<String,String> vKanji = new TreeMap<String,String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.length() != o2.length() ? o2.length() - o1.length() : o1.compareTo(o2);
			}
		});

		//Read all characters from beginning to end
		int i = 0;
		while (i < pKanjiString.length()){
			// Get a character
			String vCurrent="";
			String vLetter = "";
			do{
				// Current string plus previous peace of string
				vCurrent += vLetter;
				
				// Actual peek of string
				vLetter =String.valueOf(pKanjiString.charAt(i));   
				
				// get the associate kana from furigana
				vPosition = vHiragana.indexOf(vLetter);
				i++;
				// The last character with no match takes the rest of the reading, so a trailing
				// run still gets furigana.
				if (vPosition == -1 && i >= pKanjiString.length()){
					vCurrent = vCurrent + vLetter;
					vPosition = vHiragana.length();
				}
				
			} while (i < pKanjiString.length() && vPosition == -1);

			if (vPosition >= 0) {
				String vFurikana= vHiragana.substring(0, vPosition);
				if (vPosition < vHiragana.length()){
					// Skips the matched kana, which may leave nothing; when the rest of the
					// reading was taken above, vHiragana is left as it is.
					vHiragana = vHiragana.substring(vPosition+1, vHiragana.length());
				}
				if (!"".equals(vCurrent)){
					vKanji.put(vCurrent,vFurikana);
				}
			}

		}

		// Replace each kanji by this kanji inside the tag <d> with furigana in attribute
		for (Map.Entry<String, String> vEntry : vKanji.entrySet()) {
			// Longer runs come first, and a run is only wrapped outside the tags already written,
			// so a run inside a longer one or inside a reading is left alone.
			vReturn = vReturn.replaceAll(Pattern.quote(vEntry.getKey()) + "(?![^<]*</d>)(?![^<>]*>)", Matcher.quoteReplacement("<d id=\""+vEntry.getValue()+"\">"+vEntry.getKey()+"</d>"));
		}

		// Add a leading non-breaking space
		return "&nbsp;"+vReturn;

	}
	
}
