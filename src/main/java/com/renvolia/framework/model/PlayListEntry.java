package com.renvolia.framework.model;

/**
 * One entry of a playlist: the stream's URL and its length in seconds (-1 when unknown).
 */
public class PlayListEntry {
	/**
	 * The URL as the playlist gives it, untrimmed. GetStreamingUrl trims it.
	 */
	public String file;
	public int length;
}
