package com.renvolia.framework.model;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class can be used with a web service to get JSON data
 * 
 * @see Feed
 * @deprecated
 */
@Deprecated
public class JSONFeed extends Feed
{
	protected void setContentType(HttpRequest request)
	{
		// Also set on GET requests, because loadFeed calls this for both methods.
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
	}

	/**
	 * Called after the URL has loaded from this feed, this function will try
	 * and parse the data from JSON to the format of either a JSONObject or a
	 * JSONArray and calls {@link #parseData(JSONObject)} or
	 * {@link #parseData(JSONArray)} respectively
	 */
	public void parseData(InputStream instream)
	{
		String responseText = getTextFromStream(instream);
		try
		{
			instream.close();
		}
		catch (IOException e)
		{
		}
		if (responseText != null)
		{
			try
			{
				// An object is tried first. An array is tried only if that fails, so an empty body
				// notifies observers twice.
				JSONObject jsonObject = new JSONObject(responseText);
				parseData(jsonObject);
			}
			catch (JSONException e1)
			{
				try
				{
					JSONArray jsonArray = new JSONArray(responseText);
					parseData(jsonArray);
				}
				catch (JSONException e2)
				{
					// Observable only notifies after setChanged, so it is called before each
					// notification. Observers get the array error first, then the object error.
					setChanged();
					notifyObservers(e2);
					setChanged();
					notifyObservers(e1);
				}
			}
		}
	}

	/**
	 * 
	 * Called after an attempt to parse in {@link #parseData(InputStream)}
	 * Override this function to get the parsed JSON data
	 */
	public void parseData(JSONObject jsonObject)
	{
	}

	/**
	 * Called after an attempt to parse in {@link #parseData(InputStream)}
	 * Override this function to get the parsed JSON data
	 */
	public void parseData(JSONArray jsonArray)
	{
	}
}
