/*
 * Keeps one PlayList per station, in the order parse was called, so a station index is the
 * position of its parse call.
 */
package com.renvolia.framework.model;

import java.util.ArrayList;

public class PlayLists {

	private ArrayList<PlayList> lists = null;

	// /////////////////////////////////////////////////////////////////////////
	// / Constructors
	// /////////////////////////////////////////////////////////////////////////

	public PlayLists() {
		lists = new ArrayList<PlayList>();
	}

	// /////////////////////////////////////////////////////////////////////////
	// / Public Methods
	// /////////////////////////////////////////////////////////////////////////

	public boolean parse(String playlistURL) {
		PlayList newList = new PlayList();
		boolean retVal = newList.parse(playlistURL);
		// The list is stored even when parsing fails, keeping station indices aligned with the
		// calls.
		lists.add(newList);
		return retVal;
	}

	public PlayListEntry getAdvert (int stationIdx) {
		PlayList list = null;
		// An out-of-range index is caught here and turns into a null result, not an exception.
		try {
			list = lists.get(stationIdx);
		} catch (IndexOutOfBoundsException e) {
		}
		if (list != null) {
			return list.getAdvert();
		}
		return null;
	}

	public PlayListEntry getStream (int stationIdx) {
		PlayList list = null;
		try {
			list = lists.get(stationIdx);
		} catch (IndexOutOfBoundsException e) {
		}
		if (list != null) {
			return list.getStream();
		}
		return null;
	}
	
	/**
	 * After clearing, the next parse call becomes station 0 again.
	 */
	public void clean () {
		lists.clear();
	}
	
}
