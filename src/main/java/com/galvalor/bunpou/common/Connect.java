package com.galvalor.bunpou.common;

import android.content.Context;
import android.util.Log;

import com.galvalor.bunpou.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Talks to the content server named by R.string.server: a request posts its parameters as a form
 * to the server's address followed by the request code, and the server answers its rows as a JSON
 * array of objects, or an HTTP error when it refuses the request.
 */
public class Connect {

	/**
	 * Applies to the connect and to each read separately, so a stalled request can take about
	 * twice this long before it fails.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Sends request pRequest.
	 * @return true if the server took the request
	 */
	public static boolean Request(Context pContext, int pRequest, HashMap<String, String> pParams) {
		// The body is thrown away: any 200 answer, even an empty one, counts as taken.
		return post(pContext, pRequest, pParams) != null;
	}

	/**
	 * Sends request pRequest.
	 * @return the rows the server answers, each as a map of column to value, or null when the
	 * server can't be reached or refuses the request
	 */
	public static List<HashMap<String, String>> RequestForList(Context pContext, int pRequest, HashMap<String, String> pParams) {
		String vAnswer = post(pContext, pRequest, pParams);
		if (vAnswer == null) {
			return null;
		}
		try {
			// An answer that is not a JSON array, or a row that is not an object, makes the whole
			// request answer null rather than a partial list.
			JSONArray vRows = new JSONArray(vAnswer);
			List<HashMap<String, String>> vList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < vRows.length(); i++) {
				JSONObject vRow = vRows.getJSONObject(i);
				HashMap<String, String> vMap = new HashMap<String, String>();
				for (Iterator<String> vKeys = vRow.keys(); vKeys.hasNext();) {
					String vKey = vKeys.next();
					vMap.put(vKey, vRow.getString(vKey));
				}
				vList.add(vMap);
			}
			return vList;
		} catch (JSONException pE) {
			Log.d("TEST", pE.toString());
			return null;
		}
	}

	/**
	 * Posts the parameters and answers the body of the server's answer, or null if there is none.
	 */
	private static String post(Context pContext, int pRequest, HashMap<String, String> pParams) {
		HttpURLConnection vConnection = null;
		try {
			StringBuilder vForm = new StringBuilder();
			for (Map.Entry<String, String> vParam : pParams.entrySet()) {
				// The separator goes only between pairs, e.g. "a=1&b=2".
				if (vForm.length() > 0) {
					vForm.append('&');
				}
				// Spaces are encoded as '+'. A null key or value throws NullPointerException,
				// which this method does not catch.
				vForm.append(URLEncoder.encode(vParam.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(vParam.getValue(), "UTF-8"));
			}

			// The request code is appended in decimal right after R.string.server, so that string
			// must end where the code belongs: code 3 posts to that string followed by "3".
			vConnection = (HttpURLConnection) new URL(pContext.getString(R.string.server) + pRequest).openConnection();
			vConnection.setConnectTimeout(TIMEOUT);
			vConnection.setReadTimeout(TIMEOUT);
			// Having a body makes HttpURLConnection send a POST.
			vConnection.setDoOutput(true);
			vConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream vOut = vConnection.getOutputStream();
			vOut.write(vForm.toString().getBytes("UTF-8"));
			vOut.close();

			// Any status other than 200 counts as a refusal, including other 2xx codes.
			if (vConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("TEST", "request " + pRequest + " refused: " + vConnection.getResponseCode());
				return null;
			}
			InputStream vIn = vConnection.getInputStream();
			ByteArrayOutputStream vBody = new ByteArrayOutputStream();
			byte[] vBuffer = new byte[4096];
			// The bytes are collected first and decoded once, so a multi-byte UTF-8 character
			// split across two 4096-byte reads stays whole.
			for (int vRead; (vRead = vIn.read(vBuffer)) != -1;) {
				vBody.write(vBuffer, 0, vRead);
			}
			vIn.close();
			return vBody.toString("UTF-8");
		} catch (IOException pE) {
			Log.d("TEST", pE.toString());
			return null;
		} finally {
			// This runs on the refused and failed paths too.
			if (vConnection != null) {
				vConnection.disconnect();
			}
		}
	}

}
