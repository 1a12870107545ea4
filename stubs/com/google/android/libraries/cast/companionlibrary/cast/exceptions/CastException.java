// Stand-in for the Cast companion library's CastException, which no registry here serves:
// a cast request the receiver cannot carry out.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

	public CastException() {
	}

	public CastException(String message) {
		super(message);
	}
}
