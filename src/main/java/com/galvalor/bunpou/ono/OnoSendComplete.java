/*
 * Builds a whole new entry from five text boxes, checks the required ones, shows it in OnoPreview
 * and posts it to the server when the preview returns result 1. onClick fills the m-fields,
 * PostTask reads them on its background thread, and mIdono is set from the server's reply. fin
 * then returns all the fields to the caller through setResult. Unlike OnoSend there is no restore
 * step, because each press rebuilds the fields from the boxes.
 */
package com.galvalor.bunpou.ono;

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

public class OnoSendComplete extends Activity {

	private int mType = 0;
	private String mIdono = "";
	private String mTrad;
	private String mKey;
	private String mExample;
	private String mExamplehiragana;
	private String mUse;
	private String mLang = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ono_send_complete);

		// Type and lang are only forwarded, lang to the preview and both to the server.
		mType = this.getIntent().getIntExtra("Type", 0);
		mLang = this.getIntent().getStringExtra("lang");
		TextView htmlTextView = (TextView) this.findViewById(R.id.tag);
		htmlTextView.setText(Html.fromHtml(this.getString(R.string.tag)));

		Button vSendButton = (Button) this.findViewById(R.id.send);
		vSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText vText = (EditText) findViewById(R.id.key);
				mKey = vText.getText().toString();
				vText = (EditText) findViewById(R.id.trad);
				mTrad = vText.getText().toString();
				vText = (EditText) findViewById(R.id.use);
				mUse = vText.getText().toString();
				vText = (EditText) findViewById(R.id.example);
				mExample = vText.getText().toString();
				vText = (EditText) findViewById(R.id.examplehiragana);
				mExamplehiragana = vText.getText().toString();

				// An empty hiragana box takes the example text. This is copied before repla, so
				// each field is converted exactly once.
				if ("".equals(mExamplehiragana)) {
					mExamplehiragana = mExample;
				}

				mTrad = repla(mTrad);
				mUse = repla(mUse);
				mExample = repla(mExample);
				mExamplehiragana = repla(mExamplehiragana);

				// The checks run in the order key, translation, use, example, and the first empty
				// one shows its toast. Hiragana is never checked, since it was filled above.
				if (mKey.length() == 0) {
					Toast.makeText(OnoSendComplete.this, R.string.fillkey,
							Toast.LENGTH_LONG).show();
				} else if (mTrad.length() == 0) {
					Toast.makeText(OnoSendComplete.this, R.string.filltrad,
							Toast.LENGTH_LONG).show();
				} else if (mUse.length() == 0) {
					Toast.makeText(OnoSendComplete.this, R.string.filluse,
							Toast.LENGTH_LONG).show();
				} else if (mExample.length() == 0) {
					Toast.makeText(OnoSendComplete.this, R.string.fillexample,
							Toast.LENGTH_LONG).show();
				} else {

					// No idono extra is sent, since the entry has no id until the post returns
					// one.
					Intent intent = new Intent(OnoSendComplete.this,
							OnoPreview.class);

					intent.putExtra("trad", mTrad);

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

	private void fin() {
		Intent intent = this.getIntent();

		intent.putExtra("idono", mIdono);

		intent.putExtra("trad", mTrad);
		intent.putExtra("key", mKey);
		intent.putExtra("example", mExample);
		intent.putExtra("examplehiragana", mExamplehiragana);
		intent.putExtra("use", mUse);

		// Always -1 here, since this screen receives no position extra.
		intent.putExtra("position", -1);

		this.setResult(1, intent);
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == 1) {
				// The task posts the m-fields as set at the last press; the boxes are not read
				// again.
				new PostTask().execute();

			}
			break;
		}
	}

	private class PostTask extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(OnoSendComplete.this);
			progressDialog.setMessage(getString(R.string.connection));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			synchronized (this) {
				HashMap<String, String> vMapParam = new HashMap<String, String>();
				List<HashMap<String, String>> vResult;
				vMapParam.put("type", "" + mType);
				vMapParam.put("trad", mTrad);
				vMapParam.put("key", mKey);
				vMapParam.put("example", mExample);
				vMapParam.put("examplehiragana", mExamplehiragana);
				vMapParam.put("use", mUse);
				vMapParam.put("lang", mLang);

				// Null or an empty list counts as failure, and otherwise only the first row is
				// used.
				vResult = Connect.RequestForList(OnoSendComplete.this, 3,
						vMapParam);
				if (vResult == null || vResult.isEmpty()) {
					return false;
				}

				// If that row has no "lastid" key, HashMap.get returns null and mIdono becomes
				// null.
				mIdono = vResult.get(0).get("lastid");

				// A server that can't be reached, refuses or answers no row gives false above, so
				// the problem toast is shown and the screen stays open.
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean pResult) {
			// The dialog is dismissed before either toast so it never stays over the result.
			progressDialog.dismiss();
			if (pResult) {
				Toast.makeText(OnoSendComplete.this,
						getString(R.string.success), Toast.LENGTH_SHORT).show();
				fin();
			} else {
				Toast.makeText(OnoSendComplete.this,
						getString(R.string.problem), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Same conversion as in OnoSend, e.g. "[s]x[/s]" becomes "<s>x</s>". pText must not be null.
	 */
	private String repla(String pText) {

		return pText.replaceAll("\\[red\\]", "<red>")
				.replaceAll("\\[/red\\]", "</red>")
				.replaceAll("\\[s\\]", "<s>")
				.replaceAll("\\[/s\\]", "</s>");
	}
}
