// Stand-in for the Cast companion library's NoConnectionException, which no registry here serves:
// a call made while no cast device is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

	public NoConnectionException() {
	}

	public NoConnectionException(String message) {
		super(message);
	}
}
