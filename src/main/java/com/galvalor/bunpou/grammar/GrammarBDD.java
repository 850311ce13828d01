package com.galvalor.bunpou.grammar;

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

/**
 * Wraps the grammar database and the server sync; one instance holds a single open database handle
 * in bdd, which is replaced by each open call.
 */
public class GrammarBDD {
	
	private static final int VERSION_BDD = GrammarSQLite.VERSION_BDD; 
	private static final String NOM_BDD = GrammarSQLite.NOM_BDD;

	private Context mContext;
	private String mLang;
	private SQLiteDatabase bdd;  
	private GrammarSQLite bunpouSQLite;
	 

	public GrammarBDD(Context pContext, String pLang){
		mContext = pContext;
		mLang = pLang;
	    bunpouSQLite = new GrammarSQLite(pContext, NOM_BDD, null, VERSION_BDD);
	}
	
	/**
	 * Open in reading
	 */
	public void open(GrammarList.OnTaskCompleted listener){
		
		// Open in reading
	    bdd = bunpouSQLite.getReadableDatabase();
	    
	    // This flag is set only when a forced update fails, so a failed first sync is retried on
	    // the next open.
	    boolean vError = mContext.getSharedPreferences(NOM_BDD, Context.MODE_PRIVATE).getBoolean("error", false); // If there was an error in the previous update
	    
	    // if the version has changed
	    if (bunpouSQLite.mForceUpdate || vError){

	    	// The readable handle is closed before the sync. The sync runs from a GrammarBDD of its
	    	// own, so that it writes through its own handle on a background thread, which this
	    	// one's close() leaves alone.
	    	bdd.close();
	    	
	    	// make an update
		    new GrammarBDD(mContext, mLang).updatebdd(mContext, true, listener);
		    
		    // The update is asynchronous, so this flag is cleared and the database reopened before
		    // the sync has finished; a failure is caught by the error flag instead.
		    bunpouSQLite.mForceUpdate = false;
	    	
	    	// Open in reading
		    bdd = bunpouSQLite.getReadableDatabase();		
		    
	    }
	    
	}
	
	/**
	 * Open in writing
	 */
	public void openForUpdate(){
		
		// Open in writing
	    bdd = bunpouSQLite.getWritableDatabase();
	    
	}
	
	/**
	 * Close
	 */
	public void close(){
		bdd.close();
	}

	/**
	 * Get the BDD
	 * @return the database
	 */
	public SQLiteDatabase getBDD(){
		return bdd;
	}
	
	/**
	 * This method gets the grammar entries modified since the last update, then updates the database.
	 * @param pContext : The context used to show the dialog.
	 * @param pForce: If true this parameter force the update 
	 * @param listener : Called with the results once the update is done
	 */
	public void updatebdd(Context pContext, boolean pForce, GrammarList.OnTaskCompleted listener){
		
    	SharedPreferences vSharePreference = pContext.getSharedPreferences(NOM_BDD, Context.MODE_PRIVATE);
		// This fallback date is early enough that a forced update asks the server for every entry.
		String vOldDate = "2000-01-01 00:00:00";
    	    	
    	if (!pForce){
    		vOldDate =  vSharePreference.getString("update", "2000-01-01 00:00:00");
    	}
    	
    	Log.d("TEST", "date:"+vOldDate);
    	    	
    	// The task runs asynchronously; results only reach the listener in onPostExecute and only
    	// on success.
    	PostTask vPostTask = new PostTask(vOldDate, listener ,pForce);
       	vPostTask.execute();
    	    	
    }
	
	
	/**
	 * This method updates a grammar entry in the database.
	 * @param pId
	 * @param pKey
	 * @param pConstruction
	 * @param pUse
	 * @param pExample
	 * @param pExamplehiragana
	 * @param pLang
	 * @param pDelete
	 */
	public void update(String pId, String pKey, String pConstruction , String pUse, String pExample, String pExamplehiragana, String pLang, String pDelete){
		

		ContentValues values = new ContentValues();
	    values.put(GrammarSQLite.COL_IDGRAMMAR, pId);
	    values.put(GrammarSQLite.COL_KEY, pKey);
	    values.put(GrammarSQLite.COL_CONSTRUCTION, pConstruction);
	    values.put(GrammarSQLite.COL_USE, pUse);
	    values.put(GrammarSQLite.COL_EXAMPLE, pExample);
	    values.put(GrammarSQLite.COL_EXAMPLE_HIRAGANA, pExamplehiragana);
	    values.put(GrammarSQLite.COL_LANG, pLang);
	    values.put(GrammarSQLite.COL_DELETE, pDelete);
	    
	    // replace deletes any row with the same id and then inserts, so an entry sent again by the
	    // server overwrites the local copy instead of duplicating it.
	    bdd.replace(GrammarSQLite.TABLE_GRAMMAR, null, values);
		
	}
	
	
	/**
	 * Return the list of grammar items of the given language that aren't deleted
	 * @return List
	 */	
    public List<GrammarItem> getListItem(String pLang){
		
		Log.d("TEST", "SQL lang : "+ pLang);
    	
    	 // Deleted rows are kept with the delete flag set to '0' or other values, and only rows
    	 // with '0' in the requested language are returned.
    	 Cursor c = bdd.query(GrammarSQLite.TABLE_GRAMMAR,
    			 new String[] { GrammarSQLite.COL_IDGRAMMAR,GrammarSQLite.COL_KEY ,GrammarSQLite.COL_CONSTRUCTION, GrammarSQLite.COL_USE, GrammarSQLite.COL_EXAMPLE, GrammarSQLite.COL_EXAMPLE_HIRAGANA},
    			 GrammarSQLite.COL_LANG + " = ? AND " + GrammarSQLite.COL_DELETE + " = '0'",
    			 new String[] { pLang }, null, null, null);
    	
    	List<GrammarItem> vListGrammarItem = new ArrayList<GrammarItem>();
    
    	Log.d("TEST", "SQL result count : "+ c.getCount());
    	
    	if (c.getCount() != 0){
        
	    	if (c.moveToFirst()){
	    		do{
	    			vListGrammarItem.add(cursorToGrammarItem(c));
	    		}while (c.moveToNext());
	    	}
	    
    	}
    	
    	c.close();
    	    	
    	return vListGrammarItem;
       	
    }
    
    /**
     * Column indexes follow the projection order in getListItem; reordering either breaks the
     * mapping.
     */
    private GrammarItem cursorToGrammarItem(Cursor c){
    	GrammarItem vGrammarItem = new GrammarItem();
    	vGrammarItem.setIdgrammar(c.getString(0));
    	vGrammarItem.setKey(c.getString(1));
    	vGrammarItem.setConstruction(c.getString(2));
    	vGrammarItem.setUse(c.getString(3));
    	vGrammarItem.setExample(c.getString(4));
    	vGrammarItem.setExampleHiragana(c.getString(5));
    	return vGrammarItem;
    }
    
    /**
     * This class will make the update 
     *
     */
	private class PostTask extends AsyncTask<Void, Integer, Boolean>{
       
        /**
         * Replaced by a determinate dialog when progress -1 is published, once the item count is
         * known.
         */
        private ProgressDialog mProgressDialog;
        private String mDate = "2000-01-01 00:00:00";
        private int mUpdate = 0;
        private int mMax = 0;
        private List<GrammarItem> mListResult = new ArrayList<GrammarItem>();
        private GrammarList.OnTaskCompleted mListener;
        private boolean mForce;
        // Taken before the request, so that a row changed while the sync runs comes with the next one.
        private String mNewDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                
        public PostTask(String pDate, GrammarList.OnTaskCompleted listener, boolean pForce){
            mDate = pDate;
            mListener = listener;
            mForce = pForce;
        }
        
        @Override
        protected void onPreExecute() {
        	
            // Le ProgressDialog est cree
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
            // Every row is written inside one transaction, so an exception before
            // setTransactionSuccessful leaves the table unchanged.
            synchronized (this){
                
                // table of post parameters
                HashMap<String, String> vMapParam = new HashMap<String, String>();
                vMapParam.put("date", mDate);
                        
                List<HashMap<String, String>> vListDonnees;
                try {
                    // Request 1: all grammar entries modified since the date
                    vListDonnees = Connect.RequestForList(mContext, 1, vMapParam);
            
	                // if server contact
	                if (vListDonnees != null){
	                	                	                	
	                	// mMax must be set before publishing -1, because the new dialog reads it
	                	// as its maximum.
	                	this.mMax  = vListDonnees.size();
	                	publishProgress(-1);
	                	
	                	// Opens this GrammarBDD's handle for writing; close() at the end
	                	// releases it.
	                	openForUpdate();
	                	
	                	bdd.beginTransaction();
	    		    	
	                	this.mUpdate = 0;
	                	            
	                    for (HashMap<String, String> vData : vListDonnees) {

	                    		String vId = vData.get("idgrammar");
		                    	String vKey = vData.get(GrammarSQLite.COL_KEY);
		                    	String vConstruction = vData.get(GrammarSQLite.COL_CONSTRUCTION);
		                    	String vUse = vData.get(GrammarSQLite.COL_USE);
		                    	String vExample = vData.get(GrammarSQLite.COL_EXAMPLE);
		                    	String vExamplehiragana = vData.get(GrammarSQLite.COL_EXAMPLE_HIRAGANA);
		                    	String vLang = vData.get(GrammarSQLite.COL_LANG);
		                    	String vDelete = vData.get(GrammarSQLite.COL_DELETE);

		                    	// Update the table with information setting
		                    	GrammarBDD.this.update(vId, vKey, vConstruction, vUse, vExample, vExamplehiragana, vLang, vDelete);


		                    	// If the item hasn't been deleted
		                    	if ("0".equals(vDelete)){

		                    		// If the language is same as set
		                    		if (mLang.equals(vLang)){
		                    			
				                    	// Creation of the grammar item
				                    	GrammarItem vGrammarItem = new GrammarItem();
				                    	vGrammarItem.setIdgrammar(vId);
				                    	vGrammarItem.setKey(vKey);
				                    	vGrammarItem.setConstruction(vConstruction);
				                    	vGrammarItem.setUse(vUse);
				                    	vGrammarItem.setExample(vExample);
				                    	vGrammarItem.setExampleHiragana(vExamplehiragana);
				                    	
				                    	// Add in the list of results
				                    	mListResult.add(vGrammarItem);
		                    			
		                    		}

		                    	}
		                    		   
			                    // mUpdate counts every received row, including deleted rows and
			                    // other languages, so the toast count can exceed the items given
			                    // to the listener.
			                    this.mUpdate++;
			                    publishProgress(this.mUpdate);
	                       
	                    }
	                
	                    bdd.setTransactionSuccessful();
	                    bdd.endTransaction();
	                    close();
	                    
	                    vReturn = true;
	                    	
	                }
                } catch (Exception pE) {
                	// Any failure, including a null field from the server, makes the task report
                	// false; the transaction is then never ended here.
                	Log.d("TEST", pE.toString());
                }
                
            }
            return vReturn;

        }  
        
        
        @Override
        public void onProgressUpdate(Integer... values) {
        	
        	// -1 is a marker, not a progress value: it swaps the spinner for a bar sized to mMax.
        	if (-1 == values[0]){
        		
        		mProgressDialog.dismiss();
        		
	        	// Creation of the ProgressDialog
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
        	
            if (result){
                // Singular and plural messages use separate strings; zero means nothing changed.
                if (mUpdate == 1){
                    Toast.makeText(mContext,mUpdate + " " + mContext.getString(R.string.entrym2),Toast.LENGTH_SHORT).show();
                }
                
                else if (mUpdate > 1){
                    Toast.makeText(mContext,mUpdate + " " + mContext.getString(R.string.entrym1),Toast.LENGTH_SHORT).show();
                }
                
                else {
                    Toast.makeText(mContext,mContext.getString(R.string.uptodate),Toast.LENGTH_SHORT).show();
                }
                
                SharedPreferences.Editor vEditor;
                SharedPreferences vSharePreference = mContext.getSharedPreferences(NOM_BDD, Context.MODE_PRIVATE);
                
                // Update the value of the upgrade date, to the time the task was made
                Log.d("TEST", "new date:"+mNewDate);
                vEditor = vSharePreference.edit();
                vEditor.putString("update", mNewDate);
                vEditor.commit();
                
                // Remove information of an error
                vSharePreference.edit().remove("error").commit();
                
    	        // Call the callback to provide the data
    			mListener.onTaskCompleted(mUpdate, mListResult);

            }else{
            	Toast.makeText(mContext,mContext.getString(R.string.problem),Toast.LENGTH_LONG).show();
            	
            	// If it was the update of opening
            	if (mForce){
                    // Holds an error information
                    SharedPreferences.Editor vEditor;
                    SharedPreferences vSharePreference = mContext.getSharedPreferences(NOM_BDD, Context.MODE_PRIVATE);
                    vEditor = vSharePreference.edit();
                    vEditor.putBoolean("error", true);
                    vEditor.commit();
            	}

            }
            super.onPostExecute(result);
        }
    }
	
}
