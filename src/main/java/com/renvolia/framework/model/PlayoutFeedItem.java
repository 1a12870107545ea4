package com.renvolia.framework.model;

import com.renvolia.framework.utils.DateFormatManager;
import com.renvolia.framework.utils.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * 
 * PlayoutFeedItem
 * 
 *         PlayoutFeedItem is responsible for storing playout data information
 *         (time, duration, name, status etc). 
 * 
 */
public class PlayoutFeedItem {
	
	/*************************************************************************
	 * 
	 * Members
	 * 
	 *************************************************************************/
	
	public long time;
	/**
	 * Derived from durationText in populate, for example 00:03:30 gives 210000.
	 */
	public int duration; // duration of item in milliseconds
	public String durationText; // duration marked in time format
	/**
	 * Compared case-insensitively against "history", "playing" and "queued" by PlayoutFeed.
	 */
	public String status;
	public String name;
    public int id;
	
	/**
	 * Kept so getAttribute can read any attribute later. It is null until populate runs, and
	 * getAttribute will fail before then.
	 */
	public Element element = null;
	
	private Hashtable<String, String> customFields = null;
	
    /*************************************************************************
     * 
     * Constructors
     * 
     *************************************************************************/
    public PlayoutFeedItem() {
        id = 0;
    }
    public PlayoutFeedItem( int pId ) {
        id = pId;
    }
	
	/**
	 * Get required data from given XML Element
	 * 
	 * @param playoutItemElement - Element object containing playout item data
	 */
	public void populate( final Element playoutItemElement ) {
		
		element = playoutItemElement;
		// A missing attribute gives an empty string, not null.
		status = element.getAttribute("status");
		
		String timeAttr = element.getAttribute( "time" );
		// A DOM element returns an empty string for a missing attribute, so this branch runs and a
		// missing time falls back to the current time.
		if ( timeAttr != null ) {
		    final GregorianCalendar gc = new GregorianCalendar();
		    // Parse with -[hh][mm] on the end
		    try {
		        gc.setTime( DateFormatManager.timeFormat.parse( timeAttr ) );
		    } catch ( ParseException e1 ) {
		        // Parse with -[0000] on the end
		        try {
		            // A trailing Z is rewritten to a numeric zone so the same format can parse it.
		            timeAttr = timeAttr.replace( "Z", "-0000" );
		            gc.setTime( DateFormatManager.timeFormat.parse( timeAttr ) );
		        } catch ( ParseException e2 ) {
		            try {
		                // The last try assumes no zone was given and appends UTC.
		                timeAttr += "-0000";
		                gc.setTime( DateFormatManager.timeFormat.parse( timeAttr ) );
		            } catch ( ParseException e3 ) {
		                // Still can't parse time
		                Log.e( "Can't parse time (" + timeAttr + ") - defaulting to current time" );
		                gc.setTime( new Date() );
		            }
		        }
		    }
		    time = gc.getTimeInMillis();
		}
		
		durationText = element.getAttribute( "duration" );
		// A missing duration is an empty string and fails to parse, which gives the one-hour
		// fallback.
		if ( durationText != null ) {
		    try {
    			final Date parsedDuration = DateFormatManager.durationFormat.parse( durationText );
    			// Only the time-of-day fields are used. For example, 00:03:30 gives (0 + 180 + 30)
    			// * 1000 = 210000 ms. A duration of 24 hours or more wraps around.
    			duration = ( parsedDuration.getHours() * 3600 + parsedDuration.getMinutes() * 60 + parsedDuration.getSeconds() ) * 1000;
		    } catch ( ParseException e ) {
		        // Can't parse duration
		        Log.e( "Can't parse duration (" + durationText + ") - defaulting to 00:00" );
		        // The log message says 00:00, but the value stored is one hour, 3600000 ms.
		        duration = 1 * 60 * 60 * 1000; // one hour
		    }
		}
	}
	
	/**
	 * Returns attribute of wrapped XML Element
	 * 
	 * @param attribute
	 * @return String value of required attribute on XML element
	 */
	public String getAttribute( final String attribute ) {
		return element.getAttribute( attribute );
	}
	
	/**
	 * Adds custom fields HashTable to item
	 * 
	 * @param customFields Hashtable containing custom fields as parsed from the data feed
	 */
	public void addCustomFields( final Hashtable<String, String> customFields ) {
	    // The table is stored as given, and a later call replaces it.
	    this.customFields = customFields;
	}
	
	/**
     * Return parsed custom fields
     * 
     * @return customFields HashTable
     */
    public Hashtable<String, String> getCustomFields() {
        return customFields;
    }
}
