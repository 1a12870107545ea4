package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * A manager class for any AIM advert implementation.
 */
public class AimAdvertManager extends Observable implements Observer, AudioEventListener {

    /* Data */
    private static final String TAG = AimAdvertManager.class.getSimpleName();

    /* Instance */
    private static AimAdvertManager instance = null;
    /**
     * Captured once when the instance is built, so MainApplication must already exist before the
     * first getInstance() call.
     */
    private MainApplication app = MainApplication.getInstance();

    /* Listener */
    private AimAdvertManagerListener listener;

    /**
     * Callbacks are made on whatever thread delivers the audio event, and any exception they throw
     * is caught and logged, so a listener fault never stops the pre-roll flow.
     */
    public interface AimAdvertManagerListener {
        void onPreRollStarted(AimAdvert advert);
        void onPreRollStopped(AimAdvert advert);
    }

    /* Tracking event types */
    public static final String TRACKING_CLICK_TYPE = "click";
    public static final String TRACKING_IMPRESSION_COMPLETE_TYPE = "impression.complete";
    public static final String TRACKING_IMPRESSION_MIDPOINT_TYPE = "impression.midpoint";
    public static final String TRACKING_IMPRESSION_TYPE = "impression";
    public static final String TRACKING_IMPRESSION_1ST_QUARTILE_TYPE = "impression.firstQuartile";
    public static final String TRACKING_IMPRESSION_3RD_QUARTILE_TYPE = "impression.thirdQuartile";
    public static final String TRACKING_IMPRESSION_START_TYPE = "impression.start";

    /* Variables */
    private AimAdvertFeed aimAdvertFeed;
    private String preRollAdUnitId;
    private String preRollAdType;
    private AimAdvert preRollAdvert;
    private OkHttpClient client;
    private boolean onDemand = false;
    /**
     * When false, getAdvert returns the first advert of the matching unit unchecked; the
     * type-based and list lookups always check validity regardless.
     */
    private boolean checkAdValidity = true;

    /**
     * Singleton pattern implemented here.
     */
    protected AimAdvertManager() {
    }

    /**
     * Create and return single instance if it currently does not exist.
     *
     * @return The instance.
     */
    public static AimAdvertManager getInstance()
    {
        // Lazy creation with no locking, so the first call should come from a single thread or two
        // instances can be created.
        if (instance == null) {
            instance = new AimAdvertManager();
        }
        return instance;
    }

    /**
     * Store a reference to the feed.
     *
     * @param aimAdvertFeed - The AIM advert feed.
     */
    public void setAdvertFeed(AimAdvertFeed aimAdvertFeed) {
        Log.d(TAG, "setAdvertFeed()");
        this.aimAdvertFeed = aimAdvertFeed;
    }

    /**
     * Set the feed URL from a template string, filling in its placeholders.
     *
     * @param aimAdvertsUrl - A string containing the feed URL.
     * @param adUnitIds - The advert unit IDs to insert into the URL, if not null.
     */
    public void setAdvertFeedUrl(String aimAdvertsUrl, String adUnitIds) {
        Log.d(TAG, "setAdvertFeed("+ aimAdvertsUrl +")");

        // Determine country to request AIM adverts for:
        String country = Locale.getDefault().getCountry();

        // The SIM country is preferred, then the network country, then the locale country; a
        // two-letter value is the only one accepted, so empty or odd values fall through to the
        // next source.
        TelephonyManager telephonyMgr =(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);

        if(telephonyMgr != null) {
            String c = telephonyMgr.getSimCountryIso();

            if(c == null || c.length() != 2) {
                c = telephonyMgr.getNetworkCountryIso();

                if(c != null && c.length() == 2) {
                    country = c;
                }
            } else {
                country = c;
            }
        }

        // Each placeholder is left in the URL as-is when its value is unavailable, e.g. "#AAID#"
        // stays when there is no advertising ID.
        if (adUnitIds != null) {
            aimAdvertsUrl = aimAdvertsUrl.replace("#AD_UNIT_IDS#", adUnitIds);
        }
        // Lower-cased so a locale country of "GB" and a SIM value of "gb" produce the same URL.
        aimAdvertsUrl = aimAdvertsUrl.replace("#COUNTRY#", country.toLowerCase());
        aimAdvertsUrl = aimAdvertsUrl.replace("#BUNDLE_ID#", app.getPackageName());

        // Add the advertising ID:
        AdvertisingIdClient.Info info = app.getAndroidAdvertisingId();

        // The advertising ID lookup may yield null, in which case both AAID placeholders stay
        // unreplaced.
        if (info != null) {
            aimAdvertsUrl = aimAdvertsUrl.replace("#AAID#", info.getId());
            aimAdvertsUrl = aimAdvertsUrl.replace("#AAID_LIMIT_TRACKING#", String.valueOf(info.isLimitAdTrackingEnabled()));
        }

        Log.d(TAG, "aimAdvertsUrl: " + aimAdvertsUrl);

        // Set the feed URL:
        if (aimAdvertFeed != null) {
            aimAdvertFeed.setUrl(aimAdvertsUrl);
        } else {
            Log.e(TAG, "AIM Adverts feed not set up");
        }
    }

    public String getAdvertFeedUrl() {
        if (aimAdvertFeed != null) {
            return aimAdvertFeed.getUrl();
        } else {
            return null;
        }
    }

    /**
     * The first value sets the load, read and connect timeouts for the feed itself and the second
     * sets all three for advert audio downloads; with no feed set, nothing happens.
     */
    public void setAdvertFeedTimeout(int timeoutAdMs, int timeoutAudioMs) {
        if (aimAdvertFeed != null) {
            aimAdvertFeed.setLoadTimeout(timeoutAdMs);
            aimAdvertFeed.setReadTimeout(timeoutAdMs);
            aimAdvertFeed.setConnectTimeout(timeoutAdMs);

            aimAdvertFeed.setAimAdvertAudioLoadTimeout(timeoutAudioMs);
            aimAdvertFeed.setAimAdvertAudioReadTimeout(timeoutAudioMs);
            aimAdvertFeed.setAimAdvertAudioConnectTimeout(timeoutAudioMs);
        }
    }

    /**
     * Set the listener
     *
     * @param listener
     */
    public void setListener(AimAdvertManagerListener listener) {
        Log.d(TAG, "setListener()");
        this.listener = listener;
    }

    /**
     * Set the pre-roll advert unit ID to request from the advert feed.
     *
     * @param adUnitId - A String containing the advert unit ID to request.
     */
    public void setPreRollAdUnitId(String adUnitId) {
        // The unit ID and the type are mutually exclusive: setting one clears the other, and
        // update() uses the unit ID when it is non-null and falls back to the type otherwise.
        Log.d(TAG, "setPreRollAdUnitId()");
        this.preRollAdUnitId = adUnitId;
        this.preRollAdType = null;
    }

    /**
     * Set the pre-roll advert type to request from the advert feed.
     *
     * @param adType - A String containing the advert type to request.
     */

    public void setPreRollAdType(String adType) {
        Log.d(TAG, "setPreRollAdType()");
        this.preRollAdType = adType;
        this.preRollAdUnitId = null;
    }

    /**
     * Get whether ads are checked for validity.
     *
     * @return - True if ad checking is enabled, otherwise false.
     */
    public boolean isCheckAdValidity() {
        return checkAdValidity;
    }

    /**
     * Choose whether ads are checked for validity. Defaults to true.
     */
    public void setCheckAdValidity(boolean checkAdValidity) {
        this.checkAdValidity = checkAdValidity;
    }

    /**
     * Start streaming with a pre-roll advert - plays the first available advert.
     */
    public void startStreamingWithPreRoll() {
        Log.d(TAG, "startStreamingWithPreRoll()");
        onDemand = false;

        // Load the AIM adverts:
        if (aimAdvertFeed != null) {
            // Stopping first drops any load already in flight, so only the new response reaches
            // update(); with no feed, playback starts straight away with no pre-roll.
            aimAdvertFeed.stopFeed();
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.startFeed();
        } else {
            MainApplication.getInstance().startStreaming();
        }
    }

    /**
     * Start streaming with a pre-roll advert - plays the first available advert.
     *
     * @param adUnitId - The advert unit ID of the pre-roll to load.
     */
    public void startStreamingWithPreRollId(String adUnitId) {
        // Unlike the other start methods, this one looks the advert up in the feed already loaded
        // and does not reload it.
        if (this.app != null) {
            Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
            onDemand = false;
            setPreRollAdUnitId(adUnitId);
            AimAdvert ad = getAdvert(adUnitId);
            Log.d(TAG, "ad: " + ad);

            // The audio is requested only when a playable advert and a feed both exist; otherwise
            // the pre-roll URL is cleared so playback starts without one.
            if (ad != null && ad.getAudioUrl() != null && aimAdvertFeed != null) {
                preRollAdvert = ad;

                Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
                aimAdvertFeed.addObserver(this);
                aimAdvertFeed.requestAudio(ad.getAudioUrl());
            } else {
                Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
                app.setPreRollUrl(null);

                Log.d(TAG, "app.startStreaming();");
                app.startStreaming();
            }
        }
    }

    /**
     * Start streaming with a pre-roll advert - plays the first available advert.
     *
     * @param adType - The advert type of the pre-roll to load.
     */
    public void startStreamingWithPreRollType(String adType) {
        Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
        onDemand = false;
        setPreRollAdType(adType);
        AimAdvert ad = getAdvertByType(adType);
        Log.d(TAG, "ad: " + ad);

        // Assumes currentStation is set in the no-advert branch and aimAdvertFeed is non-null in
        // the advert branch, since neither is checked here.
        if (ad == null || ad.getAudioUrl() == null) {
            Log.d(TAG, "No pre-roll ad for station " + app.currentStation.getValue("id"));
            app.setPreRollUrl(null);

            Log.d(TAG, "app.startStreaming();");
            app.startStreaming();
        } else {
            preRollAdvert = ad;

            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        }
    }

    /**
     * Start on demand with a pre-roll advert - plays the first available advert.
     */
    public void startOnDemandWithPreRoll() {
        Log.d(TAG, "startOnDemandWithPreRoll()");
        onDemand = true;

        // Load the AIM adverts:
        if (aimAdvertFeed != null) {
            aimAdvertFeed.stopFeed();
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.startFeed();
        } else {
            MainApplication.getInstance().startOnDemand();
        }
    }

    /**
     * Start on demand with a pre-roll advert - plays the first available advert.
     *
     * @param adUnitId - The advert unit ID of the pre-roll to load.
     */
    public void startOnDemandWithPreRollId(String adUnitId) {
        Log.d(TAG, "startOnDemandWithPreRollId(String preRollAdUnitId)");
        onDemand = true;
        setPreRollAdUnitId(adUnitId);
        AimAdvert ad = getAdvert(adUnitId);
        Log.d(TAG, "ad: " + ad);

        if (ad == null || ad.getAudioUrl() == null) {
            Log.d(TAG, "No pre-roll ad for on demand content");
            app.setPreRollOnDemandUrl(null);

            Log.d(TAG, "app.startOnDemand();");
            app.startOnDemand();
        } else {
            preRollAdvert = ad;

            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        }
    }

    /**
     * Start on demand with a pre-roll advert - plays the first available advert.
     *
     * @param adType - The advert type of the pre-roll to load.
     */
    public void startOnDemandWithPreRollType(String adType) {
        Log.d(TAG, "startOnDemandWithPreRoll(String preRollAdUnitId)");
        onDemand = true;
        setPreRollAdType(adType);
        AimAdvert ad = getAdvertByType(adType);
        Log.d(TAG, "ad: " + ad);

        if (ad == null || ad.getAudioUrl() == null) {
            Log.d(TAG, "No pre-roll ad for on demand content");
            app.setPreRollOnDemandUrl(null);

            Log.d(TAG, "app.startOnDemand();");
            app.startOnDemand();
        } else {
            preRollAdvert = ad;

            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        }
    }

    /**
     * Get the AIM advert with the specified advert unit ID.
     *
     * @param adUnitId - The AIM advert unit ID to check for.
     * @return - The AIM advert, otherwise null.
     */
    public AimAdvert getAdvert(String adUnitId) {
        Log.d(TAG, "getAdvert("+ adUnitId +")");

        // Iterate through the adverts in the feed and return the first valid advert with the matching advert unit ID:
        if (aimAdvertFeed != null) {
            ArrayList<AimAdvertAdUnit> adUnits = aimAdvertFeed.getAdUnits();

            for (AimAdvertAdUnit adUnit : adUnits) {
                // The unit ID is compared with equals on the feed value, so a unit with a null ID
                // would throw here.
                if (adUnit.getId().equals(adUnitId)) {
                    ArrayList<AimAdvert> ads = adUnit.getAdverts();

                    for (AimAdvert ad : ads) {
                        // Only return the first advert that is valid (if checking is enabled):
                        if (!checkAdValidity || ad.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + ad.getId());
                            return ad;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the AIM advert with the specified advert type.
     *
     * @param adType - The AIM advert type to check for.
     * @return - The AIM advert, otherwise null.
     */
    public AimAdvert getAdvertByType(String adType) {
        Log.d(TAG, "getAdvertByType("+ adType +")");

        // Iterate through the adverts in the feed and return the first valid advert with the matching type:
        if (aimAdvertFeed != null) {
            ArrayList<AimAdvertAdUnit> adUnits = aimAdvertFeed.getAdUnits();

            for (AimAdvertAdUnit adUnit : adUnits) {
                if (adUnit.getType().equals(adType)) {
                    ArrayList<AimAdvert> ads = adUnit.getAdverts();

                    for (AimAdvert ad : ads) {
                        // Only return the first advert that is valid:
                        if (ad.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + ad.getId());
                            return ad;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the AIM adverts with the specified advert unit ID.
     *
     * @param adUnitId - The AIM advert unit ID to check for.
     * @return - The AIM adverts, otherwise null.
     */
    public ArrayList<AimAdvert> getAdverts(String adUnitId) {
        Log.d(TAG, "getAdverts("+ adUnitId +")");

        // Find the first advert unit with the matching ID and return its valid adverts:
        if (aimAdvertFeed != null) {
            ArrayList<AimAdvertAdUnit> adUnits = aimAdvertFeed.getAdUnits();

            for (AimAdvertAdUnit adUnit : adUnits) {
                if (adUnit.getId().equals(adUnitId)) {
                    ArrayList<AimAdvert> ads = adUnit.getAdverts();
                    ArrayList<AimAdvert> validAds = new ArrayList<>();

                    for (AimAdvert ad : ads) {
                        // Only include adverts that are valid:
                        if (ad.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + ad.getId());
                            validAds.add(ad);
                        }
                    }

                    // Only the first matching unit is used, and it can yield an empty list; null
                    // means there is no feed or no unit matched.
                    return validAds;
                }
            }
        }

        return null;
    }

    /**
     * Get the AIM adverts with the specified advert type.
     *
     * @param adType - The AIM advert type to check for.
     * @return - The AIM adverts, otherwise null.
     */
    public ArrayList<AimAdvert> getAdvertsByType(String adType) {
        Log.d(TAG, "getAdvertsByType("+ adType +")");

        // Find the first advert unit with the matching type and return its valid adverts:
        if (aimAdvertFeed != null) {
            ArrayList<AimAdvertAdUnit> adUnits = aimAdvertFeed.getAdUnits();

            for (AimAdvertAdUnit adUnit : adUnits) {
                if (adUnit.getType().equals(adType)) {
                    ArrayList<AimAdvert> ads = adUnit.getAdverts();
                    ArrayList<AimAdvert> validAds = new ArrayList<>();

                    for (AimAdvert ad : ads) {
                        // Only include adverts that are valid:
                        if (ad.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + ad.getId());
                            validAds.add(ad);
                        }
                    }

                    return validAds;
                }
            }
        }

        return null;
    }

    /**
     * Called first with a JSONArray once the feed has loaded, then with a String path or URL once
     * the advert audio has loaded; any other argument is treated as an audio failure.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Check if an advert feed was received:
        if (o == aimAdvertFeed) {
            Log.d(TAG, "AIM Adverts updated");

            // Any current playback is stopped, so the start at the end of this method begins again
            // with the chosen pre-roll or with none.
            if (app.isPlaying()) {
                app.stopStreaming();
            }

            if (app.isOnDemandPlaying()) {
                app.stopOnDemand();
            }

            // Check that the object is a JSON array:
            if (arg != null && arg.getClass() == JSONArray.class) {
                AimAdvert ad;

                // Get the pre-roll ad, if set:
                if (preRollAdUnitId != null) {
                    Log.d(TAG, "Getting ads for " + preRollAdUnitId + " ad unit ID");
                    ad = getAdvert(preRollAdUnitId);
                } else {
                    Log.d(TAG, "Getting ads for " + preRollAdType);
                    ad = getAdvertByType(preRollAdType);
                }

                Log.d(TAG, "ad: " + ad);

                // Get the pre-roll audio if the advert exists:
                if (ad == null || ad.getAudioUrl() == null) {
                    // Start playback without the pre-roll ad:
                    if (onDemand) {
                        Log.d(TAG, "No pre-roll ad for on demand content");
                        app.setPreRollOnDemandUrl(null);
                    } else {
                        Log.d(TAG, "No pre-roll ad for station " + app.currentStation.getValue("id"));
                        app.setPreRollUrl(null);
                    }
                } else {
                    preRollAdvert = ad;

                    // Request the pre-roll ad audio:
                    Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
                    aimAdvertFeed.requestAudio(ad.getAudioUrl());
                    // Returning here keeps the observer registered so the audio result comes back
                    // to this method; playback only starts on that second call.
                    return;
                }
            } else if (arg != null && arg.getClass() == String.class) {
                // Add a listener to send analytics:
                Log.d(TAG, "AIM Adverts audio loaded ("+ arg +")");
                // Registered only after the audio has loaded, and removed again on
                // PRE_ROLL_STOPPED.
                app.addAudioEventListener(this);

                if (onDemand) {
                    // Set the pre-roll ad:
                    app.setPreRollOnDemandUrl((String)arg);
                } else {
                    // Set the pre-roll ad:
                    app.setPreRollUrl((String)arg);
                }
            } else {
                Log.e(TAG, "AIM Adverts audio failed to load");

                if (onDemand) {
                    // Start playback without the pre-roll ad:
                    app.setPreRollOnDemandUrl(null);
                } else {
                    // Start playback without the pre-roll ad:
                    app.setPreRollUrl(null);
                }
            }
        }

        Log.d(TAG, "app.startStreaming();");
        if (onDemand) {
            app.startOnDemand();
        } else {
            app.startStreaming();
        }

        // Every path that gets here ends observation, so a later feed refresh does not restart
        // playback.
        aimAdvertFeed.deleteObserver(this);
    }

    /**
     * Send tracking events for the AIM advert - defaults to sending impression events.
     *
     * @param trackingEvents - A list of AimAdvertTrackingEvent containing the tracking to send.
     */
    @Deprecated
    public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents) {
        Log.d(TAG, "sendTrackingEvents()");
        sendTrackingEvents(trackingEvents, TRACKING_IMPRESSION_TYPE);
    }

    /**
     * Send tracking events for the AIM advert given an event type.
     *
     * @param trackingEvents - A list of AimAdvertTrackingEvent containing the tracking to send.
     * @param eventType - The type of tracking events to send.
     */
    public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents, final String eventType) {
        Log.d(TAG, "sendTrackingEvents()");

        // Create the request:
        new Thread(new Runnable() {
            public void run() {
                if (trackingEvents != null) {
                    // Create the client:
                    if (client == null) {
                        // The client is created lazily and shared between calls; concurrent
                        // threads may each build one.
                        client = app.buildClient();
                    }

                    // Iterate through the tracking events:
                    for (AimAdvertTrackingEvent t : trackingEvents) {
                        // Only events whose type matches, ignoring case, and that have a URL are
                        // fired; e.g. the "impression" filter does not send "impression.start".
                        if (t.getType() != null && t.getType().equalsIgnoreCase(eventType) && t.getUrl() != null) {
                            Log.d(TAG, "Request: "+ t.getUrl());
                            Request request = new Request.Builder().url(t.getUrl()).build();

                            // Make the request synchronously:
                            try {
                                Response response = client.newCall(request).execute();

                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    Log.d(TAG, "Response: "+ response.code());
                                } else {
                                    Log.e(TAG, "Response: "+ response.code());
                                }
                                response.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void audioEventReceived(AudioEvent evt) {
        Log.d(TAG, "audioEventReceived()");
        Log.d(TAG, "state: " + evt.state.name());
        Log.d(TAG, "type: " + evt.type.name());

        // Send analytics and tracking for each pre-roll playback stage:
        switch (evt.state) {
            case PRE_ROLL_STARTED:
                // preRollAdvert is assumed to be set by the time a pre-roll event arrives, and is
                // reused for every event stage.
                if (preRollAdvert.getId() != null) {
                    Log.d(TAG, "sendAnalyticsAdvertAppear(" + preRollAdvert.getId() + ")");
                    app.analytics.sendAnalyticsAdvertAppear(preRollAdvert.getId());
                }

                // Both the plain impression and the start impression are sent when playback
                // starts, as separate event types.
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_TYPE);
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_START_TYPE);

                // Send the impression pixel for the companion:
                if (preRollAdvert.getCompanion() != null) {
                    sendTrackingEvents(preRollAdvert.getCompanion().getTrackingEvents(), TRACKING_IMPRESSION_TYPE);
                }

                try {
                    if (listener != null) {
                        listener.onPreRollStarted(preRollAdvert);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                }

                break;
            case PRE_ROLL_1ST_QUARTILE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_1ST_QUARTILE_TYPE);
                break;
            case PRE_ROLL_MIDPOINT:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_MIDPOINT_TYPE);
                break;
            case PRE_ROLL_3RD_QUARTILE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_3RD_QUARTILE_TYPE);
                break;
            case PRE_ROLL_COMPLETE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_COMPLETE_TYPE);
                break;
            case PRE_ROLL_STOPPED:
                app.removeAudioEventListener(this);

                try {
                    if (listener != null) {
                        listener.onPreRollStopped(preRollAdvert);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
