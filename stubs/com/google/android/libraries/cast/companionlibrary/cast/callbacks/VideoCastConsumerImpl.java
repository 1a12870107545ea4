// Stand-in for the Cast companion library's VideoCastConsumerImpl, which no registry here serves:
// the callbacks the VideoCastManager stand-in makes, each doing nothing until overridden.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {

	public void onConnected() {
	}

	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
	}

	public void onApplicationDisconnected(int errorCode) {
	}

	public void onDisconnected() {
	}

	public void onConnectionSuspended(int cause) {
	}

	public void onConnectivityRecovered() {
	}

	public void onFailed(int resourceId, int statusCode) {
	}

	public void onMediaLoadResult(int statusCode) {
	}

	public void onRemoteMediaPlayerMetadataUpdated() {
	}

	public void onRemoteMediaPlayerStatusUpdated() {
	}

	public void onMediaQueueOperationResult(int operationId, int statusCode) {
	}
}
