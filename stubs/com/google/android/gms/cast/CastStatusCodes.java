// Stand-in for play-services-cast 8.4.0's CastStatusCodes, which no registry here serves: the result
// code that the cast receiver stand-in (VideoCastManager) gives a media load.
package com.google.android.gms.cast;

public final class CastStatusCodes {

	public static final int SUCCESS = 0;

	private CastStatusCodes() {
	}
}
