package com.renvolia.framework.model;

import android.os.Handler;

import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * PlayoutFeed
 * 
 *         PlayoutFeed is responsible for parsing the playout feed and
 *         storing the latest playout data information.
 * 
 */
@Deprecated
public class PlayoutFeed extends Feed {

    /**
     * ***********************************************************************
     * 
     * Constants
     * 
     * *************************************************************************
     */

    private static final String PLAYOUT_ITEM_TAG = "playoutItem";
    /**
     * Tag names are compared case-insensitively for items and feed sections, but customFields and
     * customField are matched exactly.
     */
    private static final String CUSTOM_FIELDS_TAG = "customFields";
    private static final String CUSTOM_FIELD_TAG = "customField";
    private static final String EPG_ITEM_TAG = "epgItem";
    private static final String EPG_DATA_TAG = "epgData";
    private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
    private static final String PLAYOUT_DATA_TAG = "playoutData";
    /**
     * In milliseconds. addItem drops any item shorter than this, so a 9-second item is logged and
     * never stored.
     */
    private static final int MINIMUM_DURATION = 10000; // messages with durations of less than this
                                                      // will be ignored
    private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;
    /**
     * In milliseconds. This is the re-check period used when ignoreDuration is set, or when no
     * playout item is current or upcoming.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 10000;
    /**
     * addItem keeps each list at this size or below by dropping the item with the earliest time
     * after an add.
     */
    private static final int MAX_ITEMS = 100;

    /**
     * ***********************************************************************
     * 
     * Members
     * 
     * *************************************************************************
     */

    // offsets
    private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER; // time required for the feed to fill the
                                                           // audio player's buffer
    private long latestOffset = 0; // combination of streamDelay, bufferTime, server offset and feedDelay
    /**
     * The two quality delays are kept separately so setHighQuality can switch streamDelay between
     * them without the caller passing the values again.
     */
    private long lowQualityStreamDelay = 0; // time for low quality stream to become available
    private long highQualityStreamDelay = 0; // time for high quality stream to become available
    private long streamDelay = 0; // time for staged stream to become available
    private long feedDelay = 0; // time for feed to become available

    /**
     * When false, no re-check tasks are posted. Observers instead get a null notification after
     * each processing pass.
     */
    private boolean update = true; // flag to indicate whether the lists should be updated or just 
                                   // parsed on next update

    private boolean playoutDataEnabled = true; // Flag to indicate whether to populate the playout
                                               // data lists
    private boolean epgDataEnabled = true; // Flag to indicate whether to populate the EPG data lists

    /**
     * When true, an item that has started stays current past its end time, and re-checks run every
     * DEFAULT_UPDATE_INTERVAL.
     */
    private boolean ignoreDuration = false; // Flag to ignore item duration (lists are instead
                                            // re-checked every DEFAULT_UPDATE_INTERVAL)

    private PlayoutItem currentPlayoutItem; // latest song
    /**
     * The lists are sorted newest first, so the item after the current one is the previous song
     * and the item before it is the next song.
     */
    private PlayoutItem lastPlayoutItem; // previous song
    private PlayoutItem nextPlayoutItem; // next song

    private PlayoutItem defaultPlayoutItem; // default PlayoutItem object
    private EPGItem defaultEPGItem; // default EPGItem object

    private EPGItem currentEPGItem; // current EPG item
    /**
     * This holds the raw element. Only getEpgItemNextAttribute reads it, and it is never turned
     * into an EPGItem.
     */
    private Element epgItemNext; // next EPG item

    /**
     * This must be non-null before any processing or clean runs, because every scheduling path
     * dereferences it without a check.
     */
    private Handler handler = null; // Reference to handler with which to post update tasks

    private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>(); // Latest
                                                                                       // list of
                                                                                       // playout
                                                                                       // items
    private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>(); // Latest list of
                                                                                   // epg items
    private boolean ignoreRepeatTime = false;

    /**
     * Passed to the default items built in initDefaultItems.
     */
    public int id;

    /**
     * ***********************************************************************
     * 
     * Constructors & Initialiser(s)
     * 
     * *************************************************************************
     */

    /**
     * Constructor
     * 
     * @param pHandler
     *            - handler with which to periodically post check process tasks
     * @param id
     *            - id used for the default items
     */
    public PlayoutFeed( final Handler pHandler, final int id ) {

        // Every current/next lookup depends on the default items, and they are not built here.
        // Call initDefaultItems before processing.
        this.id = id;

        handler = pHandler;

    }

    /**
     * ***********************************************************************
     * 
     * Setters
     * 
     * *************************************************************************
     */

    public void setStreamDelay( long lowQuality, long highQuality ) {
        // High quality is assumed until setHighQuality(false) is called.
        lowQualityStreamDelay = lowQuality;
        highQualityStreamDelay = highQuality;
        // streamDelay feeds latestOffset only on the next updateLists, so a change here does not
        // shift timing until then.
        streamDelay = highQualityStreamDelay;
    }

    public void setFeedDelay( long delay ) {
        // Like the other delays, this takes effect on the next updateLists.
        feedDelay = delay;
    }

    public void setBufferTime( long bufferTime ) {
        // Takes effect on the next updateLists, when latestOffset is recomputed.
        this.bufferTime = bufferTime;
    }

    public void setUpdate( boolean update ) {
        // Checked on each processing pass. Setting it to false does not cancel a task that is
        // already posted.
        this.update = update;
    }

    /**
     * This changes which delay updateLists will use. It does not reprocess the lists by itself.
     */
    public void setHighQuality( boolean b ) {
        if ( b ) {
            streamDelay = highQualityStreamDelay;
        } else {
            streamDelay = lowQualityStreamDelay;
        }
    }

    /**
     * Disables the population of the Playout data feeds.
     */
    public void disablePlayoutData() {
        // Items already stored stay in the list. Later parses add nothing, and updateLists stops
        // sorting and processing playout items.
        playoutDataEnabled = false;
    }

    /**
     * Disables the population of the EPG data feeds.
     */
    public void disableEPGData() {
        // Items already stored stay in the list. Later parses add nothing, and updateLists stops
        // sorting and processing EPG items.
        epgDataEnabled = false;
    }

    /**
     * Allows item duration to be ignored (lists are instead re-checked every
     * DEFAULT_UPDATE_INTERVAL)
     * 
     * @param enabled
     *            true if the duration of an element is to be ignored
     */
    public void ignoreDurationEnabled( boolean enabled ) {
        ignoreDuration = enabled;
    }

    /**
     * ***********************************************************************
     * 
     * Getters
     * 
     * *************************************************************************
     */

    /**
     * Returns ArrayList of PlayoutFeedItems
     * 
     * @return ArrayList of PlayoutFeedItems
     */
    public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
        // This returns the live list, not a copy. Callers that iterate outside this lock can race
        // with parsing and addItem.
        return playoutItems;
    }

    /**
     * Returns Array of PlayoutItems
     * 
     * @return Array of PlayoutItems
     */
    public synchronized PlayoutItem[] getPlayoutItemsArray() {
        // The list is created at construction and never reassigned, so this branch does not run.
        if ( playoutItems == null )
            return null;
        // Entries are cast to PlayoutItem when copied, so the list must hold only PlayoutItems.
        PlayoutItem[] ar = new PlayoutItem[playoutItems.size()];
        playoutItems.toArray( ar );
        return ar;
    }

    /**
     * Returns ArrayList of previous PlayoutItems present in the playoutItems array
     * 
     * @return ArrayList of previous PlayoutItems
     */
    public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems() {
        ArrayList<PlayoutItem> items = new ArrayList<PlayoutItem>();
        for ( PlayoutFeedItem i : playoutItems ) {
            // A status missing from the XML comes back from getAttribute as an empty string, so
            // this comparison does not hit null.
            if ( i.status.equalsIgnoreCase( "history" ) )
                items.add( (PlayoutItem) i );
        }
        return items;
    }

    /**
     * Returns ArrayList of previous PlayoutItems present in the playoutItems array
     * 
     * @param getNowPlaying - include current item
     * 
     * @return ArrayList of previous PlayoutItems
     */
    public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems( boolean getNowPlaying ) {
        ArrayList<PlayoutItem> items = new ArrayList<PlayoutItem>();
        for ( PlayoutFeedItem i : playoutItems ) {
            if ( getNowPlaying ) {
                // With getNowPlaying set, the item marked "playing" is included along with the
                // history items.
                if ( i.status.equalsIgnoreCase( "history" ) || i.status.equalsIgnoreCase( "playing" ) ) {
                    items.add( (PlayoutItem) i );
                }
            } else {
                if ( i.status.equalsIgnoreCase( "history" ) ) {
                    items.add( (PlayoutItem) i );
                }
            }
        }
        return items;
    }

    /**
     * Returns ArrayList of previous PlayoutItems present in the playoutItems array based upon their
     * start + duration time
     * 
     * @return ArrayList of previous PlayoutItems
     */
    public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {
        ArrayList<PlayoutItem> items = new ArrayList<PlayoutItem>();
        // A new Calendar is created for each item, so the cut-off time moves slightly during a
        // long loop.
        for ( PlayoutFeedItem i : playoutItems ) {
            // Check whether the item's time + duration < currentTime
            final Calendar rightNow = Calendar.getInstance();
            long currentTime = rightNow.getTimeInMillis();
            // Wall-clock time is used here, not the latestOffset-adjusted time, so an item can
            // count as past before processPlayoutItems moves off it.
            if ( i.status.equalsIgnoreCase( "history" ) || i.time + i.duration < currentTime ) {
                items.add( (PlayoutItem) i );
            }
        }
        return items;
    }

    /**
     * Returns most recent history PlayoutItem
     * 
     * @return most recent history PlayoutItem
     */
    public synchronized PlayoutItem getPlayoutLastItem() {
        return lastPlayoutItem;
    }

    /**
     * Returns next playing PlayoutItem
     * 
     * @return next playing PlayoutItem
     */
    public synchronized PlayoutItem getPlayoutNextItem() {
        return nextPlayoutItem;
    }

    /**
     * Returns ArrayList of future PlayoutItems present in the playoutItems array
     * 
     * @return ArrayList of future PlayoutItems
     */
    public synchronized ArrayList<PlayoutItem> getPlayoutFutureItems() {
        ArrayList<PlayoutItem> items = new ArrayList<PlayoutItem>();
        for ( PlayoutFeedItem i : playoutItems ) {
            // Only "queued" items count. Nothing here looks at time, so an item past its time
            // still appears until the feed changes its status.
            if ( i.status.equalsIgnoreCase( "queued" ) )
                items.add( (PlayoutItem) i );
        }
        return items;
    }

    /**
     * Returns Array of previous PlayoutItems present in the playoutItems array
     * 
     * @return Array of previous PlayoutItems
     */
    public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {
        ArrayList<PlayoutItem> items = getPlayoutHistoryItems();
        // The helper always returns a list, so this branch is never taken.
        if ( items == null )
            return null;
        PlayoutItem[] ar = new PlayoutItem[items.size()];
        items.toArray( ar );
        return ar;
    }

    /**
     * Returns Array of previous PlayoutItems present in the playoutItems array based upon their
     * start + duration time
     * 
     * @return Array of previous PlayoutItems in time order
     */
    public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {
        ArrayList<PlayoutItem> items = getPlayoutHistoryItemsByTime();
        if ( items == null )
            return null;
        PlayoutItem[] ar = new PlayoutItem[items.size()];
        items.toArray( ar );
        return ar;
    }

    /**
     * Returns Array of future PlayoutItems present in the playoutItems array
     * 
     * @return Array of upcoming PlayoutItems
     */
    public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {
        ArrayList<PlayoutItem> items = getPlayoutFutureItems();
        if ( items == null )
            return null;
        PlayoutItem[] ar = new PlayoutItem[items.size()];
        items.toArray( ar );
        return ar;
    }

    /**
     * Returns whether previous PlayoutItems have been fetched
     * 
     * @return whether previous PlayoutItems have been fetched
     */
    public synchronized boolean hasPlayoutHistoryItems() {
        // This builds a filtered list just to test whether it is empty.
        return !getPlayoutHistoryItems().isEmpty();
    }

    /**
     * Returns whether future PlayoutItems have been fetched
     * 
     * @return whether future PlayoutItems have been fetched
     */
    public synchronized boolean hasPlayoutFutureItems() {
        return !getPlayoutFutureItems().isEmpty();
    }

    /**
     * ***********************************************************************
     * 
     * Parsers
     * 
     * *************************************************************************
     */

    /**
     * Populate playout items from feed
     */
    private synchronized void parsePlayoutItems( final NodeList childNodes ) {
        Node n;
        for ( int x = 0; x < childNodes.getLength(); x++ ) {
            n = childNodes.item( x );
            // The enabled flag is checked per node. With playout data disabled, the loop still
            // walks every node but stores nothing.
            if ( n.getNodeName().equalsIgnoreCase( PLAYOUT_ITEM_TAG ) && n.getNodeType() == Node.ELEMENT_NODE
                        && playoutDataEnabled ) {
                PlayoutItem pi = new PlayoutItem();
                // populate sets time, duration, name and status. addItem's duration filter and
                // repeat matching depend on those values.
                pi.populate( (Element) n );

                // Parse custom fields
                Hashtable<String, String> customFields = parseCustomFieldsNode( n );
                pi.addCustomFields( customFields );

                // Repeats are merged by name in addItem, so parsing the same feed twice does not
                // duplicate items.
                addItem( playoutItems, pi );
            }
        }
    }

    /**
     * Populate EPG items from feed
     */
    private synchronized void parseEPGItems( final NodeList childNodes ) {
        Node n;
        for ( int x = 0; x < childNodes.getLength(); x++ ) {
            n = childNodes.item( x );
            // Same node walk as the playout loop, but for epgItem elements.
            if ( n.getNodeName().equalsIgnoreCase( EPG_ITEM_TAG ) && n.getNodeType() == Node.ELEMENT_NODE

                         && epgDataEnabled ) {
                EPGItem pi = new EPGItem();
                pi.populate( (Element) n );

                // Parse custom fields
                Hashtable<String, String> customFields = parseCustomFieldsNode( n );
                pi.addCustomFields( customFields );

                addItem( epgItems, pi );
            }
        }
    }

    /**
     * Parse feed data and populate playoutItems and epgItems lists ready for update.
     * 
     * @param is - InputSource for latest feed data
     */
    @Override
    public void parseData( final InputSource is ) {
        try {
            // builder comes from Feed. A parse failure only logs an error: the stored lists are
            // left as they were, and no reprocessing is triggered.
            Document doc = builder.parse( is );
            Element docRoot = doc.getDocumentElement();

            NodeList childNodes = docRoot.getChildNodes();
            Node n;
            NodeList tmpNodes;
            Node tmpNode;
            for ( int x = 0; x < childNodes.getLength(); x++ ) {
                n = childNodes.item( x );
                if ( n.getNodeName().equalsIgnoreCase( PLAYOUT_ITEM_TAG ) ) {
                    // Items sitting at the root are parsed by walking the whole root list. This
                    // call repeats for every root playoutItem, and addItem merges the repeats.
                    parsePlayoutItems( childNodes );
                } else if ( n.getNodeName().equalsIgnoreCase( EPG_ITEM_TAG ) ) {
                    parseEPGItems( childNodes );
                } else if ( n.getNodeName().equalsIgnoreCase( EPG_DATA_TAG ) ) {
                    tmpNodes = n.getChildNodes();
                    parseEPGItems( tmpNodes );
                } else if ( n.getNodeName().equalsIgnoreCase( EPG_DATA_NEXT_TAG ) ) {
                    tmpNodes = n.getChildNodes();
                    for ( int y = 0; y < tmpNodes.getLength(); y++ ) {
                        tmpNode = tmpNodes.item( y );
                        if ( tmpNode.getNodeName().equalsIgnoreCase( EPG_ITEM_TAG ) && tmpNode.getNodeType() == Node.ELEMENT_NODE ) {
                            // When several epgItems are present, the last one wins.
                            epgItemNext = (Element) tmpNode;
                        }
                    }
                } else if ( n.getNodeName().equalsIgnoreCase( PLAYOUT_DATA_TAG ) ) {
                    tmpNodes = n.getChildNodes();
                    parsePlayoutItems( tmpNodes );
                }
            }
            // This runs only after the whole document has parsed, so the offset, sort and
            // processing see the complete merged lists.
            updateLists();
        } catch ( SAXException e ) {
            Log.e( e.getMessage() );
        } catch ( IOException e ) {
            Log.e( e.getMessage() );
        }
    }

    /**
     * If set, a new item whose name has already been stored updates the stored item even if its
     * time differs. If not set, the stored item is only updated when both name and time match;
     * otherwise the new item is added.
     * 
     * @param enabled
     *            true if the item time is to be ignored when looking for repeated items
     */
    public void setIgnoreRepeatTime( boolean enabled ) {
        ignoreRepeatTime = enabled;
    }

    /**
     * Add item to the given list, or update the matching stored item
     */
    public synchronized void addItem( ArrayList<PlayoutFeedItem> items, PlayoutFeedItem item ) {
        // Empty-name and short-duration items are logged and dropped without being stored.
        if ( item.duration >= MINIMUM_DURATION ) {
            if ( item.name != null && item.name.length() > 0 ) {
                PlayoutFeedItem last = null;
                for ( PlayoutFeedItem other : items ) {
                    // Stored names are assumed non-null. addItem only stores items that pass the
                    // non-empty name check above.
                    if ( other.name.equals( item.name ) ) {
                        // Without ignoreRepeatTime, the same name at a different time counts as a
                        // separate item. When several stored items match, the last match is
                        // updated.
                        if ( ignoreRepeatTime || other.time == item.time )
                            last = other;
                    }
                }

                if ( last != null ) {
                    // The matched item is updated in place, so references held by observers or by
                    // current/last/next see the new time, duration and status.
                    last.time = item.time;
                    last.duration = item.duration;
                    last.status = item.status;
                } else {
                    items.add( item );
                    // The size cap is applied only when an item is added, never when one is
                    // updated.
                    if ( items.size() > MAX_ITEMS ) {
                        PlayoutFeedItem oldest = item;
                        for ( PlayoutFeedItem other : items ) {
                            if ( other.time < oldest.time )
                                oldest = other;
                        }
                        items.remove( oldest ); // if there are too many items stored, remove the oldest one
                    }
                }
            } else {
                Log.e( "name: <Empty>" );
            }
        } else {
            Log.e( item.duration + " < MINIMUM_DURATION" );
        }
    }

    /**
     * ***********************************************************************
     * 
     * Lists processing
     * 
     * *************************************************************************
     */

    /**
     * This method will update the current track, the last played track and the next track to be
     * played and then will schedule a re-check for when the current track should be updated.
     */
    public synchronized void processPlayoutItems() {
        // Wall-clock time shifted back by the total offset. For example, with a 17000 ms offset,
        // an item starting at T counts as playing from T+17 s.
        long currentTime = ( new Date().getTime() ) - latestOffset;

        int currentIndex = 0;
        long nextTrackTime = -1;
        PlayoutItem currentItem = null;

        // The list is newest first, so scanning from index 0 finds the newest item that has
        // started. Any item seen earlier in the loop has not started yet.
        for ( currentIndex = 0; currentIndex < playoutItems.size(); currentIndex++ ) {
            currentItem = (PlayoutItem) playoutItems.get( currentIndex );
            if ( currentItem == null )
                return;

            long currentItemEndTime = currentItem.time + currentItem.duration;

            // The comparisons are strict, so an item is not current at exactly its start or end
            // millisecond.
            if ( currentTime > currentItem.time && ( currentTime < currentItemEndTime || ignoreDuration ) ) {
                // Observers are notified only when the name changes. An updated item with the same
                // name keeps the old reference and sends no notification.
                if ( currentPlayoutItem == null
                            || ( currentPlayoutItem != currentItem && !currentPlayoutItem.name.equals( currentItem.name ) ) ) {
                    currentPlayoutItem = currentItem;
                    if ( currentIndex > 0 ) {

                        nextPlayoutItem = (PlayoutItem) playoutItems.get( currentIndex - 1 );
                    } else {
                        nextPlayoutItem = null;
                    }

                    if ( playoutItems.size() > currentIndex + 1 ) {
                        lastPlayoutItem = (PlayoutItem) playoutItems.get( currentIndex + 1 );
                    }

                    // setChanged and notifyObservers come from Observable through Feed. Observers
                    // are called while this lock is held.
                    setChanged();
                    notifyObservers( currentPlayoutItem );
                }

                long taskDelay;
                // Wake at the earlier of the current item's end and the next item's start. For
                // example, current ends at 10:03:30, next starts 10:03:20, now is 10:03:00: the
                // delay is 20000 ms.
                if ( ( nextTrackTime != -1 ) && ( nextTrackTime < currentItemEndTime ) )
                    taskDelay = nextTrackTime - currentTime;
                else
                    taskDelay = ( currentItemEndTime - currentTime );

                if ( update ) {
                    // Only one check task is kept pending: the old one is removed before a new one
                    // is posted.
                    handler.removeCallbacks( checkPlayoutListTask );
                    if ( !ignoreDuration )
                        handler.postDelayed( checkPlayoutListTask, taskDelay );
                    else
                        handler.postDelayed( checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL );
                } else {
                    setChanged();
                    notifyObservers( null );
                }
                return;
            } else if ( currentTime < currentItem.time ) {
                // Because the list is newest first, the last value kept here is the soonest
                // upcoming start.
                nextTrackTime = currentItem.time;
            } else if ( currentTime > currentItem.time ) {
                // already played
            }
        }

        // Reached when no item covers the current time. The default item replaces the current one
        // and observers are told once. The default is null if initDefaultItems was never called.
        if ( currentPlayoutItem != defaultPlayoutItem ) {
            currentPlayoutItem = defaultPlayoutItem;
            setChanged();
            notifyObservers( currentPlayoutItem );
        }

        long taskDelay;
        if ( nextTrackTime != -1 )
            taskDelay = nextTrackTime - currentTime;
        else
            taskDelay = DEFAULT_UPDATE_INTERVAL;

        if ( update ) {
            handler.removeCallbacks( checkPlayoutListTask );
            if ( !ignoreDuration )
                handler.postDelayed( checkPlayoutListTask, taskDelay );
            else
                handler.postDelayed( checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL );
        } else {
            setChanged();
            notifyObservers( null );
        }
    }

    /**
     * Check the list of EPG items and notify all observers if the current item has changed
     */
    public synchronized void processEPGItems() {
        // The same offset-adjusted clock as the playout list. ignoreDuration is not applied to the
        // EPG time-window test.
        long currentTime = ( new Date().getTime() ) - latestOffset;

        EPGItem currentEventItem;
        int currentIndex = 0;
        long nextTrackTime = -1;

        for ( currentIndex = 0; currentIndex < epgItems.size(); currentIndex++ ) {
            currentEventItem = (EPGItem) epgItems.get( currentIndex );
            if ( currentEventItem == null )
                return;
            long currentItemEndTime = currentEventItem.time + currentEventItem.duration;
            if ( currentTime > currentEventItem.time && currentTime < currentItemEndTime ) {
                if ( currentEPGItem == null
                            || ( currentEPGItem != currentEventItem && !currentEPGItem.name.equals( currentEventItem.name ) ) ) {
                    currentEPGItem = currentEventItem;

                    setChanged();
                    notifyObservers( currentEPGItem );
                }
                long taskDelay;
                if ( ( nextTrackTime != -1 ) && ( nextTrackTime < currentItemEndTime ) )
                    taskDelay = nextTrackTime - currentTime;
                else
                    taskDelay = ( currentItemEndTime - currentTime );

                // Check again in ...
                if ( update ) {
                    handler.removeCallbacks( checkEPGListTask );
                    if ( !ignoreDuration )
                        handler.postDelayed( checkEPGListTask, taskDelay );
                    else
                        handler.postDelayed( checkEPGListTask, DEFAULT_UPDATE_INTERVAL );
                } else {
                    setChanged();
                    notifyObservers( null );
                }
                return;
            } else if ( currentTime < currentEventItem.time ) {
                nextTrackTime = currentEventItem.time;
            } else if ( currentTime > currentEventItem.time ) {
                // Item already played
            }
        }

        if ( currentEPGItem != defaultEPGItem ) {
            currentEPGItem = defaultEPGItem;
            setChanged();
            notifyObservers( currentEPGItem );
        }

        long taskDelay;
        if ( nextTrackTime != -1 ) {
            taskDelay = nextTrackTime - currentTime;
        } else {
            // With nothing current or upcoming, the EPG list is re-checked every second. The
            // playout list waits DEFAULT_UPDATE_INTERVAL in the same case.
            taskDelay = 1000;
        }

        // Check again in ...
        if ( update ) {
            handler.removeCallbacks( checkEPGListTask );
            if ( !ignoreDuration )
                handler.postDelayed( checkEPGListTask, taskDelay );
            else
                handler.postDelayed( checkEPGListTask, DEFAULT_UPDATE_INTERVAL );
        } else {
            setChanged();
            notifyObservers( null );
        }
    }

    /**
     * Update playoutItems and epgItems lists
     */
    public synchronized void updateLists() {
        // For example, streamDelay 5000, bufferTime 10000, httpServerOffset 2000 and feedDelay 0
        // give 27000 ms. httpServerOffset comes from Feed.
        latestOffset = streamDelay + bufferTime + httpServerOffset + feedDelay;

        if ( playoutDataEnabled ) {
            // Order by time, newest first
            Collections.sort( playoutItems, new Comparator<PlayoutFeedItem>() {
                @Override
                public int compare( PlayoutFeedItem o1, PlayoutFeedItem o2 ) {
                    // A descending sort by time puts the newest item at index 0. Both processing
                    // methods rely on this order.
                    return (int) ( o2.time - o1.time );
                }
            } );
        }

        if ( epgDataEnabled ) {
            Collections.sort( epgItems, new Comparator<PlayoutFeedItem>() {
                @Override
                public int compare( PlayoutFeedItem o1, PlayoutFeedItem o2 ) {
                    return (int) ( o2.time - o1.time );
                }
            } );
        }

        processLists();
    }

    /**
     * Process lists as they currently stand without updating them
     */
    public void processLists() {
        // This processes without re-sorting or recomputing the offset. Use updateLists after the
        // delays or lists change.
        if ( playoutDataEnabled )
            processPlayoutItems();
        if ( epgDataEnabled )
            processEPGItems();
    }

    /**
     * 
     * @return currentEPGItem object
     */
    public EPGItem getCurrentEPGItem() {
        if ( currentEPGItem != null )
            return currentEPGItem;
        return null;
    }

    /**
     * 
     * @param s - name of required attribute
     * @return attribute of epgItemNext
     */
    public String getEpgItemNextAttribute( String s ) {
        if ( epgItemNext != null )
            return epgItemNext.getAttribute( s );
        return null;
    }

    /**
     * 
     * @return currentPlayoutItem object
     */
    public PlayoutItem getCurrentPlayoutItem() {
        if ( currentPlayoutItem != null )
            return currentPlayoutItem;
        return null;
    }

    /**
     * ***********************************************************************
     * 
     * General
     * 
     * *************************************************************************
     */

    /**
     * Initialise default items using values provided by the station.
     * 
     * @param stations - stations feed holding the station
     * @param s - index of the station
     */
    public void initDefaultItems( StationsFeed stations, int s ) {
        // initialise default PlayoutItem
        defaultEPGItem = new EPGItem( id );
        // The defaults are created before the station lookup. A missing station leaves them with
        // their constructor values and does not clear the lists.
        defaultPlayoutItem = new PlayoutItem( id );
        Station station = stations.getStation( s );

        if ( station == null )
            return;

        defaultPlayoutItem.type = "";
        defaultPlayoutItem.time = 0;
        // This may be null. Only the names and the EPG description are defaulted to an empty
        // string.
        defaultPlayoutItem.imageUrl = station.getValue( "defaultNowPlayingImageUrl" );
        defaultPlayoutItem.duration = 0;
        defaultPlayoutItem.artist = "";
        defaultPlayoutItem.buyUrl1 = "";
        defaultPlayoutItem.album = "";
        // A non-null name is required, because processPlayoutItems calls name.equals on the
        // current item.
        defaultPlayoutItem.name = station.getValue( "defaultNowPlayingTitle" );
        if ( defaultPlayoutItem.name == null )
            defaultPlayoutItem.name = "";

        // initialise default EPGItem
        defaultEPGItem.name = station.getValue( "defaultNowEpgTitle" );
        // The fallback key is tried only when the first one is missing.
        if ( defaultEPGItem.name == null ) {
            defaultEPGItem.name = station.getValue( "defaultEpgName" );
            if ( defaultEPGItem.name == null )
                defaultEPGItem.name = "";
        }
        defaultEPGItem.description = station.getValue( "defaultNowEpgSubtitle" );
        if ( defaultEPGItem.description == null )
            defaultEPGItem.description = "";
        defaultEPGItem.imageUrl = station.getValue( "defaultNowEpgImageUrl" );
        defaultEPGItem.time = 0;
        defaultEPGItem.duration = 0;

        // Setting current to the defaults means a later processing pass with no matching items
        // sends no extra notification.
        currentPlayoutItem = defaultPlayoutItem;
        currentEPGItem = defaultEPGItem;
        epgItems.clear();
        playoutItems.clear();
    }

    /**
     * ***********************************************************************
     * 
     * Cleans Up
     * 
     * *************************************************************************
     */

    /**
     * Clean up
     */
    public void clean() {
        // Nulling the current items means the next processing pass will notify even for the
        // default items.
        currentPlayoutItem = null;
        currentEPGItem = null;
        if ( epgItems != null )
            epgItems.clear();
        if ( playoutItems != null )
            playoutItems.clear();
        // This cancels pending re-checks. A pass already running will post a new one.
        handler.removeCallbacks( checkPlayoutListTask );
        handler.removeCallbacks( checkEPGListTask );
    }

    /**
     * Tasks
     */
    private Runnable checkPlayoutListTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread and takes this object's lock.
            processPlayoutItems();
        }
    };

    private Runnable checkEPGListTask = new Runnable() {
        @Override
        public void run() {
            processEPGItems();
        }
    };

    /**
     * ***********************************************************************
     * 
     * Custom Fields
     * 
     * *************************************************************************
     */

    /**
     * Parse a node for custom field information
     */
    public Hashtable<String, String> parseCustomFieldsNode( Node nodeToParse ) {
        Node customFieldsNode;
        Hashtable<String, String> customFieldList = new Hashtable<String, String>();
        // Only the first customFields child is read. Any later ones are ignored.
        customFieldsNode = findSubNode( CUSTOM_FIELDS_TAG, nodeToParse );
        if ( customFieldsNode != null ) {
            final NodeList customFieldNodes = customFieldsNode.getChildNodes();
            final int noOfCustomFields = customFieldNodes.getLength();
            for ( int customFieldIdx = 0; customFieldIdx < noOfCustomFields; customFieldIdx++ ) {
                final Node currentNode = customFieldNodes.item( customFieldIdx );
                if ( currentNode.getNodeName().equals( CUSTOM_FIELD_TAG ) ) {
                    final NamedNodeMap attributes = currentNode.getAttributes();
                    String name = null;
                    String value = null;
                    for ( int i = 0; i < attributes.getLength(); i++ ) {
                        final Attr attribute = (Attr) attributes.item( i );
                        if ( attribute.getNodeName().equals( "name" ) )
                            name = attribute.getNodeValue();
                        else if ( attribute.getNodeName().equals( "value" ) )
                            value = attribute.getNodeValue();
                    }

                    // A field lacking either attribute is skipped. A duplicate name keeps the last
                    // value.
                    if ( name != null && value != null )
                        customFieldList.put( name, value );
                }
            }
        }
        return customFieldList;
    }

    /**
     * Returns the first child element with the given name, or null
     */
    public Node findSubNode( String nodeName, Node parentNode ) {
        Node list;
        // Text, comment and other non-element parents return null straight away.
        if ( ( parentNode.getNodeType() == Node.ELEMENT_NODE ) && parentNode.hasChildNodes() ) {
            list = parentNode.getFirstChild();

            while ( list != null ) {
                if ( ( list.getNodeType() == Node.ELEMENT_NODE ) && ( list.getNodeName().equals( nodeName ) ) )
                    break;

                list = list.getNextSibling();
            }
        } else
            return null;

        // This is null when no child element matches, because the loop runs past the last sibling.
        return list;
    }

}
