// Stand-in for play-services-cast 8.4.0's ApplicationMetadata, which no registry here serves: the
// receiver application that the cast receiver stand-in (VideoCastManager) reports as connected.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

	private final String applicationId;
	private final String name;

	/**
	 * No getters here, unlike play-services.
	 */
	public ApplicationMetadata(String applicationId, String name) {
		this.applicationId = applicationId;
		this.name = name;
	}
}
