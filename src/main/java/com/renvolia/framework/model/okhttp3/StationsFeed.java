/*
 * Downloads and parses an XML list of stations and keeps them as Station objects that callers can
 * look up by index or by an attribute's value. load configures the inherited Feed for a single
 * fetch with caching, then tries the network, the cache and finally a bundled resource. parseData,
 * the Feed override that takes the stream, rebuilds the list and notifies observers with it. The
 * station list is shared state, guarded by the instance lock in the parse and lookup methods.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Station;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * <b>StationsFeed</b> class for downloading and parsing AIM station XML feeds<br>
 * </p>
 * <p>
 * StationFeed is a {@link Feed} subclass specifically for the download and parsing of AIM station XML feeds.<br>
 * </p>
 */

public class StationsFeed extends Feed {

    private static final String TAG = "StationsFeed";

    // PROPERTIES
    private ArrayList<Station> stations = new ArrayList<Station>(); // the full list of Stations


    // abstract class implementations
    @Override
    public void parseData(InputStream instream) {
        try {
            // builder is inherited from Feed; each direct child of the root element is treated as
            // one station.
            Document dom = builder.parse(instream);
            Element root = dom.getDocumentElement();

            NodeList stationsNodes = root.getChildNodes();

            // With no child nodes the list is not cleared, so observers receive the previously
            // parsed stations.
            if (stationsNodes.getLength() > 0)
                parseStations(stationsNodes);

            // store data
            setChanged();
            // Observers get the list field itself; a SAX or IO error skips notification entirely.
            notifyObservers(stations);

        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean load(Context context, String stationsURL, int stationsCacheResourceId, boolean networkConnected) {
        Log.d(TAG, "load (" + stationsURL + ")");

        this.context = context;
        // No periodic refresh and one tolerated load error.
        this.setUpdateInterval(FEED_NO_UPDATE);
        this.setMaxLoadErrors(1);
        this.setCache(context, true);
        this.setUrl(stationsURL);

        // Short-circuit order: the network load runs only when connected, the cache is tried only
        // if that was skipped or failed, and the bundled resource only if the cache also failed.
        // The method returns true whichever source was used.
        if (!(networkConnected && load()) && !loadFromCache())
            loadFromResourceSingleThread(context, stationsCacheResourceId);
        return true;
    }

    private synchronized boolean parseStations(NodeList stationsNodes) {
        boolean retVal = false;
        // Clearing first means a parse replaces the list rather than appending to it.
        stations.clear();

        int noOfStations = stationsNodes.getLength();
        for (int stationIdx = 0; stationIdx < noOfStations; stationIdx++) {
            Node stationNode = stationsNodes.item(stationIdx);

            // Skips the whitespace text and comment nodes that sit between station elements.
            if (stationNode.getNodeType() == Element.ELEMENT_NODE) {
                Hashtable<String, String> attributesTable = new Hashtable<String, String>();

                // collect attributes
                NamedNodeMap attributes = stationNode.getAttributes();

                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr attribute = (Attr) attributes.item(i);
                    attributesTable.put(attribute.getNodeName(), attribute.getNodeValue());
                }

                // add station
                Station station = new Station(attributesTable);
                // Stations without a name attribute, or with an empty one, are dropped.
                if (station.hasValue("name") && station.getValue("name").length() > 0)
                    stations.add(station);
            }
        }

        return retVal;
    }


    // PUBLIC METHODS - find and return stations method
    public synchronized boolean hasStation(String name, String value) {
        // Value comparison ignores case; the first match in list order decides.
        for (Station station : stations)
            if (station.hasValue(name) && station.getValue(name).equalsIgnoreCase(value))
                return true;
        return false;
    }

    /**
     * Same case-insensitive rule as hasStation, returning the first matching station or null.
     */
    public synchronized Station getStation(String name, String value) {
        for (Station station : stations)
            if (station.hasValue(name) && station.getValue(name).equalsIgnoreCase(value))
                return station;
        return null;
    }

    public synchronized int getTotalStations() {
        return stations.size();
    }

    public synchronized Station getStation(int stationIdx) {
        // Out-of-range indexes, including negatives, give null rather than throwing.
        if (stations == null || stationIdx >= stations.size() || stationIdx < 0)
            return null;
        else
            return stations.get(stationIdx);
    }

    public synchronized ArrayList<Station> getStations() {
        // Returns the same list that each parse clears and refills, so a caller holding it sees
        // later changes.
        return stations;
    }

    public synchronized Station[] getStationsArray() {
        if (stations == null)
            return null;
        else {
            // The array is a snapshot; later parses do not change it.
            Station[] stationsArray = new Station[stations.size()];
            stations.toArray(stationsArray);
            return stationsArray;
        }
    }

    /**
     * Returns the {@link String} from a Stations {@link Hashtable} for the supplied index and supplied attribute name
     * <p>Beware, this method is now deprecated</p>
     */
    @Deprecated
    public synchronized String getOption(int stationIdx, String value) {
        // Index -1 or one past the end yields null; otherwise the result is the station's value
        // for the given attribute name.
        return (stationIdx > -1 && stationIdx < stations.size()) ? stations.get(stationIdx).getValue(value) : null;
    }

}
