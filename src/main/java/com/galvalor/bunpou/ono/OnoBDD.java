package com.galvalor.bunpou.ono;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galvalor.bunpou.R;
import com.galvalor.bunpou.common.Connect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

//clase d'acces a la base de dada
public class OnoBDD {
	
	//classe de gestion de la base de dada
	private OnoSQLite bunpouSQLite;
	//actual base de dada
    private SQLiteDatabase bdd; 
    //codi al idioma
    private String mLang;

    //contexte d'anvaida
	private Context mContext;
	
	public OnoBDD(Context pContext, String pLang){
		this.mContext = pContext;
		this.mLang = pLang;
		bunpouSQLite = new OnoSQLite(pContext, OnoSQLite.NOM_BDD, null, OnoSQLite.VERSION_BDD); 
}

	//permet d'obrir la base de dada en lectura i definir el listener qui s'acionara quand les dades seron completes
	public void open(OnoList.OnTaskCompleted pList){
	    //obrir base de dades en lectura
	    bdd = bunpouSQLite.getReadableDatabase();	    
		SharedPreferences pref = mContext.getSharedPreferences(OnoSQLite.NOM_BDD, Context.MODE_PRIVATE);
		boolean vError = pref.getBoolean("error", false);		
	    // A freshly created or upgraded database, or a failed earlier forced sync, makes the next
	    // open pull everything again from the oldest date.
	    if(bunpouSQLite.mForceUpdate || vError){
	    	// The read handle is closed before the update starts; the update task runs from an
	    	// OnoBDD of its own, so that it opens its own writable handle.
	    	bdd.close();
	    	new OnoBDD(mContext, mLang).updatebdd(mContext, true, pList);
	    	// The flag is cleared as soon as the task is started, not when it finishes, so a
	    	// failed sync is only retried through the stored error flag.
	    	bunpouSQLite.mForceUpdate = false;
	    	bdd = bunpouSQLite.getReadableDatabase();
	    } 
	}
	
	//permet d'obrir la base de dada en escriptura
	public void openForUpdate(){
	    //obrir base de dades en lectura i escritura
	    bdd = bunpouSQLite.getWritableDatabase();
	}

	//per tancar la database
	public void close(){
	    bdd.close();
	}

	//renvoyer une instance de la database
	public SQLiteDatabase getBDD(){
	    return bdd;
	}
	
	public void updatebdd(Context pContext,boolean pForce, final OnoList.OnTaskCompleted pListener){

		SharedPreferences pref = pContext.getSharedPreferences(OnoSQLite.NOM_BDD, Context.MODE_PRIVATE);
		// Default start date for a full download; a forced update always uses it and ignores the
		// stored last update time.
		String vDate = "2000-01-01 00:00:00";
		if(!pForce){
			vDate = pref.getString("update", vDate);	
		}		
		Log.d("TEST","date:"+vDate);				
		PostTask vPostTask = new PostTask(vDate, pListener, pForce);
		vPostTask.execute();

	}
	
	//permet d'inserir o remplacer un lemma en la base de dada si l'id ja existeix es tenpla no nesesari fer una comprovacio especiale.
	public void update(String pId, String pKey, String pTrad, String pUse, String pExample, String pExamplehiragana, String pLang, String pDelete){
		//cree un "content value"
		ContentValues values = new ContentValues();
		//ingrese les dades
		values.put(OnoSQLite.COL_IDONO, pId);
		values.put(OnoSQLite.COL_KEY, pKey);
		values.put(OnoSQLite.COL_TRAD, pTrad);
		values.put(OnoSQLite.COL_USE, pUse);
		values.put(OnoSQLite.COL_EXAMPLE, pExample);
		values.put(OnoSQLite.COL_EXAMPLE_HIRAGANA, pExamplehiragana);
		values.put(OnoSQLite.COL_LANG, pLang);
		values.put(OnoSQLite.COL_DELETE, pDelete);

		// Replace keys on the id primary key, so a row arriving again from the server overwrites
		// the old one instead of failing.
		bdd.replace(OnoSQLite.TABLE_ONO, null, values);
	}
	
	//recuperer une liste item depuis la base de dada
	public List<OnoItem> getListItem(String pLang){
        Log.d("TEST","SQL lang : "+pLang);	

		// Only rows in the requested language whose delete flag is the text '0' are returned.
		Cursor c = bdd.query(OnoSQLite.TABLE_ONO, new String[] { OnoSQLite.COL_IDONO, OnoSQLite.COL_KEY,  OnoSQLite.COL_TRAD, OnoSQLite.COL_USE, OnoSQLite.COL_EXAMPLE, OnoSQLite.COL_EXAMPLE_HIRAGANA }, OnoSQLite.COL_LANG + " = ?" + " AND " + OnoSQLite.COL_DELETE + " = " + "'" + "0" + "'" , new String[] { pLang }, null, null, null);

		List<OnoItem> vListOnoItem = new ArrayList<OnoItem>();
		
        Log.d("TEST","SQL result count : "+c.getCount());	
	
		// An empty result gives an empty list, never null.
		if (c.getCount() != 0) {
			if(c.moveToFirst()){
				do {						
					vListOnoItem.add(cursorToOnoItem(c));					
				} 	
				while (c.moveToNext());
			}
		}
		c.close();		

		return vListOnoItem;
	}
	
	//fonction de transformation
	private OnoItem cursorToOnoItem(Cursor c){

		OnoItem vOnoItem = new OnoItem();
		vOnoItem.setIdono(c.getString(0));
		vOnoItem.setKey(c.getString(1));	
		vOnoItem.setTrad(c.getString(2));
		vOnoItem.setUse(c.getString(3));
		vOnoItem.setExample(c.getString(4));
		vOnoItem.setExampleHiragana(c.getString(5));
		
		return vOnoItem;
	}

	//classe intern qui s'encari de la mise a gour de la base de dada depuis le serveur
	private class PostTask extends AsyncTask<Void, Integer, Boolean>{

		private ProgressDialog mProgressDialog;
		private String mDate = "2000-01-01 00:00:00";
		private int mUpdate = 0;
		private int mMax = 0;
		private OnoList.OnTaskCompleted mListener;
		private List<OnoItem> mListResult = new ArrayList<OnoItem>();
		private boolean mForce;
		// Taken before the request, so that a row changed while the sync runs comes with the next one.
		private String mNewDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		
		/**
		 * When pForce is true, a failure sets the stored error flag so the next open forces a full
		 * update again.
		 */
		public PostTask (String pDate, OnoList.OnTaskCompleted pListener, boolean pForce){
			mDate = pDate;
			mListener = pListener;
			mForce = pForce;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.connectserver));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean vReturn = false;			
			// Locks only this task instance, so it does not serialise separate tasks that share
			// the same database handle.
			synchronized (this)	{
				HashMap<String,String> vMapParam = new HashMap<String,String>();
				vMapParam.put("date", mDate);
				try{
					//s'envoie la requete a la fonction de connection
					List<HashMap<String, String>> vListDonnees = Connect.RequestForList(mContext, 4, vMapParam);

					// A null reply counts as failure: nothing is written and the stored date is
					// left as it was.
					if(vListDonnees != null){

						mMax = vListDonnees.size();
						// -1 signals the UI thread to swap the spinner for a bar whose maximum is
						// mMax; it must be sent before any row count.
						publishProgress(-1);	

						//on ouvre la base de dada pour l'ecritura
						openForUpdate();
						//debut d'une transaccion
						bdd.beginTransaction();
						mUpdate = 0;
						//pour chaque resultat				
						for (HashMap<String, String> hashMap : vListDonnees) {
							//enregistrer la resposte en la base de dada
							String vId = hashMap.get("idono");
							String vKey = hashMap.get("colkey");
							String vTrad = hashMap.get("coltrad");
							String vUse = hashMap.get("coluse");
							String vExample = hashMap.get("colexample");
							String vExamplehiragana = hashMap.get("colexamplehiragana");
							String vLang = hashMap.get("collang");
							String vDelete = hashMap.get("coldelete");

							update(vId, vKey, vTrad, vUse, vExample, vExamplehiragana, vLang, vDelete);
							// Only live rows in this instance's language go to the listener;
							// deleted rows are still written so the local copy marks them deleted.
							if("0".equals(vDelete) && mLang.equals(vLang)){
								OnoItem vOnoItem = new OnoItem();
								vOnoItem.setIdono(vId);
								vOnoItem.setKey(vKey);
								vOnoItem.setTrad(vTrad);
								vOnoItem.setUse(vUse);									
								vOnoItem.setExample(vExample);
								vOnoItem.setExampleHiragana(vExamplehiragana);
								mListResult.add(vOnoItem);
							}
							mUpdate++;
							publishProgress(mUpdate);	
							
						}
						//validation de la transacion	
						bdd.setTransactionSuccessful();	
						//finalisation de la transacion
						bdd.endTransaction();
						close();
						vReturn = true;		
					}
				}
				catch(Exception e){
					Log.d("TEST",e.toString());
				}
			}
			return vReturn;
		}

		@Override
		public void onProgressUpdate(Integer... values){
			// Progress values are row counts from 1 upward, so -1 never collides with a real
			// count.
			if(-1 == values[0]){
				mProgressDialog.dismiss();
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(mContext.getString(R.string.upbdd2));
				mProgressDialog.setProgress(0);
				mProgressDialog.setMax(mMax);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);						
				mProgressDialog.show();
			}
			else{					
				mProgressDialog.setProgress(values[0]);
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			if(result){
				// A count of 1 uses the singular string, above 1 the plural, and 0 means already
				// up to date.
				if(mUpdate == 1){
					Toast.makeText(mContext, mUpdate+" "+mContext.getString(R.string.entrym2), Toast.LENGTH_SHORT).show();
				}
				else if(mUpdate > 1){
					Toast.makeText(mContext, mUpdate+" "+mContext.getString(R.string.entrym1), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(mContext, mContext.getString(R.string.uptodate), Toast.LENGTH_SHORT).show();
				}
				
				//si la dates s'a acsesado correctament es guardaran los valors per veure les propies actualisacions
				SharedPreferences pref = mContext.getSharedPreferences(OnoSQLite.NOM_BDD, Context.MODE_PRIVATE);
				// The stored time is the device clock when the task was made, and the next
				// non-forced request sends it as the date parameter.
				Log.d("TEST","new date:"+mNewDate);				
				pref.edit().putString("update", mNewDate).commit();
				pref.edit().remove("error").commit();
				mListener.onTaskCompleted(mUpdate, mListResult);		
			}
			else{
				Toast.makeText(mContext, mContext.getString(R.string.problem), Toast.LENGTH_LONG).show();
				if(mForce){
					SharedPreferences pref = mContext.getSharedPreferences(OnoSQLite.NOM_BDD, Context.MODE_PRIVATE);
					pref.edit().putBoolean("error", true).commit();
				}
			}
			super.onPostExecute(result);
		}	
	}
}
