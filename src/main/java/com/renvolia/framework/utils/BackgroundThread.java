/*
 * Runs a Looper on its own thread so work can be posted to it through the Handler created on that
 * thread.
 */
package com.renvolia.framework.utils;

import android.os.Handler;
import android.os.Looper;

public class BackgroundThread extends Thread {

	private Handler handler = null;

	public BackgroundThread() {
		super();
	}

	public BackgroundThread(String threadName) {
		super(threadName);
	}

	@Override
	public void run() {
		try {
			Looper.prepare();
			handler = new Handler();
			if (handler == null) {
                Log.e("handler == null");
                handler = new Handler();
			}
			Looper.loop();
		} catch (Throwable t) {
			Log.e("Halted due to an error", t);
		}
	}

	/**
	 * Returns null until run has prepared the Looper and created the handler, so callers must wait
	 * after start().
	 */
	public Handler getHandler() {
		return handler;
	}

}
