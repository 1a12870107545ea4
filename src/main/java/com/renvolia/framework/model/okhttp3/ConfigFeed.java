package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.DynamicHostManager;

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
 * Loads the XML configuration document: each child element of the root is a section whose
 * attributes are its values; a hosts section goes to DynamicHostManager.
 */
public class ConfigFeed extends Feed {

	private static final String TAG = "ConfigFeed";

	/**
	 * Sections are keyed by element name. A later section with the same name replaces an earlier
	 * one.
	 */
	private Hashtable<String, Element> config = new Hashtable<String, Element>();
	private boolean configParsed = false;

	@Override
	public void parseData(InputStream instream) {
		try {
			Document dom = builder.parse(instream);
			NodeList configNodes = dom.getDocumentElement().getChildNodes();
			for (int idx = 0; idx < configNodes.getLength(); idx++) {
				Node configNode = configNodes.item(idx);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					// Hosts go only to DynamicHostManager and cannot be read through getValue.
					if (configNode.getNodeName().equalsIgnoreCase("hosts")) {
						DynamicHostManager.getInstance().updateHosts((Element) configNode);
					} else {
						config.put(configNode.getNodeName(), (Element) configNode);
					}
				}
			}
			// This is set only after a full parse. A SAX or IO failure leaves it as it was, so
			// load moves on to the next source.
			configParsed = true;
			setChanged();
			// Observers get the whole table of sections.
			notifyObservers(config);
		} catch (SAXException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Loads the config from the network when connected, else from the cache, else from the bundled
	 * resource.
	 *
	 * @return false only when none of them gave a config
	 */
	public boolean load(Context context, String configURL, int configCacheResourceId, boolean networkConnected) {
		Log.d(TAG, "load (" + configURL + ")");
		this.context = context;
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(1);
		setCache(context, true);
		setHostType("configHost");
		setUrl(configURL);

		// A source counts only if it also parsed: first the network (when connected), then the
		// cache, then the bundled resource. Short-circuiting tries a later source only when every
		// earlier one failed.
		if (!(networkConnected && load() && configParsed) && !(loadFromCache() && configParsed))
			loadFromResourceSingleThread(context, configCacheResourceId);
		return configParsed;
	}

	/**
	 * @return the attribute of the section, or null when the section or attribute is absent
	 */
	public String getValue(String elementName, String attributeName) {
		Element element = config.get(elementName);
		// hasAttribute is checked because getAttribute gives an empty string for a missing
		// attribute.
		return (element != null && element.hasAttribute(attributeName)) ? element.getAttribute(attributeName) : null;
	}

	public boolean hasValue(String elementName, String attributeName) {
		Element element = config.get(elementName);
		return element != null && element.hasAttribute(attributeName);
	}

	/**
	 * @return the texts of the section's sub-elements of that name, empty when the section is absent
	 */
	public String[] getArray(String elementName, String subElement) {
		ArrayList<String> arrayList = new ArrayList<String>();
		Element element = config.get(elementName);
		if (element != null) {
			NodeList list = element.getElementsByTagName(subElement);
			for (int n = 0; n < list.getLength(); n++) {
				// getElementsByTagName matches descendants at any depth, in document order.
				arrayList.add(list.item(n).getTextContent());
			}
		}
		return arrayList.toArray(new String[arrayList.size()]);
	}
}
