/*
 * Holds one programme-guide entry read from an XML element: the PlayoutFeedItem base class
 * populates first, then the name, description, image URL and presenter attributes are copied into
 * public fields.
 */
package com.renvolia.framework.model;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The structure data - basically, what the xml looks like.
 */
public class EPGItem extends PlayoutFeedItem {

	private Hashtable<String, String> data;
	public String description;
	public String imageUrl;
	public String presenter;

	
	public EPGItem(){
		// The no-argument form gives the base class an id of 0.
		super(0);
	}
	
	
	public EPGItem(int id) {
		super(id);
	}

	@Override
	public void populate(Element epgItemElement) {
		super.populate(epgItemElement);		
		// Set after super.populate, so this value wins over any name the base class sets; a
		// missing attribute gives an empty string, not null.
		name = epgItemElement.getAttribute("name");
		description = epgItemElement.getAttribute("description");
		imageUrl = epgItemElement.getAttribute("imageUrl");
		presenter = epgItemElement.getAttribute("presenter");
	}

}
