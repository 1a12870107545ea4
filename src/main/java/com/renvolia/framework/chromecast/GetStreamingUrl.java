package com.renvolia.framework.chromecast;

import android.content.Context;

import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;

import java.util.LinkedList;

/**
 * Resolves a .pls or .m3u playlist URL to the stream URLs it lists, in file order; any other URL
 * resolves to itself. Fetching and parsing are PlayList's, so this blocks: call it off the main
 * thread.
 */
public class GetStreamingUrl {

	private final Context context;

	public GetStreamingUrl(Context context) {
		this.context = context;
	}

	/**
	 * Gives an empty list when the playlist cannot be fetched or parsed, or lists no stream. Each
	 * URL is trimmed.
	 */
	public LinkedList<String> getStreamingUrl(String playlistUrl) {
		LinkedList<String> urls = new LinkedList<String>();
		PlayList playList = new PlayList();
		if (playList.parse(playlistUrl)) {
			PlayListEntry entry;
			// Reading stops at the first index for which getStream gives no entry.
			for (int idx = 0; (entry = playList.getStream(idx)) != null; idx++) {
				// PlayList keeps an M3U's blank lines as entries: they name no stream
				if (entry.file != null && entry.file.trim().length() > 0) {
					urls.add(entry.file.trim());
				}
			}
		}
		return urls;
	}
}
