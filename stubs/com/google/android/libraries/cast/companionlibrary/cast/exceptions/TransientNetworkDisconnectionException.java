// Stand-in for the Cast companion library's TransientNetworkDisconnectionException, which no registry here serves:
// a call made while the link to the cast device is briefly lost (the stand-in, having no network, never loses it).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

	public TransientNetworkDisconnectionException() {
	}

	public TransientNetworkDisconnectionException(String message) {
		super(message);
	}
}
