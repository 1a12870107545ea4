package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * The lock-screen remote control client, over android.media.RemoteControlClient where the device has
 * one (API 14 and up); below that its calls do nothing.
 */
public class RemoteControlClientCompat {

	/** The client, null below API 14. */
	final RemoteControlClient actualRemoteControlClient;

	public RemoteControlClientCompat(final PendingIntent mediaButtonIntent) {
		// Below API 14 the client stays null, and every method here checks for that, so no
		// RemoteControlClient call is made on older devices.
		actualRemoteControlClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? new RemoteControlClient(mediaButtonIntent) : null;
	}

	/** @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* flags */
	public void setTransportControlFlags(final int transportControlFlags) {
		if (actualRemoteControlClient != null) {
			actualRemoteControlClient.setTransportControlFlags(transportControlFlags);
		}
	}

	/** @param state a RemoteControlClient.PLAYSTATE_* state */
	public void setPlaybackState(final int state) {
		if (actualRemoteControlClient != null) {
			actualRemoteControlClient.setPlaybackState(state);
		}
	}

	/**
	 * @param startEmpty whether the metadata starts empty rather than from the current
	 * @return an editor whose apply() sets the metadata put in it
	 */
	public MetadataEditorCompat editMetadata(final boolean startEmpty) {
		// Below API 14 the editor wraps null: its puts still chain and apply does nothing, so
		// callers need no version check of their own.
		return new MetadataEditorCompat(actualRemoteControlClient != null
				? actualRemoteControlClient.editMetadata(startEmpty) : null);
	}

	/**
	 * Editor of the client's metadata; the keys are MediaMetadataRetriever.METADATA_KEY_* and
	 * METADATA_KEY_ARTWORK.
	 */
	public static class MetadataEditorCompat {

		/** The artwork key, RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK. */
		public static final int METADATA_KEY_ARTWORK = 100;

		/**
		 * Null below API 14, when there was no client to give an editor.
		 */
		private final RemoteControlClient.MetadataEditor actualMetadataEditor;

		MetadataEditorCompat(final RemoteControlClient.MetadataEditor actualMetadataEditor) {
			this.actualMetadataEditor = actualMetadataEditor;
		}

		public MetadataEditorCompat putString(final int key, final String value) {
			if (actualMetadataEditor != null) {
				actualMetadataEditor.putString(key, value);
			}
			// Returns this so several puts can be chained into one apply().
			return this;
		}

		public MetadataEditorCompat putLong(final int key, final long value) {
			if (actualMetadataEditor != null) {
				actualMetadataEditor.putLong(key, value);
			}
			return this;
		}

		public MetadataEditorCompat putBitmap(final int key, final Bitmap bitmap) {
			if (actualMetadataEditor != null) {
				actualMetadataEditor.putBitmap(key, bitmap);
			}
			return this;
		}

		/**
		 * The puts reach the client only here; an editor never applied changes nothing.
		 */
		public void apply() {
			if (actualMetadataEditor != null) {
				actualMetadataEditor.apply();
			}
		}
	}
}
