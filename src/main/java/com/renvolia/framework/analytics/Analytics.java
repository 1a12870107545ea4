package com.renvolia.framework.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private static final int GA_DEFAULT_DISPATCH_PERIOD_SECS = 5;

	// general
	protected	String	appName;
    protected   Context appContext;

	// google analytics
	public		boolean		useGoogleAnalytics		= 	false;

	public		static		GoogleAnalytics			analytics 	= null;
	public		static		Tracker					tracker		= null;

	// flurry
	public		boolean		useFlurryAnalytics		= 	false;

	// aim analytics
	public		boolean							useAimAnalytics		= false;
	public		AimAnalytics	aimAnalytics		= null;

	// nielsen analytics
	public		boolean							useNielsenAnalytics		= false;
	public		NielsenAnalytics	nielsenAnalytics		= null;

	// webtrends analytics
	public		boolean							useWebtrendsAnalytics		= false;

	// advanced information
	public		boolean	flurryAutoSessionCreation		=	true;
	/**
	 * Counts manual Flurry sessions opened and not yet closed; used only when automatic sessions
	 * are off.
	 */
	public		int		flurrySessionCount				=	0;
	public		boolean	flurryStreamEventsEnabled		=	true;
	public		boolean	flurryPodcastEventsEnabled		=	true;

	// metrics
	public		Date	streamStartTime					=	null;
	public		Date	podcastStartTime				=	null;

	// configuration
	private		ConfigFeed	appConfig	=	null;

	private		String	flurryAnalyticsId		=	null;
	private		String	stationName				=	null;
	/**
	 * Names the category and prefixes the actions of on-demand events.
	 */
	private		String	podcastType				=	"podcast";
    /**
     * Key-value data merged into every Webtrends media event.
     */
    private     Map<String, String> standardData    =   new HashMap<String, String>();
    private     boolean standardEventsEnabled   =   false;
    private     AudioMode currentAudioMode      =   AudioMode.DEFAULT_MODE;


	//
	// constructors
	//

	/**
	 * Constructor
	 * @param appContext the android context
	 * @param appConfig used to hold app configuration
	 */
	public Analytics(final Context appContext, final ConfigFeed appConfig) {
		this.appConfig 	= appConfig;
        this.appContext = appContext;
	}


	//
	// public methods
	//

	public void setAppName(final String appName) {
		this.appName	= appName;
	}

	public void setStationName(final String stationName) {
		this.stationName	= stationName;
	}

	public void setPodcastType(final String podcastType) {
		this.podcastType	= podcastType;
	}

	public void setFlurryPodcastEvents(final boolean enabled) {
		this.flurryPodcastEventsEnabled	= enabled;
	}

	public void setFlurryStreamEvents(final boolean enabled) {
		this.flurryStreamEventsEnabled	= enabled;
	}

	/**
	 * set control of flurry session management externally
	 * @param enabled if flurry sessions are to be created automatically
	 */
	public void setFlurryAutoSessionCreation(final boolean enabled) {
		this.flurryAutoSessionCreation		= enabled;
	}

	/**
	 * sets a custom dimension for google analytics
	 * @param dimensionNo the number of the custom dimension to set
	 * @param value the value of the custom dimension
	 */
	public void setCustomDimension(final int dimensionNo, final String value) {
		// Sends a screen-view hit carrying the dimension, so each call is counted as an extra hit.
		if(useGoogleAnalytics) tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionNo, value).build());
	}

	public Tracker getGATracker() {
		return tracker;
	}

    public void setStandardEvents(final boolean useStandardData) {
        standardEventsEnabled = useStandardData;
    }

    public boolean getStandardEventsEnabled() {
        return standardEventsEnabled;
    }

	/**
	 * configure all the analytics from the app config
	 */
	public void configureAnalytics() {
		Log.d("configureAnalytics()");
		try {
            String googleAnalyticsEnabledKey    =   "googleAnalyticsEnabled";
            String googleAnalyticsAccountIdKey  =   "googleAnalyticsAccountId";
			String googleAnalyticsEnabled       =   appConfig.getValue("analytics", googleAnalyticsEnabledKey);
			String googleAnalyticsAccountId     =   appConfig.getValue("analytics", googleAnalyticsAccountIdKey);
            // Config keys are tried in order: unversioned, then v2, v3 and v4. The first set whose
            // enabled flag is present wins, and its account id is read alongside it even if that
            // id is absent.
            if(googleAnalyticsEnabled == null) {
                googleAnalyticsEnabledKey    =   "googleAnalyticsv2Enabled";
                googleAnalyticsAccountIdKey  =   "googleAnalyticsv2AccountId";
                googleAnalyticsEnabled       =   appConfig.getValue("analytics", googleAnalyticsEnabledKey);
                googleAnalyticsAccountId     =   appConfig.getValue("analytics", googleAnalyticsAccountIdKey);

                if(googleAnalyticsEnabled == null) {
                    googleAnalyticsEnabledKey    =   "googleAnalyticsv3Enabled";
                    googleAnalyticsAccountIdKey  =   "googleAnalyticsv3AccountId";
                    googleAnalyticsEnabled       =   appConfig.getValue("analytics", googleAnalyticsEnabledKey);
                    googleAnalyticsAccountId     =   appConfig.getValue("analytics", googleAnalyticsAccountIdKey);

                    if(googleAnalyticsEnabled == null) {
                        googleAnalyticsEnabledKey    =   "googleAnalyticsv4Enabled";
                        googleAnalyticsAccountIdKey  =   "googleAnalyticsv4AccountId";
                        googleAnalyticsEnabled       =   appConfig.getValue("analytics", googleAnalyticsEnabledKey);
                        googleAnalyticsAccountId     =   appConfig.getValue("analytics", googleAnalyticsAccountIdKey);
                    }
                }
            }

			// Anything other than a case-insensitive "true" leaves Google Analytics off, including
			// a missing key.
			if(googleAnalyticsEnabled != null && googleAnalyticsEnabled.equalsIgnoreCase("true")) {
				Log.d("Google Analytics [googleAnalyticsEnabled == "			+ googleAnalyticsEnabled	+ "]");
				Log.d("Google Analytics [googleAnalyticsAccountId == "		+ googleAnalyticsAccountId	+ "]");
				useGoogleAnalytics	=	true;

				// analytics and tracker are static, so every instance shares the last tracker
				// configured here or in configureGoogleAnalytics.
				analytics	= GoogleAnalytics.getInstance(appContext);

				tracker 	= analytics.newTracker(googleAnalyticsAccountId);

				// The optional flags are applied only when the key exists; otherwise the tracker
				// keeps its own default behaviour.
				if(appConfig.hasValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection")) tracker.enableAdvertisingIdCollection(appConfig.getValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection").equalsIgnoreCase("true"));
				if(appConfig.hasValue("analytics", "googleAnalyticsEnableAutoActivityTracking"))    tracker.enableAutoActivityTracking(appConfig.getValue("analytics", "googleAnalyticsEnableAutoActivityTracking").equalsIgnoreCase("true"));
				if(appConfig.hasValue("analytics", "googleAnalyticsLocalDispatchPeriod")) {
					try {
						// A non-numeric period falls back to the default of 5 seconds instead of
						// aborting configuration.
						analytics.setLocalDispatchPeriod(Integer.parseInt(appConfig.getValue("analytics", "googleAnalyticsLocalDispatchPeriod")));
					} catch (Exception e) {
						analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
					}
				} else {
                    analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
                }
			}

			// configure flurry analytics
			final String flurryAnalyticsEnabled	= 	appConfig.getValue("analytics", "flurryAnalyticsEnabled");
			flurryAnalyticsId					= 	appConfig.getValue("analytics", "flurryAnalyticsAccountId");
			// Flurry needs both an account id and an enabled flag of "true"; either missing leaves
			// it off.
			if(flurryAnalyticsId != null && flurryAnalyticsEnabled != null && flurryAnalyticsEnabled.equalsIgnoreCase("true")) {
				Log.d("Flurry Analytics [flurryAnalyticsEnabled == "			+ flurryAnalyticsEnabled	+ "]");
				Log.d("Flurry Analytics [ID == "					+ flurryAnalyticsId		+ "]");
				useFlurryAnalytics	= true;

				final String flurryAnalyticsCrashReportingEnabled	= 	appConfig.getValue("analytics", "flurryAnalyticsCrashReportingEnabled");
				// Crash capture is set explicitly both ways, so a missing or non-"true" value
				// turns it off.
				if(flurryAnalyticsCrashReportingEnabled != null && flurryAnalyticsCrashReportingEnabled.equalsIgnoreCase("true"))
					FlurryAgent.setCaptureUncaughtExceptions(true);
				else
					FlurryAgent.setCaptureUncaughtExceptions(false);

                // The Flurry user id is set before init, so the first session already carries it.
                FlurryAgent.setUserId(Installation.id(appContext));

				// initialise
				FlurryAgent.init(appContext, flurryAnalyticsId);
			}

			// configure aim analytics
			final String aimAnalyticsEnabled	= 	appConfig.getValue("analytics", "aimAnalyticsEnabled");
			Log.d("AIM Analytics [aimAnalyticsEnabled == "			+ aimAnalyticsEnabled + "]");
			if(aimAnalyticsEnabled != null && aimAnalyticsEnabled.equalsIgnoreCase("true")) {
				// The tracking URL may be absent from config; it is passed through as read.
				aimAnalytics	=	new AimAnalytics(appConfig.getValue("analytics", "aimAnalyticsUrl"), appContext);
				aimAnalytics.initEnabledEventTypes(appConfig.getValue("analytics", "aimAnalyticsEnabledEventTypes"));
				useAimAnalytics	= 	true;
			}

			// configure nielsen analytics
			final String nielsenAnalyticsEnabled	= 	appConfig.getValue("analytics", "nielsenAnalyticsEnabled");
			if(nielsenAnalyticsEnabled != null && nielsenAnalyticsEnabled.equalsIgnoreCase("true")) {
				nielsenAnalytics	=	new NielsenAnalytics(appConfig.getValue("analytics", "nielsenAnalyticsUrl"), "austereo-app", appContext);
				useNielsenAnalytics	= 	true;
			}

			// configure webtrends analytics
			final String webtrendsAnalyticsEnabled	= 	appConfig.getValue("analytics", "webtrendsAnalyticsEnabled");
			if(webtrendsAnalyticsEnabled != null && webtrendsAnalyticsEnabled.equalsIgnoreCase("true")) {
				WebtrendsConfigurator.ConfigureDC(appContext);
				useWebtrendsAnalytics	= 	true;
			}

			// start the analytics
			sendAnalyticsStart();

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * configure google analytics only
     * @param googleAnalyticsEnabled is google analytics enabled
     * @param googleAnalyticsAccountId the tracker id
     */
    public void configureGoogleAnalytics(final boolean googleAnalyticsEnabled, final String googleAnalyticsAccountId) {
        // Calling with false changes nothing, so it cannot turn off a tracker set up earlier.
        if(googleAnalyticsEnabled) {
            Log.d("Google Analytics [googleAnalyticsEnabled == "			+ googleAnalyticsEnabled	+ "]");
            Log.d("Google Analytics [googleAnalyticsAccountId == "		+ googleAnalyticsAccountId	+ "]");
            useGoogleAnalytics	=	true;

            analytics	= GoogleAnalytics.getInstance(appContext);

            tracker 	= analytics.newTracker(googleAnalyticsAccountId);

            if(appConfig.hasValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection")) tracker.enableAdvertisingIdCollection(appConfig.getValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection").equalsIgnoreCase("true"));
            if(appConfig.hasValue("analytics", "googleAnalyticsEnableAutoActivityTracking"))    tracker.enableAutoActivityTracking(appConfig.getValue("analytics", "googleAnalyticsEnableAutoActivityTracking").equalsIgnoreCase("true"));
            if(appConfig.hasValue("analytics", "googleAnalyticsLocalDispatchPeriod")) {
                try {
                    analytics.setLocalDispatchPeriod(Integer.parseInt(appConfig.getValue("analytics", "googleAnalyticsLocalDispatchPeriod")));
                } catch (Exception e) {
                    analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
                }
            } else {
                analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
            }
        }
    }

    public void enableAdvertisingIdCollection(final boolean enable) {
        // Guarded by null so it is harmless before any tracker exists.
        if(tracker != null) tracker.enableAdvertisingIdCollection(enable);
    }

	/*
	 * Application Tracking
	 * including Application Stop
	 */

	protected void sendAnalyticsStart() {
		try {
			// send aim application start
			if(useAimAnalytics) {
				// The version name is looked up via this class, so a subclass passes its own
				// class.
				aimAnalytics.appStart(Utils.getVersionName(appContext, this.getClass()),appContext.getPackageName());
				// Dispatch starts only after the start event is queued, so it goes out first.
				aimAnalytics.startDispatch();
			}

			// send webtrends application start
			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsApplicationStart(appName);

		} catch (Exception ignore) { }
	}

	/**
	 * send a page view and possible parameters
	 * @param context context of the activity
	 * @param name name of the page
	 * @param params a hash map of parameters that might be relative to the page in some way
	 */
	public void sendAnalyticsPageView(final Activity context, final String name, final HashMap<String, String> params) {
		try {
			// send Google Analytics page view
			if(useGoogleAnalytics) {
				tracker.setScreenName(name);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}

			// send Flurry page view
			if(useFlurryAnalytics) {
				try {
					// Failures inside Flurry are swallowed here so Nielsen and Webtrends still
					// receive the view.
					FlurryAgent.onPageView();
					if(params != null) FlurryAgent.logEvent(name, params);
					else		FlurryAgent.logEvent(name);
				} catch (Exception ignore) { }
			}

			// send Nielsen page view
			if(useNielsenAnalytics) nielsenAnalytics.viewPage(name);

			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsScreenView(name);
		} catch (Exception ignore) { }
	}

	/**
	 * send a page view and possible parameters
	 * @param context context of the activity
	 * @param name name of the page
	 * @param custom1 custom dimension 1
	 * @param params a hash map of parameters that might be relative to the page in some way
	 */
	public void sendAnalyticsPageView(final Activity context, final String name, final String custom1, final HashMap<String, String> params) {
		try {
			// send Google Analytics page view
			if(useGoogleAnalytics) {
				tracker.setScreenName(name);
				// "&cd1" is custom dimension 1; it is set on the tracker, so it stays on later
				// hits until changed.
				tracker.set("&cd1", custom1);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}

			// send Flurry page view
			if(useFlurryAnalytics) {
				try {
					FlurryAgent.onPageView();
					if(params != null) FlurryAgent.logEvent(name, params);
					else		FlurryAgent.logEvent(name);
				} catch (Exception ignore) { }
			}

			// send Nielsen page view
			if(useNielsenAnalytics) nielsenAnalytics.viewPage(name);

			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsScreenView(name);
		} catch (Exception ignore) { }
	}

	/**
	 * start a flurry session
	 * @param context the android context
	 */
	public void setFlurryStartSession(final Context context) {
		// Manual session counting applies only when automatic sessions are off; otherwise activity
		// start and stop own the sessions.
		if(useFlurryAnalytics && !flurryAutoSessionCreation) {
			flurrySessionCount++;
			try {
				FlurryAgent.onStartSession(context);
			} catch (Exception ignore) { }
		}
	}

	/**
	 * end a flurry session
	 * @param context the android context
	 */
	public void setFlurryEndSession(final Context context) {
		// The count never goes below zero, so an extra end call does nothing.
		if(useFlurryAnalytics && !flurryAutoSessionCreation && flurrySessionCount > 0){
			flurrySessionCount--;
			try {
				FlurryAgent.onEndSession(context);
			} catch (Exception ignore) { }
		}
	}

	/**
	 * end all open flurry sessions
	 * @param context the android context
	 */
	public void setFlurryEndAllSessions(final Context context){
		// Ends as many sessions as the counter shows; the counter itself is left unchanged.
		if(useFlurryAnalytics && !flurryAutoSessionCreation && flurrySessionCount > 0) {
			try {
				// One Flurry end call is made per counted start.
				for(int i = 0; i < flurrySessionCount; i++)
					FlurryAgent.onEndSession(context);
			} catch (Exception ignore) { }
		}
	}

	/**
	 * start an activity - send and start any tracking
	 * @param context is the context of the activity to start
	 */
	public void sendAnalyticsStartActivity(final Activity context) {
		try {
			// send google analytics
			if(useGoogleAnalytics) {
				analytics.reportActivityStart(context);
			}

			// send Flurry activity open
			if(useFlurryAnalytics && flurryAutoSessionCreation)
			{
				try {
					FlurryAgent.onStartSession(context);
				} catch (Exception e) {
					Log.e("Flurry 'onStartSession': " +  e.getMessage());
				}
			}

			// send aim analytics
			if(useAimAnalytics) aimAnalytics.pageDidAppear(context.getClass().getSimpleName());

			// Webtrends
			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsActivityStart(context.getClass().getSimpleName());

		} catch (Exception e) {
			Log.e(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * stop an activity - send and stop any tracking
	 * @param context is the context of the activity to stop
	 */
	public void sendAnalyticsStopActivity(final Activity context) {
		try{
			// send google analytics
			if(useGoogleAnalytics) {
				analytics.reportActivityStop(context);
			}

			// send Flurry activity close
			if(useFlurryAnalytics && flurryAutoSessionCreation)
			{
				try {
					FlurryAgent.onEndSession(context);
				} catch (Exception e) {
					Log.e("Flurry 'onEndSession': " +  e.getMessage());
				}
			}

			// send aim analytics
			if(useAimAnalytics) aimAnalytics.pageWillDisappear(context.getClass().getSimpleName());

			// Webtrends
			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsActivityStop(context.getClass().getSimpleName());

		} catch (Exception e) {
			Log.e(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * pause an activity - send any tracking
	 * @param context is the context of the activity to pause
	 */
	public void sendAnalyticsPauseActivity(final Activity context) {
		try {
			// Webtrends
			if(useWebtrendsAnalytics) sendAnalyticsWebtrendsActivityPause(context.getClass().getSimpleName());
		} catch (Exception ignore) { }
	}

	public void sendAnalyticsStop() {
		try {
			// Stop is reported only to AIM analytics; other providers end through activity stop.
			if(useAimAnalytics) aimAnalytics.appStop();
		} catch (Exception ignore) { }
	}

	/**
	 * send events to Google Analytics and Flurry
	 * @param category category of event to publish
	 * @param action the action of the event to publish
	 * @param label the label for the event to publish
	 * @param value the new value for the event to publish
	 */
	public void sendAnalyticsEvent(final String category, final String action, final  String label, final long value) {
		HashMap<String, String> params;
		try {
			if(useGoogleAnalytics) {
				// The same event goes to Google Analytics and Flurry; Flurry uses the category as
				// the event name and carries all four fields as params.
				tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
			}

			if(useFlurryAnalytics) {
				params = new HashMap<String, String>();
				params.put("category", category);
				params.put("action", action);
				params.put("label", label);
				// Flurry params hold strings only, so the numeric value is sent as text.
				params.put("value", String.valueOf(value));
				FlurryAgent.logEvent(category, params);
			}
		} catch (Exception ignore) { }
	}

	/**
	 * social event analytics to say something is action
	 * @param network is the type of social event to publish
	 * @param action the action of the event to publish
	 * @param target the target for the event to publish
	 */
	public void sendAnalyticsSocial(final String network, final String action, final String target) {
		// Unlike the other senders, this one has no surrounding catch for the Google Analytics
		// call.
		if(useGoogleAnalytics) tracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());

		if(useFlurryAnalytics) {
			try {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("network", network);
				params.put("action", action);
				params.put("target", target);
				FlurryAgent.logEvent("social interaction", params);
			} catch (Exception ignore) { }
		}

		if(useAimAnalytics) aimAnalytics.social(network, target);
	}

	/**
	 * The start of a stream listen session
	 * @param station name of stream that is starting
	 */
	public void sendAnalyticsStreamStart(final String station) {
		// The station is remembered so later stream error events can name it.
		stationName = station;
		// Resets the clock, so a second start before stop measures only from the latest start.
		streamStartTime = new Date();
		if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory("stream").setAction("stream start").setLabel(station).setValue(0L).build());

		if(useFlurryAnalytics && flurryStreamEventsEnabled) {
			try {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("stream name", station);
				FlurryAgent.logEvent("stream start", params);
			} catch (Exception ignore) { }
		}

		if(useAimAnalytics) aimAnalytics.streamStart(station, currentAudioMode);
	}

	/**
	 * the stop of a stream listen session
	 * @param station name of stream that is stopping
	 */
	public void sendAnalyticsStreamStop(final String station) {
		if(streamStartTime != null) {
			final Date streamEndTime 	= new Date();
			// Duration is in whole seconds, truncated by integer division; a stop 90500 ms after
			// the start reports 90. A stop with no recorded start sends nothing at all.
			final long streamListenTime = (streamEndTime.getTime() - streamStartTime.getTime()) / 1000;
			// Clearing the start time makes a second stop without a new start a no-op, so a
			// duration is reported at most once per start.
			streamStartTime				= null;
			if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory("stream").setAction("stream duration").setLabel(station).setValue(streamListenTime).build());

			if(useFlurryAnalytics && flurryStreamEventsEnabled) {
				try {
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("stream name", station);
					params.put("duration", String.valueOf(streamListenTime));
					FlurryAgent.logEvent("stream listen", params);
				} catch (Exception ignore) { }
			}

			// AIM receives the duration as a string of whole seconds.
			if(useAimAnalytics) aimAnalytics.streamStop(String.valueOf(streamListenTime), currentAudioMode);
		}
	}

	/**
	 * An error has occurred while playing a stream
	 * @param error the error message for the event to publish
	 */
	public void sendAnalyticsStreamError(final String error) {
		if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory("stream").setAction("stream error").setLabel(error).setValue(0L).build());

		if(useFlurryAnalytics) {
			try {
				final HashMap<String, String> params = new HashMap<String, String>();
				// Uses the station from the last stream start, which may be null if no stream has
				// started.
				params.put("stream", stationName);
				params.put("type", error);
				FlurryAgent.logEvent("stream error", params);
			} catch (Exception ignore) { }
		}

		if(useAimAnalytics) aimAnalytics.streamError(error, stationName, currentAudioMode);
	}

	/**
	 * The start of a podcast or OnDemand listen session
	 * @param stream URl of audio items to publish
	 */
	public void sendAnalyticsOnDemandStart(final String stream) {

		// send events
		podcastStartTime = new Date();
		// Category and action come from podcastType, "podcast" by default; a type of "episode"
		// gives action "episode start".
		if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory(podcastType).setAction(podcastType + " start").setLabel(stream).setValue(0L).build());

		if(useFlurryAnalytics && flurryPodcastEventsEnabled) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("url", stream);
				FlurryAgent.logEvent(podcastType + " start", params);
			} catch (Exception ignore) { }
		}

		if(useAimAnalytics) aimAnalytics.podcastStart(stream, currentAudioMode);
	}

	/**
	 * the stop of a podcast or OnDemand session
	 * @param stream URL of the audio to stop
	 */
	public void sendAnalyticsOnDemandStop(final String stream) {
		if(podcastStartTime != null) {
			// calculate the length of time
			final Date podcastEndTime 	= new Date();
			// Same truncation as streams: 59999 ms of listening is reported as 59 seconds. The
			// shared podcastStartTime means a new on-demand start replaces any earlier unfinished
			// one.
			final long audioListenTime= (podcastEndTime.getTime() - podcastStartTime.getTime()) / 1000;
			// Cleared so that repeated stop calls do not report the same session twice.
			podcastStartTime				= null;

			// send events
			if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory(podcastType).setAction(podcastType + " duration").setLabel(stream).setValue(audioListenTime).build());

			if(useFlurryAnalytics && flurryPodcastEventsEnabled) {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("url", stream);
					params.put("duration", String.valueOf(audioListenTime));
					FlurryAgent.logEvent(podcastType + " listen", params);
				} catch (Exception ignore) { }
			}

			if(useAimAnalytics) aimAnalytics.podcastStop(String.valueOf(audioListenTime), currentAudioMode);
		}
	}

	public void sendVolumeUp(float volume) {
		if(useAimAnalytics) aimAnalytics.volumeUp(volume);
	}

	public void sendVolumeDown(float volume) {
		if(useAimAnalytics) aimAnalytics.volumeDown(volume);
	}

	/**
	 * Send a Flurry Event of a particular type with any given parameters
	 * @param flurryEventType - The identifier for the Flurry Event
	 * @param parameters - Any parameters with their keys as a hashmap
	 */
	public void sendCustomFlurryEvent(final String flurryEventType, final HashMap<String, String> parameters) {
		sendCustomFlurryEvent(flurryEventType, parameters, false);
	}

	/**
	 * Send a Flurry Event of a particular type with any given parameters
	 * @param flurryEventType - The identifier for the Flurry Event
	 * @param parameters - Any parameters with their keys as a hashmap
	 * @param logStartStop - Whether to log the event as a timed event
	 */
	public void sendCustomFlurryEvent(final String flurryEventType, final HashMap<String, String> parameters, final boolean logStartStop) {
		try {
			if(useFlurryAnalytics) {
				// The timed variant is used only when requested; a timed Flurry event needs a
				// matching end call elsewhere.
				if(logStartStop) FlurryAgent.logEvent(flurryEventType, parameters, logStartStop);
				else             FlurryAgent.logEvent(flurryEventType, parameters);
			}
		} catch (Exception ignore) { }
	}

	/**
	 * send advert appearance
	 * @param id advert id
	 */
	public void sendAnalyticsAdvertAppear(final String id) {
		try {
			if(useAimAnalytics) aimAnalytics.advertAppear(id);

			if(useFlurryAnalytics) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				FlurryAgent.logEvent("advert.didAppear", params);
			}

			if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory("advert").setAction("advert.didAppear").setLabel(id).setValue(0L).build());
		} catch (Exception ignore) { }
	}

	/**
	 * send advert clicked
	 * @param id advert id
	 * @param stationId station id
	 */
	public void sendAnalyticsAdvertClick(final String id, final String stationId) {
		try {
			if(useAimAnalytics) aimAnalytics.advertClick(id, stationId);

			if(useFlurryAnalytics) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				FlurryAgent.logEvent("advert.click", params);
			}

			if(useGoogleAnalytics) tracker.send(new HitBuilders.EventBuilder().setCategory("advert").setAction("advert.click").setLabel(id).setValue(0L).build());
		} catch (Exception ignore) { }
	}

	//
	// - Webtrends Analytics
	//

    /**
     * get the standard data used in webtrends analytics
     * @return Map containing the standard data to add to each hit
     */
    public Map<String, String> getWebtrendsAnalyticsStandardData() {
        // The live map is returned, so changes by the caller affect every later media event.
        return standardData;
    }

    /**
     * set standard data used in webtrends analytics
     * @param name standard name to add to data
     * @param value value to add to the standard data
     */
    public void setWebtrendsAnalyticsStandardData(final String name, final String value) {
        // A null value deletes the key, so callers clear standard data by passing null.
        if(value != null) standardData.put(name, value);
        else              standardData.remove(name);
    }

    /**
     * The application has launched.
     * Sends an Application Start event to Webtrends.
     *
     * @param applicationName Name of the app
     */

    public synchronized void sendAnalyticsWebtrendsApplicationStart(final String applicationName){
        if(useWebtrendsAnalytics) {
            // An empty map is sent because the collector call takes custom data even when there is
            // none.
            final Map<String, String> customData = new HashMap<String, String>();
            try {
                WebtrendsDataCollector.getInstance().onApplicationStart(applicationName, customData);
            } catch (IllegalWebtrendsParameterValueException e) {
                Log.e("IllegalWebtrendsParameterValueException: " + e.getMessage());
            }
        }
    }

    /**
     * An activity has started.
     *
     * @param activityName The Activity name, or the Activity class name
     */

    public synchronized void sendAnalyticsWebtrendsActivityStart(final String activityName) {
        if(useWebtrendsAnalytics) {
            final Map<String, String> customData = new HashMap<String, String>();
            try {
                WebtrendsDataCollector.getInstance().onActivityStart(activityName, customData);
            } catch (IllegalWebtrendsParameterValueException e) {
                Log.e("IllegalWebtrendsParameterValueException: " + e.getMessage());
            }
        }
    }

    public synchronized void sendAnalyticsWebtrendsActivityPause(final String activityName) {
        if(useWebtrendsAnalytics) {
            final Map<String, String> customData = new HashMap<String, String>();
            try {
                WebtrendsDataCollector.getInstance().onActivityPause(activityName, customData);
            } catch (IllegalWebtrendsParameterValueException e) {
                Log.e("WEBT IllegalWebtrendsParameterValueException: " + e.getMessage());
            }
        }
    }

    /**
     * An activity has stopped.
     *
     * @param activityName The Activity name, or the Activity class name
     */

    public synchronized void sendAnalyticsWebtrendsActivityStop(final String activityName) {
        if(useWebtrendsAnalytics) {
            final Map<String, String> customData = new HashMap<String, String>();
            try {
                WebtrendsDataCollector.getInstance().onActivityEnd(activityName, customData);
            } catch (IllegalWebtrendsParameterValueException e) {
                Log.e("IllegalWebtrendsParameterValueException: " + e.getMessage());
            }
        }
    }

    /**
     * Analytics of screen views for Webtrends
     * @param screenName the name of the screen being viewed
     */
    public synchronized void sendAnalyticsWebtrendsScreenView(final String screenName){

        if(useWebtrendsAnalytics) {
            final Map<String, String> customData = new HashMap<String, String>();
            try {
                // The path is built from appName, e.g. "/Radio/screen/view"; if appName was never
                // set it contains "null".
                WebtrendsDataCollector.getInstance().onScreenView("/" + appName + "/screen/view", screenName, "view", customData, "");
            } catch (IllegalWebtrendsParameterValueException e) {
                Log.e("IllegalWebtrendsParameterValueException: " + e.getMessage());
            }
        }
    }

    /**
     * Analytics of media events for Webtrends
     * @param desc the description of the stream
     * @param eventType the type of event
     * @param contentGroup the group of the stream
     * @param mediaName the ID or name of the stream
     * @param mediaType the type of stream
     * @param mediaEventType the type of event for the media
     * @param additionalCustomData defines extra custom data to be added to the standard custom data
     */
    public synchronized void sendAnalyticsWebtrendsMediaEvent(final String desc, final String eventType, final String contentGroup, final String mediaName,
                                                              final String mediaType, final String mediaEventType, final HashMap<String, String> additionalCustomData) {
        // Copies standard data first, so extra per-call data with the same key overrides it.
        final Map<String, String> customData = new HashMap<String, String>();
        customData.putAll(standardData);

        // Null extra data is allowed and adds nothing.
        if(additionalCustomData != null) customData.putAll(additionalCustomData);

        try {
            // The URI comes from the "DCS.dcsuri" entry in the merged data, null if neither map
            // has it.
            WebtrendsDataCollector.getInstance().onMediaEvent(customData.get("DCS.dcsuri"), desc, eventType, customData, contentGroup, mediaName, mediaType, mediaEventType);
        } catch (IllegalWebtrendsParameterValueException e) {
            Log.e("IllegalWebtrendsParameterValueException: " + e.getMessage());
        }
    }

    /**
     * Applies to stream and podcast events sent after this call; events already sent keep the old
     * mode.
     */
    public void setCurrentAudioMode(AudioMode audioMode) {
        this.currentAudioMode = audioMode;
    }
}
