package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads a Triton VAST document and notifies its observers of the TritonAdvert that
 * TritonContentHandler parses from it.
 */
public class TritonAdvertFeed extends Feed {

	private static final String TAG = "TritonAdvertFeed";

	@Override
	public void parseData(InputStream instream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace aware, so the handler gets local names and namespace URIs.
			factory.setNamespaceAware(true);
			TritonAdvert advert = new TritonAdvert();
			factory.newSAXParser().parse(instream, new TritonContentHandler(advert));
			setChanged();
			notifyObservers(advert);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}
}
