/*
 * Fetches a playlist over HTTP and collects its stream locations as PlayListEntry objects in one
 * list, which the getters then read by position. parse picks the reader from the URL: .pls and
 * .m3u addresses, with or without a query string, are downloaded and read line by line, and any
 * other URL is stored as a single entry itself. Every parse call appends to the same list, so
 * entries from earlier calls stay ahead of new ones. When two or more entries exist, the first is
 * treated as the advert and the second as the stream.
 */
package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PlayList {

	private URL url;
	private HttpURLConnection con = null;

	private InputStream is = null;

	private ArrayList<PlayListEntry> entries = null;

	/**
	 * Connect timeout in milliseconds, which only parsePLS applies.
	 */
	private int connectionTimeout = 5000;

	// /////////////////////////////////////////////////////////////////////////
	// / Constructors
	// /////////////////////////////////////////////////////////////////////////

	public PlayList() {
		entries = new ArrayList<PlayListEntry>();
	}

	// /////////////////////////////////////////////////////////////////////////
	// / Public Methods
	// /////////////////////////////////////////////////////////////////////////

	public boolean parse (String playlistURL) {
		boolean retVal;
		if (playlistURL.endsWith(".pls") || playlistURL.contains(".pls?")) {
			retVal = parsePLS(playlistURL);
		} else if (playlistURL.endsWith(".m3u") || playlistURL.contains(".m3u?")) {
			retVal = parseM3U(playlistURL);
		} else {
			retVal = parseURL(playlistURL);
		}
		return retVal;
	}

	public boolean parsePLS (String urlText) {
		boolean retVal;

		try {
			url = new URL(urlText);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(connectionTimeout);
			con.connect();
			
			is = con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), 2048);
			
			String line;
			PlayListEntry currentEntry = null;
			while ((line = rd.readLine()) != null) {
				if (line.startsWith("File")) {
					if (currentEntry != null) {
						entries.add(currentEntry);
					}
					currentEntry = new PlayListEntry();
					currentEntry.file = line.substring(line.indexOf('=')+1);
					currentEntry.length = -1;
					
				} else if (line.startsWith("Title")) {

				} else if (line.startsWith("Length")) {

				} else {
					
				}
			}
			if (currentEntry != null) {
				entries.add(currentEntry);
			}
			
			rd.close();
			
			retVal = true;
		} catch (IOException e) {
			// Entries added before the failure stay in the list even though false is returned.
			Log.e("IOException: Failed to parse playlist [" + e.getMessage() + "]");
			retVal = false;
		}
		return retVal;
	}

	public boolean parseM3U (String urlText) {
		boolean retVal;
		try {
			url = new URL(urlText);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			
			is = con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), 4096);
			
			String line;
			PlayListEntry currentEntry;
			while ((line = rd.readLine()) != null) {
				// Lines starting with '#' and blank lines are skipped. Every other line becomes an
				// entry.
				if (!line.startsWith("#") && line.trim().length() > 0) {
					currentEntry = new PlayListEntry();
					currentEntry.file = line;
					currentEntry.length = -1;
					entries.add(currentEntry);
				}
			}
			
			rd.close();
				
			retVal = true;
		} catch (IOException e) {
			Log.e("IOException: Failed to parse playlist [" + e.getMessage() + "]");
			retVal = false;
		} 
		
		return retVal;
	}

	public boolean parseURL (String urlText) {
		PlayListEntry currentEntry = new PlayListEntry();
		currentEntry.file = urlText;
		currentEntry.length = -1;
		if (currentEntry != null) {
			entries.add(currentEntry);
		}
		return true;
	}

	public PlayListEntry getAdvert() {
		// With only one entry there is no advert, so null is returned and getStream hands that
		// entry out instead.
		if (entries != null && entries.size() > 1) {
			return entries.get(0);
		}
		return null;
	}
	
	/**
	 * Returns the second entry when there are two or more, the only entry when there is one, and
	 * null when the list is empty.
	 */
	public PlayListEntry getStream() {
		if (entries != null) {
			if (entries.size() > 1) {
				return entries.get(1);
			}
			if (entries.size() > 0) {
				return entries.get(0);
			}
		}
		return null;
	}

	public PlayListEntry getStream(int idx) {
		if (entries != null) {
			// Returns null when idx is at or past the end of the list.
			if (entries.size() > idx) {
				return entries.get(idx);
			}
		}
		return null;
	}
	
}
