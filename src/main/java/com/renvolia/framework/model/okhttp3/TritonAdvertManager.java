package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import com.renvolia.framework.controller.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>
 * <b>TritonAdvertManager</b> Android class managing the request for VAST ads from Triton endpoints.<br>
 * </p>
 * <p>
 * TritonAdvertManager is a class that manages the request for VAST ads from Triton endpoints.<br>
 * </p>
 */

public class TritonAdvertManager extends Observable implements Observer {

    private static final String TAG = TritonAdvertManager.class.getSimpleName();

    // PROPERTIES - singleton instance
    private static TritonAdvertManager instance = null;

    // PROPERTIES - internals
    private MainApplication app = MainApplication.getInstance();
    private TritonAdvertFeed tritonAdvertFeed;
    private TritonAdvertManager.TritonAdvertManagerListener listener;
    private int durationMs = 0;
    private OkHttpClient client;

    // PROPERTIES - timers and Handlers
    private Runnable onAdvertDisplayTimerTask = new Runnable() {
        @Override
        public void run() {
            // display advert timer expired, hide ad
            Log.d(TAG, "onAdvertDisplayTimerTask()");
            // Runs on the application handler after durationMs; a listener that was never set
            // makes this throw.
            listener.onHideAd();
        }
    };

    // CONSTRUCTOR - based on Singleton pattern
    protected TritonAdvertManager() {}

    // GETTERS & SETTERS - based on Singleton pattern
    public static TritonAdvertManager getInstance() {
        if (instance == null) {
            instance = new TritonAdvertManager();
        }
        return instance;
    }

    // METHODS - public
    public void setListener(TritonAdvertManager.TritonAdvertManagerListener listener) {
        Log.d(TAG, "setListener()");
        this.listener = listener;
    }

    public void requestAd(String vastAdUrl, int durationMs) {
        Log.d(TAG, "requestAd(" + vastAdUrl + ", " + durationMs + ")");

        this.durationMs = durationMs;

        if (tritonAdvertFeed == null) {
            // create feed
            tritonAdvertFeed = new TritonAdvertFeed();
            tritonAdvertFeed.setUpdateInterval(Feed.FEED_NO_UPDATE);
            // Zero allowed load errors and an update interval of -1 make each request a single
            // fetch.
            tritonAdvertFeed.setMaxLoadErrors(0);
        } else {
            // stop feed if already running
            tritonAdvertFeed.stopFeed();
        }

        // observe feed for updates
        tritonAdvertFeed.addObserver(this);

        // start feed
        tritonAdvertFeed.setUrl(vastAdUrl);
        tritonAdvertFeed.startFeed();
    }

    // METHODS - from implementing Observer
    @Override
    public void update(Observable observable, Object data) {
        if (observable == tritonAdvertFeed) {
            Log.d(TAG, "observable == tritonAdvertFeed");
            // stop tritonAdvertFeed
            tritonAdvertFeed.deleteObserver(this);
            // Stopping after the first result means each requestAd call yields at most one
            // display.
            tritonAdvertFeed.stopFeed();
            // display advert
            listener.onDisplayAd((TritonAdvert) data);
            // set advert display timer
            setAdvertDisplayTimer();
        }
    }

    // METHODS - timers and Handlers
    protected void setAdvertDisplayTimer() {
        Log.d(TAG, "setAdvertDisplayTimer()");
        Log.d(TAG, "durationMs: " + durationMs);
        // Removing first restarts the countdown, so only the latest ad's duration hides the ad.
        app.handler.removeCallbacks(onAdvertDisplayTimerTask);
        app.handler.postDelayed(onAdvertDisplayTimerTask, durationMs);
    }

    protected void stopAdvertDisplayTimer() {
        Log.d(TAG, "stopAdvertDisplayTimer()");
        app.handler.removeCallbacks(onAdvertDisplayTimerTask);
    }

    // METHODS - send tracking events for Triton ad
    public void sendTrackingEvents(final ArrayList<String> trackingEvents) {
        Log.d(TAG, "sendTrackingEvents()");

        // Tracking requests run on a background thread because execute() blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (trackingEvents != null) {

                    if (client == null) {
                        // The client is built lazily and reused; concurrent calls may each build
                        // one since this is unsynchronized.
                        client = app.buildClient();
                    }

                    for (String trackingEventUrl : trackingEvents) {
                        Log.d(TAG, "Request: " + trackingEventUrl.trim());

                        // create request
                        Request request = new Request.Builder().url(trackingEventUrl).build();

                        // execute single request
                        try {
                            // Non-200 codes are only logged; IO failures are ignored and the loop
                            // moves to the next URL.
                            Response response = client.newCall(request).execute();
                            if (response.code() == 200) {
                                Log.d(TAG, "Response: " + response.code());
                            } else {
                                Log.e(TAG, "Response: " + response.code());
                            }
                            response.close();
                        } catch (IOException e) { /* do nothing */ }

                    }
                }
            }
        }).start();

    }


    // INTERFACES
    public interface TritonAdvertManagerListener {
        void onDisplayAd(TritonAdvert companionAds);
        void onHideAd();
    }

}
