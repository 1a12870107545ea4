// Stand-in for play-services-cast 8.4.0's CastMediaControlIntent, which no registry here serves: the
// media route control category of a cast receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		return CATEGORY_CAST + "/" + applicationId;
	}
}
