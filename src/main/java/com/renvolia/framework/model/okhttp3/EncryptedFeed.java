package com.renvolia.framework.model.okhttp3;

import java.io.InputStream;

/**
 * A feed whose body is encrypted. The framework holds no cipher or key for it, so each body (from
 * the network, the cache or the bundled resource) is handed to parseDecryptedData as it comes.
 */
public class EncryptedFeed extends Feed {

	@Override
	public void parseData(InputStream instream) {
		parseDecryptedData(instream);
	}

	/**
	 * Subclasses override this. Here the body is ignored and no observer is notified.
	 */
	public void parseDecryptedData(InputStream instream) {
	}
}
