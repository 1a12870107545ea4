/*
 * Specializes the feed for JSON: it requests application/json, reads the whole body as text and
 * passes it to the JSONObject overload, or to the JSONArray overload if it doesn't parse as an
 * object.
 */
package com.renvolia.framework.model.okhttp3;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFeed<CacheResult> extends Feed<CacheResult> {

	private final static String TAG = "JSONFeed";

	@Override
    protected void setContentType() {
        addHeader("Accept", "application/json");
        addHeader("Content-type", "application/json");
	}


	/**
	 * Some JSON feeds start with { some start with [
	 */
	@Override
	public void parseData(InputStream instream) {
		String response = getTextFromStream(instream);
		
		try {
			instream.close();
		} catch (IOException e) {

		}

		if (response!=null) {

			try {
				JSONObject data = new JSONObject(response);
				parseData(data);
			} catch (JSONException  ex) {
				try {
					JSONArray data = new JSONArray(response);
					parseData(data);
				} catch (JSONException ex2) {
					setChanged();
					notifyObservers(ex2);
					setChanged();
					notifyObservers(ex);
				}
			}
		}
		
	}
	
	public void parseData(JSONObject data) {}
	
	public void parseData(JSONArray data) {}
	
}
