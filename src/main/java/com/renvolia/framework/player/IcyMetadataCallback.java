package com.renvolia.framework.player;

// interface to update the metadata fields
/**
 * Implement this interface in your player view
 */
public interface IcyMetadataCallback {

	/**
	 * Player metadata.
	 *
	 * @param songTitle
	 *            the song title
	 */
	public void playerMetadata(String songTitle);
}
