/*
 * Lets the user add a line to one field of an existing grammar entry, or report an error on it,
 * and uploads the result. The intent's "Type" extra picks the mode: 1 appends to construction, 2
 * to use, 3 to example with an optional hiragana reading, and -1 sends an error report. Outside
 * error mode, the typed text is first shown through GrammarPreview, started for request 0, and
 * result code 1 from it starts PostTask, which posts to the server through Connect. On success fin
 * hands the fields back to the caller and closes the screen; on failure the screen stays open.
 */
package com.galvalor.bunpou.grammar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.bunpou.R;
import com.galvalor.bunpou.common.Connect;

import java.util.HashMap;

public class GrammarSend extends Activity
{
	private int mType = 1;
	private String mIdgrammar = "";
	private String mConstruction = "";
	private String mKey = "";
	private String mExample = "";
	private String mExamplehiragana = "";
	private String mUse = "";
	private String mLang = "";
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grammar_send);

		// The default of 0 replaces the field's initial 1 when no "Type" extra is given; a Type
		// other than 1, 2, 3 or -1 previews and sends every field unchanged.
		mType = getIntent().getIntExtra("Type", 0);
		mIdgrammar = getIntent().getStringExtra("idgrammar");
		mConstruction = getIntent().getStringExtra("construction");
		mKey = getIntent().getStringExtra("key");
		mExample = getIntent().getStringExtra("example");
		mExamplehiragana = getIntent().getStringExtra("examplehiragana");
		mUse = getIntent().getStringExtra("use");
		mLang = getIntent().getStringExtra("lang");
		// -1 when the caller gives no position; the value is only passed on to the preview and
		// back in fin.
		mPosition = getIntent().getIntExtra("position", -1);

		// Exemple : champ de lecture en hiragana
		if (mType == 3)
		{
			EditText et = (EditText) findViewById(R.id.editText2);
			et.setVisibility(View.VISIBLE);
		}
		// key
		TextView tv = (TextView) findViewById(R.id.key);
		tv.setText(mKey);

		// TextView
		TextView tv2 = (TextView) findViewById(R.id.tag);

		// SEND
		Button send = (Button) findViewById(R.id.send);

		// Si erreur
		if (mType == -1)
		{
			// Error mode relabels the tag text and the button; the other modes render the tag
			// string as HTML.
			tv2.setText(getString(R.string.errortag));
			send.setText(getString(R.string.send));
			send.setBackgroundResource(R.drawable.btn_custom_green_transparent2);
		}
		else
		{
			tv2.setText(Html.fromHtml(getString(R.string.tag)));
		}

		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Si erreur
				if (mType == -1)
				{
					EditText et = (EditText) findViewById(R.id.editText1);

					// Error reports skip both the empty-text check and the preview, and upload the
					// raw text at once; PostTask applies repla itself.
					new PostTask(et.getText().toString(), "").execute();
				}
				else
				{
					EditText et = (EditText) findViewById(R.id.editText1);
					String begin = et.getText().toString();
					if (begin.length() == 0)
					{
						Toast.makeText(GrammarSend.this, R.string.fill, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Converted for the preview only; the upload later rereads the raw field
						// text and converts it again in PostTask.
						begin = repla(begin);

						Intent intent = new Intent(GrammarSend.this, GrammarPreview.class);

						if (mType == 1)
						{
							// The new line goes under the existing text after CRLF: construction
							// "A" plus typed "[s]x[/s]" becomes "A\r\n<s>x</s>".
							begin = mConstruction + "\r\n" + begin;
							intent.putExtra("construction", begin);
						}
						else
						{
							intent.putExtra("construction", mConstruction);
						}

						intent.putExtra("key", mKey);

						if (mType == 3)
						{
							EditText et2 = (EditText) findViewById(R.id.editText2);
							String begin2 = et2.getText().toString();
							begin2 = repla(begin2);
							// Keeps the bare new example so that an empty reading field can reuse
							// it as the hiragana line.
							String added = begin;
							begin = mExample + "\r\n" + begin;
							if (!"".equals(begin2))
							{
								begin2 = mExamplehiragana + "\r\n" + begin2;
							}
							else
							{
								begin2 = mExamplehiragana + "\r\n" + added;
							}
							intent.putExtra("example", begin);
							intent.putExtra("examplehiragana", begin2);
						}
						else
						{
							intent.putExtra("example", mExample);
							intent.putExtra("examplehiragana", mExamplehiragana);
						}

						if (mType == 2)
						{
							// For Type 2, begin still holds only the converted typed text, because
							// neither the construction nor the example branch reassigned it.
							begin = mUse + "\r\n" + begin;
							intent.putExtra("use", begin);
						}
						else
						{
							intent.putExtra("use", mUse);
						}
						intent.putExtra("lang", mLang);
						intent.putExtra("position", mPosition);
						startActivityForResult(intent, 0);
					}
				}

			}
		});
	}

	/**
	 * Returns result 1 with every field, including the one PostTask appended to, and the received
	 * position; an error report returns 2 with the incoming intent as it came.
	 */
	private void fin()
	{
		Intent intent = getIntent();

		// Si ce n'est pas un signalement d'erreur
		if (mType != -1)
		{
			intent.putExtra("idgrammar", mIdgrammar);
			intent.putExtra("construction", mConstruction);
			intent.putExtra("key", mKey);
			intent.putExtra("example", mExample);
			intent.putExtra("examplehiragana", mExamplehiragana);
			intent.putExtra("use", mUse);
			intent.putExtra("position", mPosition);
			setResult(1, intent);
		}
		else
		{
			setResult(2, intent);
		}
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 0:
			{
				// Only result code 1 from the preview starts the upload; any other code leaves the
				// screen open for more editing.
				if (resultCode == 1)
				{
					if (mType == 3)
					{
						EditText et = (EditText) findViewById(R.id.editText1);
						EditText et2 = (EditText) findViewById(R.id.editText2);

						new PostTask(et.getText().toString(), et2.getText().toString()).execute();
					}
					else
					{
						EditText et = (EditText) findViewById(R.id.editText1);
						new PostTask(et.getText().toString(), "").execute();
					}
				}

			}
			break;
			default:
			{

			}
		}
	}

	/**
	 * Turns the bracket tags [red], [/red], [s] and [/s] into their angle-bracket forms, with the
	 * brackets escaped for the regex; e.g. "[red]a[/red]" becomes "<red>a</red>", and other text
	 * is left as is.
	 */
	private String repla(String rep)
	{
		String reponse = rep.replaceAll("\\[red\\]", "<red>");
		reponse = reponse.replaceAll("\\[/red\\]", "</red>");
		reponse = reponse.replaceAll("\\[s\\]", "<s>");
		reponse = reponse.replaceAll("\\[/s\\]", "</s>");
		return reponse;
	}

	private class PostTask extends AsyncTask<Void, String, Boolean>
	{
		private ProgressDialog progressDialog;
		private String mText, mText2;

		public PostTask(String text, String text2)
		{
			// Both texts pass through repla here because every caller hands over the raw field
			// contents.
			mText = repla(text);
			mText2 = repla(text2);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(GrammarSend.this);
			progressDialog.setMessage(getString(R.string.connection));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean reponse = true;

			synchronized (this)
			{
				// Param
				HashMap<String, String> pairs = new HashMap<String, String>();
				// Si erreur, on envoie le signalement
				if (mType == -1)
				{
					pairs.put("idgrammar", mIdgrammar);
					pairs.put("error", mText);
					// Error reports use request mode 2 and send only the id and the text.
					reponse = Connect.Request(GrammarSend.this, 2, pairs);
				}
				// Sinon on continue
				else
				{
					// The fields take the new text for the upload, and get their old values back if
					// it fails, so that a retry appends the text once.
					String construction = mConstruction, use = mUse, example = mExample, examplehiragana = mExamplehiragana;
					// These appends mirror the text built for the preview in onClick, so the
					// server gets what the preview showed.
					if (mType == 1)
					{
						mConstruction = mConstruction + "\r\n" + mText;
					}
					else if (mType == 2)
					{
						mUse = mUse + "\r\n" + mText;
					}
					else if (mType == 3)
					{
						mExample = mExample + "\r\n" + mText;
						if (!"".equals(mText2))
						{

							mExamplehiragana = mExamplehiragana + "\r\n" + mText2;
						}
						else
						{
							mExamplehiragana = mExamplehiragana + "\r\n" + mText;
						}
					}

					// The whole entry goes out under request mode 0, with the numeric type beside
					// it.
					pairs.put("type", mType + "");
					pairs.put("idgrammar", mIdgrammar);
					pairs.put("construction", mConstruction);
					pairs.put("key", mKey);
					pairs.put("example", mExample);
					pairs.put("examplehiragana", mExamplehiragana);
					pairs.put("use", mUse);
					pairs.put("lang", mLang);
					reponse = Connect.Request(GrammarSend.this, 0, pairs);
					if (!reponse)
					{
						mConstruction = construction;
						mUse = use;
						mExample = example;
						mExamplehiragana = examplehiragana;
					}
				}

			}

			return reponse;

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressDialog.dismiss();

			// On failure the activity and its fields stay as they were, so the user can press send
			// again.
			if (result)
			{
				Toast.makeText(GrammarSend.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
				fin();
			}
			else
			{
				Toast.makeText(GrammarSend.this, getString(R.string.problem), Toast.LENGTH_LONG).show();
			}
		}
	}
}
