/*
 * Collects one line of text to add to an existing entry, or an error report about that entry, and
 * posts it to the server. The entry's fields arrive as intent extras and are kept in the m-fields.
 * The "Type" extra picks which field grows: 1 the translation, 2 the use, 3 the example (with an
 * optional second box for its hiragana), and -1 sends the text as an error report with no preview.
 * For the other types, the text is first shown in OnoPreview, and the post runs only when the
 * preview returns result 1. After a successful post, fin hands the fields back to the caller and
 * closes the screen.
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

public class OnoSend extends Activity {

	/**
	 * onCreate always replaces this value with the "Type" extra, which falls back to 0 when
	 * absent.
	 */
	private int mType = 1;
	private String mIdono = "";
	private String mTrad = "";
	private String mKey = "";
	private String mExample = "";
	private String mExamplehiragana = "";
	private String mUse = "";
	private String mLang = "";
	/**
	 * Set to -1 when no "position" extra is given; it is passed unchanged to the preview and back
	 * in the result.
	 */
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ono_send);

		mType = this.getIntent().getIntExtra("Type", 0);
		mIdono = this.getIntent().getStringExtra("idono");
		mTrad = this.getIntent().getStringExtra("trad");
		mKey = this.getIntent().getStringExtra("key");
		mExample = this.getIntent().getStringExtra("example");
		mExamplehiragana = this.getIntent().getStringExtra("examplehiragana");
		mUse = this.getIntent().getStringExtra("use");
		mLang = this.getIntent().getStringExtra("lang");
		mPosition = this.getIntent().getIntExtra("position", -1);

		// Only type 3 shows the second box, and only type 3 reads it later.
		if (mType == 3) {
			this.findViewById(R.id.editText2).setVisibility(View.VISIBLE);
		}

		TextView vTextView = (TextView) this.findViewById(R.id.key);
		vTextView.setText(mKey);

		TextView htmlTextView = (TextView) this.findViewById(R.id.tag);
		Button vSendButton = (Button) this.findViewById(R.id.send);

		// In error mode the tag text and the send button are relabelled, and the button gets a
		// different background.
		if (mType == -1) {
			htmlTextView.setText(this.getString(R.string.errortag));
			vSendButton.setText(this.getString(R.string.send));
			vSendButton
					.setBackgroundResource(R.drawable.btn_custom_green_transparent2);
		} else {
			htmlTextView.setText(Html.fromHtml(this.getString(R.string.tag)));
		}
		vSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Error reports go straight to PostTask, without the preview, with an empty second
				// text.
				if (mType == -1) {
					String vText = ((EditText) findViewById(R.id.editText1))
							.getText().toString();

					new PostTask(vText, "").execute();
				} else {
					String vText = ((EditText) findViewById(R.id.editText1))
							.getText().toString();
					if (vText.length() == 0) {
						Toast.makeText(OnoSend.this, R.string.fill,
								Toast.LENGTH_LONG).show();
					} else {
						// The markup is converted before the preview so the preview shows the
						// angle-bracket tags.
						vText = repla(vText);
						Intent intent = new Intent(OnoSend.this,
								OnoPreview.class);

						// The preview receives the field with the new line appended, e.g. trad
						// "cat" plus input "dog" gives "cat\r\ndog". The m-fields stay unchanged
						// until the post succeeds.
						if (mType == 1) {
							vText = mTrad + "\r\n" + vText;
							intent.putExtra("trad", vText);
						} else {
							intent.putExtra("trad", mTrad);
						}
						intent.putExtra("key", mKey);

						if (mType == 3) {
							String vText2 = ((EditText) findViewById(R.id.editText2))
									.getText().toString();
							vText2 = repla(vText2);

							// For mode 3 the new line goes into the example; with no hiragana
							// given, the new line itself is appended to the hiragana field too,
							// as the post does.
							if (!"".equals(vText2)) {
								vText2 = mExamplehiragana + "\r\n" + vText2;
							} else {
								vText2 = mExamplehiragana + "\r\n" + vText;
							}
							vText = mExample + "\r\n" + vText;
							intent.putExtra("example", vText);
							intent.putExtra("examplehiragana", vText2);
						} else {
							intent.putExtra("example", mExample);
							intent.putExtra("examplehiragana", mExamplehiragana);
						}

						if (mType == 2) {
							vText = mUse + "\r\n" + vText;
							intent.putExtra("use", vText);
						} else {
							intent.putExtra("use", mUse);
						}
						intent.putExtra("lang", mLang);
						intent.putExtra("position", mPosition);

						// Request code 0 is the one onActivityResult reacts to.
						startActivityForResult(intent, 0);
					}

				}
			}
		});
	}

	/**
	 * Reuses the starting intent, so its other extras go back as well. Result 1 carries the fields
	 * as doInBackground left them. Result 2 marks a finished error report.
	 */
	private void fin() {
		Intent intent = this.getIntent();
		if (mType != -1) {
			intent.putExtra("idono", mIdono);
			intent.putExtra("trad", mTrad);
			intent.putExtra("key", mKey);
			intent.putExtra("example", mExample);
			intent.putExtra("examplehiragana", mExamplehiragana);
			intent.putExtra("use", mUse);
			intent.putExtra("position", mPosition);
			this.setResult(1, intent);
		} else {
			this.setResult(2, intent);
		}
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The boxes are read again as raw text here, and the PostTask constructor converts it. Any
		// result other than 1 leaves the screen open so the text can be edited.
		switch (requestCode) {
		case 0:
			if (resultCode == 1) {
				if (mType == 3) {
					new PostTask(((EditText) findViewById(R.id.editText1))
							.getText().toString(),
							((EditText) findViewById(R.id.editText2)).getText()
									.toString()).execute();
				} else {
					new PostTask(((EditText) findViewById(R.id.editText1))
							.getText().toString(), "").execute();
				}

			}
			break;
		}
	}

	/**
	 * The progress dialog is shown on the UI thread and the request runs on a background thread.
	 * onPostExecute then shows a toast and closes the screen through fin on success.
	 */
	private class PostTask extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog progressDialog;
		private String mText;
		private String mText2;

		/**
		 * Both texts go through repla, so neither may be null; callers pass "" when there is no
		 * second box.
		 */
		public PostTask(String pText, String pText2) {
			mText = repla(pText);
			mText2 = repla(pText2);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(OnoSend.this);
			progressDialog.setMessage(getString(R.string.connection));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			synchronized (this) {
				HashMap<String, String> vMapParam = new HashMap<String, String>();
				Boolean vResult = true;
				if (mType == -1) {
					vMapParam.put("idono", mIdono);
					vMapParam.put("error", mText);

					// An error report sends only the entry id and the text, under request 5;
					// additions use request 3.
					vResult = Connect.Request(OnoSend.this, 5, vMapParam);
				} else {
					// The appending is done here, not in onClick, so the fields keep their old
					// values if the user backs out of the preview; they get them back if the post
					// fails, so that a retry appends the text once.
					String vTrad = mTrad, vUse = mUse, vExample = mExample, vExamplehiragana = mExamplehiragana;
					// This mirrors the preview building in onClick, so the posted values match
					// what the preview showed.
					if (mType == 1) {
						mTrad = mTrad + "\r\n" + mText;
					} else if (mType == 2) {
						mUse = mUse + "\r\n" + mText;
					} else if (mType == 3) {
						mExample = mExample + "\r\n" + mText;

						if (!"".equals(mText2)) {
							mExamplehiragana = mExamplehiragana + "\r\n"
									+ mText2;
						} else {
							mExamplehiragana = mExamplehiragana + "\r\n"
									+ mText;
						}

					}
					// The type is sent as a decimal string, e.g. "3".
					vMapParam.put("type", "" + mType);
					vMapParam.put("idono", mIdono);
					vMapParam.put("trad", mTrad);
					vMapParam.put("key", mKey);
					vMapParam.put("example", mExample);
					vMapParam.put("examplehiragana", mExamplehiragana);
					vMapParam.put("use", mUse);
					vMapParam.put("lang", mLang);

					vResult = Connect.Request(OnoSend.this, 3, vMapParam);
					if (!vResult) {
						mTrad = vTrad;
						mUse = vUse;
						mExample = vExample;
						mExamplehiragana = vExamplehiragana;
					}
				}

				return vResult;
			}
		}

		@Override
		protected void onPostExecute(Boolean pResult) {
			// On failure nothing else happens, so the user can press send again.
			progressDialog.dismiss();
			if (pResult) {
				Toast.makeText(OnoSend.this, getString(R.string.success),
						Toast.LENGTH_SHORT).show();
				fin();
			} else {
				Toast.makeText(OnoSend.this, getString(R.string.problem),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Turns the bracket markup into angle tags, e.g. "[red]a[/red]" becomes "<red>a</red>". The
	 * brackets are escaped because replaceAll takes a regular expression. pText must not be null.
	 */
	private String repla(String pText) {

		return pText.replaceAll("\\[red\\]", "<red>")
				.replaceAll("\\[/red\\]", "</red>")
				.replaceAll("\\[s\\]", "<s>")
				.replaceAll("\\[/s\\]", "</s>");
	}
}
