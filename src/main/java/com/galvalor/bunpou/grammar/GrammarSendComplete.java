/*
 * Collects a new grammar entry from five fields, checks it, shows it through GrammarPreview and
 * uploads it. onClick reads and converts the fields into the activity's own fields, which PostTask
 * and fin then share; a result code of 1 from the preview, request 0, starts PostTask. PostTask
 * posts the entry with Connect.RequestForList and stores the id from the reply, and fin returns
 * everything to the caller with result 1 and closes the screen.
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
import java.util.List;

public class GrammarSendComplete extends Activity
{
	private String mConstruction, mExample, mUse, mKey, mExamplehiragana;
	private int mType = 0;
	private String mIdgrammar = "";
	private String mLang = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grammar_send_complete);

		// Type defaults to 0 and is only forwarded as the upload's "type" value.
		mType = getIntent().getIntExtra("Type", 0);
		mLang = getIntent().getStringExtra("lang");
		// TextView
		TextView tv2 = (TextView) findViewById(R.id.tag);
		tv2.setText(Html.fromHtml(getString(R.string.tag)));

		// SEND
		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				EditText et = (EditText) findViewById(R.id.key);
				mKey = et.getText().toString();

				et = (EditText) findViewById(R.id.construction);
				mConstruction = et.getText().toString();

				et = (EditText) findViewById(R.id.use);
				mUse = et.getText().toString();

				et = (EditText) findViewById(R.id.example);
				mExample = et.getText().toString();

				et = (EditText) findViewById(R.id.examplehiragana);
				mExamplehiragana = et.getText().toString();

				// An empty reading falls back to the example text before conversion, so both end
				// up with the same tags.
				if ("".equals(mExamplehiragana))
				{
					mExamplehiragana = mExample;
				}

				// Conversion runs before the checks, so the length tests see the converted text.
				mConstruction = repla(mConstruction);
				mUse = repla(mUse);
				mExample = repla(mExample);
				mExamplehiragana = repla(mExamplehiragana);

				// Checks run in the order key, construction, use, example, and only the first
				// empty one is reported; the reading is not checked since it copies the example
				// when empty.
				if (mKey.length() == 0)
				{
					Toast.makeText(GrammarSendComplete.this, R.string.fillkey, Toast.LENGTH_LONG).show();
				}
				else if (mConstruction.length() == 0)
				{
					Toast.makeText(GrammarSendComplete.this, R.string.fillconstr, Toast.LENGTH_LONG).show();
				}
				else if (mUse.length() == 0)
				{
					Toast.makeText(GrammarSendComplete.this, R.string.filluse, Toast.LENGTH_LONG).show();
				}
				else if (mExample.length() == 0)
				{
					Toast.makeText(GrammarSendComplete.this, R.string.fillexample, Toast.LENGTH_LONG).show();
				}
				else
				{
					// On va vers la page de preview et confirmation
					Intent intent = new Intent(GrammarSendComplete.this, GrammarPreview.class);
					intent.putExtra("construction", mConstruction);
					intent.putExtra("key", mKey);
					intent.putExtra("example", mExample);
					intent.putExtra("examplehiragana", mExamplehiragana);
					intent.putExtra("use", mUse);
					intent.putExtra("lang", mLang);
					startActivityForResult(intent, 0);
				}

			}
		});
	}

	private void fin()
	{
		Intent intent = getIntent();

		intent.putExtra("idgrammar", mIdgrammar);
		intent.putExtra("construction", mConstruction);
		intent.putExtra("key", mKey);
		intent.putExtra("example", mExample);
		intent.putExtra("examplehiragana", mExamplehiragana);
		intent.putExtra("use", mUse);
		// Position -1 is returned where GrammarSend passes back the position it received.
		intent.putExtra("position", -1);
		setResult(1, intent);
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
				if (resultCode == 1)
				{
					// The upload uses the values onClick stored before the preview; nothing is
					// reread from the screen.
					new PostTask().execute();
				}

			}
			break;
			default:
			{

			}
		}
	}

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

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(GrammarSendComplete.this);
			progressDialog.setMessage(getString(R.string.connection));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{

			synchronized (this)
			{
				// Param
				HashMap<String, String> pairs = new HashMap<String, String>();
				// Ajout à la base
				pairs.put("type", mType + "");
				pairs.put("construction", mConstruction);
				pairs.put("key", mKey);
				pairs.put("example", mExample);
				pairs.put("examplehiragana", mExamplehiragana);
				pairs.put("use", mUse);
				pairs.put("lang", mLang);
				// Request mode 0, as in GrammarSend's update path, but the reply is read as a list
				// of rows.
				List<HashMap<String, String>> reponse = Connect.RequestForList(GrammarSendComplete.this, 0, pairs);
				if (reponse == null || reponse.isEmpty())
				{
					return false;
				}

				// The first row's "lastid" becomes the entry's id, which fin returns to the
				// caller.
				mIdgrammar = reponse.get(0).get("lastid");
			}

			// A server that can't be reached, refuses or answers no row reports false above, and
			// the screen stays open for a retry.
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressDialog.dismiss();

			// Only success closes the screen through fin; a failure shows just the toast.
			if (result)
			{
				Toast.makeText(GrammarSendComplete.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
				fin();
			}
			else
			{
				Toast.makeText(GrammarSendComplete.this, getString(R.string.problem), Toast.LENGTH_LONG).show();
			}
		}
	}
}
