package com.renvolia.framework.player;

import android.content.Context;

import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Utils;

import java.util.Observable;

/*This class polls the application for network type, metadata, player state and errors
 * and notifies its observers whenever one of them changes
 */
public class StreamingServiceMonitor extends Observable implements Runnable {

	private StreamingApplication app;
	private Context context;

	// how fast will we refresh our data
	private static final int FEED_THREAD_UPDATE_TIME = 175;
	// stores latest metadata retrieved from the application
	private String currentMetadata = null;
	// stores latest player state retrieved from the application
	private PlayerState currentPlayerState = PlayerState.IDLE;
	// stores network type
	private boolean currentNetworkWifi = true;
	// used to update data
	private volatile Thread updateThread;

	public StreamingServiceMonitor(StreamingApplication mainApp) {
		context = mainApp.getApplicationContext();
		app = mainApp;
	}

	/**
	 * Start the polling thread if it is not already running.
	 */
	public synchronized void startMonitor() {
		if (updateThread == null) {
			updateThread = new Thread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Clearing the field first makes the run loop exit at its next check; the interrupt cuts short
	 * the current sleep.
	 */
	public synchronized void stopMonitor() {
		if (updateThread != null) {
			Thread old = updateThread;
			updateThread = null;
			old.interrupt();
		}
	}

	/**
	 * Loop sending changed data to observers until the monitor is stopped.
	 */
	public void run() {
		currentNetworkWifi = Utils.isNetworkWiFi(context);

		// The loop keeps running only while this thread is still the registered one, so a stopped
		// or replaced thread exits.
		while (Thread.currentThread() == updateThread) {
			// The network type is compared only while connected, so a disconnect alone sends no
			// Wi-Fi change.
			if (Utils.isNetworkConnected(context)) {
				boolean networkIsWifi = Utils.isNetworkWiFi(context);
				if (currentNetworkWifi != networkIsWifi) {
					setChanged();
					notifyObservers(networkIsWifi);
				}
				currentNetworkWifi = networkIsWifi;
			}
			String metadata = app.getMetadata();
			// Null metadata and changes that differ only in letter case are not reported.
			if (metadata != null && (currentMetadata == null || !metadata.equalsIgnoreCase(currentMetadata))) {
				currentMetadata = metadata;
				setChanged();
				notifyObservers(metadata);
			}

			PlayerState playerState = app.getPlayerState();
			if (playerState != currentPlayerState) {
				currentPlayerState = playerState;
				setChanged();
				notifyObservers(playerState);
			}

			String error = app.getError();
			if (error != null) {
				// An error stops the monitor; the loop still finishes this pass and then sends
				// STOPPED after the exception.
				stopMonitor();
				setChanged();
				notifyObservers(new Exception(error));
			}

			try {
				Thread.sleep(FEED_THREAD_UPDATE_TIME);
			} catch (InterruptedException e) {
			}
		}

		// STOPPED is always sent when the loop ends, whatever caused the stop, and kept as the state
		// last sent, so a restarted monitor sends the player's state again.
		currentPlayerState = PlayerState.STOPPED;
		setChanged();
		notifyObservers(PlayerState.STOPPED);
	}

	/**
	 * The next non-null metadata is then reported even if it matches the last value sent.
	 */
	public void clearMetadata() {
		currentMetadata = null;
	}
}
