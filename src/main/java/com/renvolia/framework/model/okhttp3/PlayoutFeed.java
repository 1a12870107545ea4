package com.renvolia.framework.model.okhttp3;

import android.os.Handler;

import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutFeedItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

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
 * A Feed that contains playout data
 * Also contains data about the NOW playing item
 */
public class PlayoutFeed extends Feed {

	private static final int MAX_ITEMS = 100;
	private static final int MINIMUM_DURATION = 10000;// 10000ms/10 secs
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	private static final String EPG_ITEM_TAG = "epgItem";
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	private static final String EPG_DATA_TAG = "epgData";
	private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	private static final String CUSTOM_FIELD_TAG = "customField";

	// default (initial) values
	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;
	private long latestOffset = 0;
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	private long streamDelay = 0; // gets set to the right delay based on quality
	private long feedDelay = 0;
	private boolean update = true;
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;
	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	private boolean ignoreDuration = false;
	private Handler handler = null;

	private PlayoutItem currentPlayoutItem;
	private PlayoutItem lastPlayoutItem;
	private PlayoutItem nextPlayoutItem;
	private EPGItem currentEPGItem;
	private Element epgItemNext;
	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();

	public int id;

	/**
	 * Constructor
	 * @param handler
	 * @param _id
	 */
	public PlayoutFeed(final Handler handler, final int _id) {
		super();
		id = _id;
		this.handler = handler;
	}

	public void setStreamDelay(final long _lowQualityDelay, final long _highQualityDelay) {
		lowQualityStreamDelay = _lowQualityDelay;
		highQualityStreamDelay = _highQualityDelay;
		streamDelay = highQualityStreamDelay;
	}

	public void setFeedDelay(final long _delay) {
		feedDelay = _delay;
	}

	public void setBufferTime(final long time) {
		bufferTime = time;
	}

	public void setUpdate(final boolean _update) {
		update = _update;
	}

	public void setHighQuality(final boolean _hq) {
		if (_hq)
			streamDelay = highQualityStreamDelay;
		else
			streamDelay = lowQualityStreamDelay;
	}

	public void disablePlayoutData() {
		playoutDataEnabled = false;
	}

	public void disableEPGData() {
		epgDataEnabled = false;
	}

	public void ignoreDurationEnabled(final boolean _enabled) {
		ignoreDuration = _enabled;
	}

	public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
		return playoutItems;
	}

    /**
     * Fetch all of the Playout items
     * @return List of PlayoutItem objects
     */
	public synchronized PlayoutItem[] getPlayoutItemsArray() {
		PlayoutItem[] a = null;
		if (playoutItems == null) {

		} else {
			a = new PlayoutItem[playoutItems.size()];
			playoutItems.toArray(a);
		}
		return a;
	}

    /**
     * Fetch all of the Playout items which have been played in the past (history)
     * @return List of PlayoutItem objects
     */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems() {
		ArrayList<PlayoutItem> list = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem p : playoutItems) {
			if (p.status.equalsIgnoreCase("history")) {
				list.add((PlayoutItem) p);
			}
		}
		return list;
	}

    /**
     * Fetch all of the Playout items which have been playing or have finished playing (history)
     * @param includeNowPlaying whether to include the currently playing item
     * @return List of PlayoutItem objects
     */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems(final boolean includeNowPlaying) {
		ArrayList<PlayoutItem> list = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem p : playoutItems) {
			if (includeNowPlaying) {
				if (p.status.equalsIgnoreCase("history") || (p.status.equalsIgnoreCase("playing"))) {
					list.add((PlayoutItem) p);
				}
			} else {
				if (p.status.equalsIgnoreCase("history")) {
					list.add((PlayoutItem) p);
				}
			}

		}
		return list;
	}

    /**
     * Fetch all of the Playout items which are marked as history or whose end time has passed
     * @return List of PlayoutItem objects
     */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {
		ArrayList<PlayoutItem> list = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem p : playoutItems) {
			Calendar rightNow = Calendar.getInstance();
			long timeInMillis = rightNow.getTimeInMillis();
			// An item counts as past once its unadjusted start plus duration is before the clock,
			// without latestOffset.
			if (p.status.equalsIgnoreCase("history") || (p.time + p.duration < timeInMillis)) {
				list.add((PlayoutItem) p);
			}
		}
		return list;
	}

    /**
     * Fetch the last Playout item
     * @return a PlayoutItem, null if not exists
     */
	public synchronized PlayoutItem getPlayoutLastItem() {
		return lastPlayoutItem;
	}

    /**
     * Fetch the next Playout item
     * @return a PlayoutItem, null if not exists
     */
	public synchronized PlayoutItem getPlayoutNextItem() {
		return nextPlayoutItem;
	}

    /**
     * Fetch future Playout items
     * @return List of PlayoutItem objects (may be empty if none)
     */
	public synchronized ArrayList<PlayoutItem> getPlayoutFutureItems() {
		ArrayList<PlayoutItem> list = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem p : playoutItems) {
			if (p.status.equalsIgnoreCase("queued")) {
				list.add((PlayoutItem) p);
			}
		}
		return list;
	}

    /**
     * Fetch all of the PlayoutItems which have been played in the past (history)
     * @return array of PlayoutItem objects (may be empty if none)
     */
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {
		ArrayList<PlayoutItem> list = getPlayoutHistoryItems();
		PlayoutItem[] a = null;
		if (list == null) {
			return a;
		} else {
			a = new PlayoutItem[list.size()];
			list.toArray(a);
			return a;
		}
	}

    /**
     * Fetch all of the Playout items which are marked as history or whose end time has passed
     * @return array of PlayoutItem objects (may be empty if none)
     */
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {
		ArrayList<PlayoutItem> list = getPlayoutHistoryItemsByTime();
		PlayoutItem[] a = null;
		if (list == null) {
		} else {
			a = new PlayoutItem[list.size()];
			list.toArray(a);
		}
		return a;
	}

    /**
     * Fetch all of the future or 'queued' Playout items
     * @return array of PlayoutItem objects (may be empty if none)
     */
	public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {
		ArrayList<PlayoutItem> list = getPlayoutFutureItems();
		PlayoutItem[] a = null;
		if (list == null) {
		} else {
			a = new PlayoutItem[list.size()];
			list.toArray(a);
		}
		return a;
	}

    /**
     * Check whether this feed has any history playout items (items which have been played in the past)
     * @return true if yes, false if no
     */
	public synchronized boolean hasPlayoutHistoryItems() {
		ArrayList<PlayoutItem> list = getPlayoutHistoryItems();
		return !list.isEmpty();
	}

    /**
     * Check whether this feed has any future or 'queued' playout items (items which are scheduled to be played in the future)
     * @return true if yes, false if no
     */
	public synchronized boolean hasPlayoutFutureItems() {
		ArrayList<PlayoutItem> list = getPlayoutFutureItems();
		return !list.isEmpty();
	}

    /**
     * Parse out the playout item elements from a NodeList
     * @param nl the NodeList
     */
	private synchronized void parsePlayoutItems(final NodeList nl) {
		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);
			if (cn.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
				if (cn.getNodeType() == Node.ELEMENT_NODE) {
					if (playoutDataEnabled) {
						final PlayoutItem item = new PlayoutItem();
						item.populate((Element) cn);
						item.addCustomFields(parseCustomFieldsNode(cn));
						addItem(playoutItems, item);
					}
				}
			}
		}
	}

	/**
	 * Parse out the EPG item elements from a NodeList
	 * @param nl NodeList the NodeList itself
	 */
	private synchronized void parseEPGItems(final NodeList nl) {
		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);
			if (cn.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
				if (cn.getNodeType() == Node.ELEMENT_NODE) {
					if (epgDataEnabled) {
						final EPGItem item = new EPGItem();
						item.populate((Element) cn);
						item.addCustomFields(parseCustomFieldsNode(cn));
						addItem(epgItems, item);
					}
				}
			}
		}
	}

	@Override
	public void parseData(final InputSource inputSource) {
		try {

			final Document dom = builder.parse(inputSource);
			final Element docEle = dom.getDocumentElement();
			final NodeList nl = docEle.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++) {
				Node cn = nl.item(i);

				// only one type of item expected in 'items' block...
				if (cn.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
					parsePlayoutItems(nl);
				} else if (cn.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
					parseEPGItems(nl);
				} else if (cn.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					NodeList _nl = cn.getChildNodes();
					parseEPGItems(_nl);
				} else if (cn.getNodeName().equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {
					NodeList _nl = cn.getChildNodes();
					for (int j = 0; j < _nl.getLength(); j++) {
						Node _cn = _nl.item(j);
						// only one type of item expected in 'items' block...
						if (_cn.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
							if (_cn.getNodeType() == Node.ELEMENT_NODE) {
								// Only the last epgItem element inside epgDataNext is kept, as a
								// raw element for attribute lookup.
								epgItemNext = (Element) _cn;
							}
						}
					}
				} else if (cn.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
					NodeList _nl = cn.getChildNodes();
					parsePlayoutItems(_nl);
				}
			}
			// Parse errors are logged and updateLists is skipped, so the previous lists and
			// current items stay as they were.
			updateLists();

		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	private boolean ignoreRepeatTime = false;
	
	public void setIgnoreRepeatTime(final boolean value) {
		this.ignoreRepeatTime = value; 
	}

	public synchronized void addItem(final ArrayList<PlayoutFeedItem> list, final PlayoutFeedItem item) {
		// Items shorter than 10 s are dropped, and so are items with no name. A default item has
		// zero duration, so it can never enter a list this way.
		if (item.duration < MINIMUM_DURATION) {
			Log.e(item.duration + " < MINIMUM_DURATION");
		} else {
			if (item.name != null && item.name.length() > 0) {
				PlayoutFeedItem exists = null;
				for (PlayoutFeedItem pfi : list) {
					// A match is the same name at the same start time, or the same name alone when
					// ignoreRepeatTime is set. The last match in the list wins and is updated in
					// place.
					if (pfi.name.equals(item.name) && (ignoreRepeatTime || pfi.time == item.time)) {
						exists = pfi;
					}
				}
				if (exists != null) {
					exists.time = item.time;
					exists.duration = item.duration;
					exists.status = item.status;
				} else {
					list.add(item);
					// The list is capped at 100 items. The entry with the earliest time is dropped.
					if (list.size() > MAX_ITEMS) {
						PlayoutFeedItem oldest = item;
						for (PlayoutFeedItem pfi : list) {
							if (pfi.time < oldest.time) {
								oldest = pfi;
							}
						}
						list.remove(oldest);
					}
				}
			} else {
				Log.e("name: <Empty>");
			}
		}
	}

	private Runnable checkPlayoutListTask = new Runnable() {
		public void run() {
			processPlayoutItems();
		}
	};

	public synchronized void processPlayoutItems() {
		long timeTillNext = -1;
		// Clock time is moved back by latestOffset, the sum of stream delay, buffer time, server
		// offset and feed delay, so the shown item matches what the listener hears. For example,
		// 10000 ms buffer plus 5000 ms stream delay treats items as starting 15 s late.
		long timeNow = new Date().getTime() - latestOffset;
		long expiryInterval;

		int index = 0;

		while (index < playoutItems.size()) {
			final PlayoutItem item = (PlayoutItem) playoutItems.get(index);

			if (item == null) {
				// stop processing on a null entry
				return;
			}

			long expiryTime = item.time + item.duration;

			// With ignoreDuration set, an item stays current from its start until a later-starting
			// item begins, whatever its duration.
			if (timeNow > item.time && (timeNow < expiryTime || ignoreDuration)) {
				// A new item only counts as a change when its name differs. A re-added entry with
				// the same name but a new object does not notify observers again.
				if (currentPlayoutItem == null || (currentPlayoutItem != item && !Utils.isEqual(currentPlayoutItem.name, item.name))) {
					currentPlayoutItem = item;
					
					if (index > 0) {
						nextPlayoutItem = (PlayoutItem) playoutItems.get(index - 1);
					} else {
						nextPlayoutItem = null;
					}
					if (playoutItems.size() > index + 1) {
						lastPlayoutItem = (PlayoutItem) playoutItems.get(index + 1);
					}
					setChanged();
					notifyObservers(currentPlayoutItem);
				}

				// Items are walked newest first, so timeTillNext holds the start of the nearest
				// later item. The task wakes at whichever comes first, that start or this item's
				// end.
				if (timeTillNext != -1 && timeTillNext < expiryTime) {
					expiryInterval = timeTillNext - timeNow;
				} else {
					expiryInterval = expiryTime - timeNow;
				}

				// With updates off nothing is rescheduled, and observers get null after each pass.
				if (update) {
					handler.removeCallbacks(checkPlayoutListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkPlayoutListTask, expiryInterval);
					} else {
						handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
					}
				} else {
					setChanged();
					notifyObservers(null);
				}
				return;
			} else if (timeNow < item.time) {
				timeTillNext = item.time;
			} else if (timeNow > item.time) {
			}
			index++;
		}

		// No item covers the current time, so the station's default item is shown. Observers are
		// only notified the first time this happens.
		if (currentPlayoutItem != defaultPlayoutItem) {
			currentPlayoutItem = defaultPlayoutItem;
			setChanged();
			notifyObservers(currentPlayoutItem);
		}

		if (timeTillNext != -1) {
			expiryInterval = timeTillNext - timeNow;
		} else {
			// With nothing queued in the future, the list is checked again after 10 s.
			expiryInterval = DEFAULT_UPDATE_INTERVAL;
		}

		if (update) {
			handler.removeCallbacks(checkPlayoutListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkPlayoutListTask, expiryInterval);
			} else {
				handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
			}
		} else {
			setChanged();
			notifyObservers(null);
		}
	}

	private Runnable checkEPGListTask = new Runnable() {
		public void run() {
			processEPGItems();
		}
	};

	public synchronized void processEPGItems() {
		long timeTillNext = -1;
		long timeNow = new Date().getTime() - latestOffset;
		long expiryInterval;

		int i = 0;

		while (i < epgItems.size()) {
			final EPGItem item = (EPGItem) epgItems.get(i);

			if (item == null) {
				// stop processing on a null entry
				return;
			}

			long expiryTime = item.time + item.duration;
			if (timeNow > item.time && timeNow < expiryTime) {
				// currentEPGItem.name must not be null here, or equals throws. Default items
				// loaded through initDefaultItems always have a non-null name.
				if (currentEPGItem == null || (currentEPGItem != item && !currentEPGItem.name.equals(item.name))) {
					currentEPGItem = item;
					setChanged();
					notifyObservers(currentEPGItem);
				}

				if (timeTillNext != -1 && timeTillNext < expiryTime) {
					expiryInterval = timeTillNext - timeNow;
				} else {
					expiryInterval = expiryTime - timeNow;
				}

				if (update) {
					handler.removeCallbacks(checkEPGListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkEPGListTask, expiryInterval);
					} else {
						handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
					}
				} else {
					setChanged();
					notifyObservers(null);
				}
				return;
			}

			if (timeNow < item.time) {
				timeTillNext = item.time;
			} else if (timeNow > item.time) {
			}
			i++;
		}

		if (currentEPGItem != defaultEPGItem) {
			currentEPGItem = defaultEPGItem;
			setChanged();
			notifyObservers(currentEPGItem);
		}

		if (timeTillNext != -1) {
			expiryInterval = timeTillNext - timeNow;
		} else {
			// The EPG retry is a tenth of the playout one, 1000 ms.
			expiryInterval = DEFAULT_UPDATE_INTERVAL / 10;
		}

		if (update) {
			handler.removeCallbacks(checkEPGListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkEPGListTask, expiryInterval);
			} else {
				handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
			}
		} else {
			setChanged();
			notifyObservers(null);
		}
	}

	public synchronized void updateLists() {
		// The offset is worked out on every list update, so changes to quality, buffer or delay
		// only take effect at the next parse.
		latestOffset = streamDelay + bufferTime + getHttpServerOffset() + feedDelay;
		if (playoutDataEnabled) {
			// Both lists are sorted descending by start time. The processing loops and the
			// next/last lookup rely on this order.
			Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>() {
				public int compare(final PlayoutFeedItem a, final PlayoutFeedItem b) {
					return Long.compare(b.time, a.time);
				};
			});
		}
		if (epgDataEnabled) {
			Collections.sort(epgItems, new Comparator<PlayoutFeedItem>() {
				public int compare(final PlayoutFeedItem a, final PlayoutFeedItem b) {
					return Long.compare(b.time, a.time);
				};
			});
		}
		processLists();
	}

	public void processLists() {
		if (playoutDataEnabled) {
			processPlayoutItems();
		}
		if (epgDataEnabled) {
			processEPGItems();
		}
	}

	public EPGItem getCurrentEPGItem() {
		return currentEPGItem != null ? currentEPGItem : null;
	}

	public String getEpgItemNextAttribute(final String name) {
		return epgItemNext != null ? epgItemNext.getAttribute(name) : null;
	}

	public PlayoutItem getCurrentPlayoutItem() {
		return currentPlayoutItem != null ? currentPlayoutItem : null;
	}

    /**
     * Initiate some default EPG and Playout items for this feed
     * Used to show default images on stream change etc
     *
     * @param stations StationsFeed station data
     * @param id int the index of the station we're targeting
     */
	public void initDefaultItems(final StationsFeed stations, final int id) {
		defaultEPGItem = new EPGItem(this.id);
		defaultPlayoutItem = new PlayoutItem(this.id);
		Station station = stations.getStation(id);
		if (station == null)
			return;

		defaultPlayoutItem.type = "";
		defaultPlayoutItem.time = 0;
		defaultPlayoutItem.imageUrl = station.getValue("defaultNowPlayingImageUrl");
		defaultPlayoutItem.duration = 0;
		defaultPlayoutItem.artist = "";
		defaultPlayoutItem.buyUrl1 = "";
		defaultPlayoutItem.album = "";
		// An empty string stands in for a missing title, so name comparisons in the processing
		// loops do not meet null.
		defaultPlayoutItem.name = station.getValue("defaultNowPlayingTitle") == null ? "" : station.getValue("defaultNowPlayingTitle");

		defaultEPGItem.name = station.getValue("defaultNowEpgTitle");
		if (defaultEPGItem.name == null) {
			defaultEPGItem.name = station.getValue("defaultEpgName") == null ? "" : station.getValue("defaultEpgName");
		}
		defaultEPGItem.description = station.getValue("defaultNowEpgSubtitle") == null ? "" : station.getValue("defaultNowEpgSubtitle");
		defaultEPGItem.imageUrl = station.getValue("defaultNowEpgImageUrl");
		defaultEPGItem.time = 0;
		defaultEPGItem.duration = 0;

		currentPlayoutItem = defaultPlayoutItem;
		currentEPGItem = defaultEPGItem;
		epgItems.clear();
		playoutItems.clear();
	}

	protected EPGItem defaultEPGItem;
	protected PlayoutItem defaultPlayoutItem;

	public void clean() {
		currentPlayoutItem = null;
		currentEPGItem = null;
		if (epgItems != null)
			epgItems.clear();
		if (playoutItems != null)
			playoutItems.clear();
		// Pending checks are cancelled so that no task runs against the cleared lists.
		handler.removeCallbacks(checkPlayoutListTask);
		handler.removeCallbacks(checkEPGListTask);
	}

	public Hashtable<String, String> parseCustomFieldsNode(Node item) {
		Hashtable<String, String> customItems = new Hashtable<String, String>();
		// Use the childNode of the item to find the customFields ...
		Node correctNode = findSubNode(CUSTOM_FIELDS_TAG, item);
		if (correctNode != null) {
			NodeList customFieldList = correctNode.getChildNodes();
			int noOfCustomFields = customFieldList.getLength();
			for (int k = 0; k < noOfCustomFields; k++) {
				Node customField = customFieldList.item(k);
				// Only customField children that have both a name and a value attribute are kept.
				// A later duplicate name overwrites an earlier one.
				if (customField.getNodeName().equals(CUSTOM_FIELD_TAG)) {
					String name = null;
					String value = null;
					NamedNodeMap attributes = customField.getAttributes();
					for (int p = 0; p < attributes.getLength(); p++) {
						Attr attr = (Attr) attributes.item(p);
						if (attr.getNodeName().equals("name")) {
							name = attr.getNodeValue();
						} else if (attr.getNodeName().equals("value")) {
							value = attr.getNodeValue();
						}
					}
					if (name != null && value != null) {
						customItems.put(name, value);
					}
				}
			}
		}
		return customItems;
	}

	/**
	 * Only direct element children are searched, and the first match by exact, case-sensitive tag
	 * is returned.
	 */
	public Node findSubNode(String tag, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
			NodeList nodeList = node.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node currentNode = nodeList.item(i);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					if (currentNode.getNodeName().equals(tag)) {
						return currentNode;
					}
				}
			}
		}
		return null;
	}
}
