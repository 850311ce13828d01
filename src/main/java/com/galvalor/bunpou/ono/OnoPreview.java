/*
 * Shows one entry taken from the launching intent's extras and closes with a result code. onCreate
 * turns newlines into <br/> and renders each text as HTML. When a usable reading is given, the
 * example first passes through drawfuli, which wraps runs in d tags carrying their reading. Both
 * buttons end in fin.
 */
package com.galvalor.bunpou.ono;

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

public class OnoPreview extends Activity {

	private String mTrad = "";
	private String mKey = "";
	private String mExample = "";
	private String mExamplehiragana = "";
	private String mUse = "";
	private String mLang = "";
	private int mPosition;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ono_preview);
		
		// If trad, use, example or examplehiragana is missing from the intent, the field is null
		// and the replaceAll calls below throw.
		mTrad = getIntent().getStringExtra("trad");
		mKey = getIntent().getStringExtra("key");
		mExample = getIntent().getStringExtra("example");
		mExamplehiragana = getIntent().getStringExtra("examplehiragana");
		mUse = getIntent().getStringExtra("use");
		mLang = getIntent().getStringExtra("lang");
		// Defaults to -1 when no position extra is given, and that -1 is shown as is.
		mPosition = getIntent().getIntExtra("position", -1); 
		
		TextView vText = (TextView)findViewById(R.id.label);
		vText.setText(Html.fromHtml("[" + mKey+ "]"));
		
		vText = (TextView)findViewById(R.id.position);
		vText.setText(""+mPosition);
		
		findViewById(R.id.back).setBackgroundResource(R.drawable.gradient);

		mTrad = mTrad.replaceAll("\n", "<br/>");
		mUse = mUse.replaceAll("\n", "<br/>");
		mExample = mExample.replaceAll("\n", "<br/>");
		mExamplehiragana = mExamplehiragana.replaceAll("\n", "<br/>");

		vText = (TextView)findViewById(R.id.trad);
		vText.setText(Html.fromHtml(mTrad,null,new MyHtmlTagHandler()));
		vText = (TextView)findViewById(R.id.utilisation);
		vText.setText(Html.fromHtml(mUse,null,new MyHtmlTagHandler()));

		vText = (TextView)findViewById(R.id.exemple);
		vText.setMovementMethod(LinkMovementMethodExt.getInstance((Bunpou)getApplication()));

		// Readings are added only when one is given and it is at least as long as the example; a
		// 3-character example with a 2-character reading is shown plain.
		if(!"".equals(mExamplehiragana) && mExamplehiragana.length() >= mExample.length()){
			mExample = drawfuli(mExample, mExamplehiragana);
		}
		vText.setText(Html.fromHtml(mExample,null,new MyHtmlTagHandler()));



		Button vSendButton = (Button)findViewById(R.id.send);
		vSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fin(true);
			}
		});
		
		Button vCancelButton = (Button)findViewById(R.id.cancel);
		vCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fin(false);
			}
		});

	}	
	
	/**
	 * Result code 1 for send and 2 for cancel, with no data intent.
	 */
	private void fin(boolean pResult){
		if(pResult){
			setResult(1,null);
		}
		else{
			setResult(2,null);
		}
		finish();
	}

	/**
	 * Cuts the example into runs, each ending at a character found in the reading, and gives each
	 * run the reading text before that first match. For 食べる with たべる, 食 is not found and べ is
	 * found at index 1, so 食 gets た and the reading becomes る. る then matches at 0 with an empty
	 * run, which is not stored. The result is &nbsp;&nbsp;<d id="た">食</d>べる.
	 */
	public String drawfuli(String pKanjiString, String pHiraganaString){
		String vReturn = "&nbsp;"+pKanjiString;
		String vHiragana = pHiraganaString;
		// Longest runs first.
		Map<String,String> vKanji = new TreeMap<String,String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Equal lengths fall back to string order, so only identical runs collide, and a
				// later put for the same run replaces its reading.
				return o1.length() != o2.length() ? o2.length() - o1.length() : o1.compareTo(o2);
			}
		});

		int vPosition = 0;
		for (int i = 0; i < pKanjiString.length();) {
			String vKanjiActuel = "";
			String vHiraganaActuel = "";

			//si es un kanji alors recherche sa prononciation.
			do{
				vKanjiActuel += vHiraganaActuel;
				vHiraganaActuel = String.valueOf(pKanjiString.charAt(i));
				vPosition = vHiragana.indexOf(vHiraganaActuel);
				i++;

					// If the last character is never found, it joins the run, and the run takes
					// the whole remaining reading.
					if(vPosition == -1 && i >= pKanjiString.length()){
						vKanjiActuel +=  vHiraganaActuel;
						vPosition = vHiragana.length(); // fin de chaine de phonetique
					}

			} while(i < pKanjiString.length() && vPosition == -1);

			//si trouver alors attribuer la prononciation au kanji
			if(vPosition >= 0){

				vHiraganaActuel = vHiragana.substring(0, vPosition); 

				if(vPosition < vHiragana.length()){  // si pas a la fin de la chaine
					// Consumes the reading through the matched character, which may leave
					// nothing.
					vHiragana = vHiragana.substring(vPosition + 1, vHiragana.length()); 
				}
				if(!"".equals(vKanjiActuel)){
					vKanji.put(vKanjiActuel, vHiraganaActuel);					
				}					
			}

		}

		//ingresar les ruby en la taxte.
		for (Map.Entry<String, String> itemKanji : vKanji.entrySet()) {				
			// Longer runs come first, and a run is only wrapped outside the tags already written,
			// so a run inside a longer one or inside a reading is left alone.
			vReturn = vReturn.replaceAll(Pattern.quote(itemKanji.getKey()) + "(?![^<]*</d>)(?![^<>]*>)", Matcher.quoteReplacement("<d id=\""+itemKanji.getValue()+"\">"+itemKanji.getKey()+"</d>"));				
		}							
		return "&nbsp;"+vReturn;
	}

}
