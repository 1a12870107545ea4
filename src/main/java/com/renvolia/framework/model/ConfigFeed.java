package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class that loads the XML configuration document
 */
@Deprecated
public class ConfigFeed extends Feed {

	// XML document parsing variables
	private Hashtable<String, Element> config = new Hashtable<String, Element>();

	private int configCacheResourceId;

	@Override
	public void parseData(InputStream istream) {
		try {
			Document dom = builder.parse(istream);
			Element root = dom.getDocumentElement();
			NodeList configNodes = root.getChildNodes();

			// Entries from earlier parses stay in config; names seen again are overwritten.
			if (configNodes.getLength() > 0) {
				parseConfig(configNodes);
			}

			setChanged();
			notifyObservers(config);
		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	@Override
	public void handleError(int errorCode) {
		loadFromResourceSingleThread(context, configCacheResourceId);
	}

	/**
	 * Connects to the server and requests the XML configuration document
	 * 
	 * @param context
	 *            That the feed is called from
	 * @param configURL
	 *            The URL of the config document
	 * @param configCacheResourceId
	 *            The resource ID that the cache file is stored at
	 * @return always true
	 */
	public boolean load(Context context, String configURL,
			int configCacheResourceId) {
		this.context = context;
		this.configCacheResourceId = configCacheResourceId;

		setUpdateInterval(FEED_NO_UPDATE);
		// Unlike the advert feed, one load error is tolerated before handleError.
		setMaxLoadErrors(1);
		setCache(context, true);
		setHostType("configHost");
		setUrl(configURL);

		// Order: network first, then the cache file, then the bundled resource.
		boolean success = load();

		// If the quick load fails, then try a cached version
		if (!success) {
			success = loadFromCache();
		}

		if (!success) {
			loadFromResourceSingleThread(context, configCacheResourceId);
		}

		// Always true, whichever source supplied the document.
		return true;
	}

	public void setConfigCacheResourceId(int configCacheResourceId) {
		this.configCacheResourceId = configCacheResourceId;
	}

	/**
	 * Extracts variables from the XML document and creates a Hashtable of
	 * collections that have been specified by the &lt;config&gt; node
	 * 
	 * @param configNodes
	 *            The XML nodes of the document to be parsed
	 * @return always true
	 */
	private boolean parseConfig(NodeList configNodes) {
		boolean retVal = true;
		int noOfElements = configNodes.getLength();

		for (int elementIdx = 0; elementIdx < noOfElements; elementIdx++) {
			Node configNode = configNodes.item(elementIdx);

			// Text and comment nodes between elements are skipped.
			if (configNode.getNodeType() == Node.ELEMENT_NODE) {
				// The hosts element goes to DynamicHostManager instead of being stored, so
				// getValue cannot read it.
				if (configNode.getNodeName().equalsIgnoreCase("hosts")) {
					DynamicHostManager.getInstance().updateHosts(
							(Element) configNode);
				} else {
					// Keyed by element name, so a later sibling with the same name replaces an
					// earlier one.
					config.put(configNode.getNodeName(), (Element) configNode);
				}
			}
		}

		return retVal;
	}

	/**
	 * Retrieves a stored attribute of an XML element from the read XML document
	 * settings
	 * 
	 * @param elementName
	 *            The name of the XML element that has the attribute to find.
	 *            This is the name of a &lt;xml&gt; node in the XML document
	 *            read by ConfigFeed.parseConfig(...)
	 * @param attributeName
	 *            The attribute of the XML element to return
	 * @return A String containing the value of the attribute, or null if the
	 *         element or attribute is not present.
	 */
	public String getValue(String elementName, String attributeName) {
		String value = null;
		if (config.containsKey(elementName)) {
			Element element = config.get(elementName);
			if (element.hasAttribute(attributeName)) {
				value = element.getAttribute(attributeName);
			}
		}

		return value;
	}

	public boolean hasValue(String elementName, String attributeName) {
		boolean hasValue = false;

		if (config.containsKey(elementName)) {
			Element element = config.get(elementName);
			if (element.hasAttribute(attributeName)) {
				hasValue = true;
			}
		}

		return hasValue;
	}

	public String[] getArray(String elementName, String subElement) {
		ArrayList<String> arrayList = new ArrayList<String>();

		if (config.containsKey(elementName)) {
			Element element = config.get(elementName);

			NodeList list = element.getElementsByTagName(subElement);
			for (int n = 0; n < list.getLength(); n++) {
				// An empty element has no first child and gives an empty string.
				Node node = list.item(n).getFirstChild();
				arrayList.add(node != null ? node.getNodeValue() : "");
			}
		}

		// Returns an empty array when the element is absent.
		return arrayList.toArray(new String[arrayList.size()]);
	}
}
