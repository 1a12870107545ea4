package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * One item of the playout (now playing) feed: a song or other item with its artist, album, image and
 * buy link, from the attributes of its XML element.
 */
public class PlayoutItem extends PlayoutFeedItem {

	public String type;
	public String artist;
	public String album;
	public String imageUrl;
	public String buyUrl1;

	public PlayoutItem() {
		super(0);
	}

	public PlayoutItem(int id) {
		super(id);
	}

	@Override
	public void populate(Element playoutItemElement) {
		// The base populate runs first, so the name attribute read next is the value that stays.
		super.populate(playoutItemElement);
		// DOM getAttribute gives an empty string, not null, for a missing attribute, so these
		// fields are never null after populate.
		name = playoutItemElement.getAttribute("name");
		type = playoutItemElement.getAttribute("type");
		artist = playoutItemElement.getAttribute("artist");
		album = playoutItemElement.getAttribute("album");
		imageUrl = playoutItemElement.getAttribute("imageUrl");
		buyUrl1 = playoutItemElement.getAttribute("buyUrl1");
	}
}
