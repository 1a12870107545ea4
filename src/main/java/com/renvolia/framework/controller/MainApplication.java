/*
 * Turns the streaming application base into the app-wide object that loads remote settings, config
 * and station feeds at startup, and sends playback, query and notification calls either to a
 * connected Chromecast or to the local service binders. initFramework starts a worker thread that
 * waits for the network and then loads shared settings, whose credentials authenticate the config,
 * station and advert feeds. That thread runs update checks, analytics and advert setup, then
 * reports one InitStatus to the registered listener through updateStatus, with a 60-second timeout
 * posted on handler as a fallback. Crash traces saved by the uncaught-exception handler are posted
 * during the next initialisation. setForeground tracks app visibility for session analytics and
 * for the optional notification timer, and update hands active local playback to the cast device
 * when Chromecast connects.
 */
package com.renvolia.framework.controller;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvolia.framework.R;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.analytics.AudioMode;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.utils.ActivityHistory;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.utils.Version;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an Observer of AimChromecast in checkChromecast, so Chromecast connection-state
 * changes arrive in update below.
 */
public class MainApplication extends StreamingApplication implements Observer {


    /**
     * Receives the single outcome of an initFramework call: data carries the OTA JSON object for
     * STATUS_OTA_UPDATE_AVAILABLE and is null for every other status. Depending on the outcome,
     * the call comes from the init worker thread or from the handler thread running the timeout.
     */
    public interface FrameworkInitialisedListener {
        void onFrameworkInitialised(MainApplication.InitStatus status, Object data);
    }

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Upper limit, in characters, for a stored or posted stack trace; a longer trace is cut to its
     * first 10240 characters both when saved and when sent.
     */
    public static final int MAX_STACK_TRACE_SIZE = 10240;
    /**
     * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000, which still fits in int
     * arithmetic before it is widened to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    /**
     * Assigned at the very start of onCreate and returned by getInstance; it is null before
     * onCreate runs.
     */
    protected static MainApplication theApp;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    private static final String SHARED_SETTINGS_URL = "http://apps1.startup-host.example/startup/app/shared_settings_android.json.enc";
    /**
     * Holds the handler that was installed before onCreate replaced it, so handleUncaughtException
     * can pass each crash on after saving its trace.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * The init thread polls connectivity WAIT_FOR_WIFI_TIME / WAIT_FOR_WIFI_INTERVAL = 10000 /
     * 2000 = 5 times, sleeping 2 s between checks, so it waits at most about 10 s for a network.
     */
    private static final int WAIT_FOR_WIFI_TIME = 10000;
    private static final int WAIT_FOR_WIFI_INTERVAL = 2000;
    /**
     * Seconds after initFramework starts before onInitTimerTask reports STATUS_TIMEOUT, unless
     * updateStatus has already removed it.
     */
    private static final int INIT_TIMEOUT_SECS = 60;
    /**
     * Both the initial delay and the repeat period, in milliseconds, of the notification timer
     * task.
     */
    private static final int NOTIFICATION_UPDATE_RATE = 500;
    private static final String CATEGORY_DEVICE = "Device";
    private static final String CHROMECAST_ACTION = "Chromecast";
    private static final String CHROMECAST_CONNECT = "Chromecast Connect";
    /**
     * Static, so it is shared through isForeground and isBackground; only setForeground changes
     * it, and only when the state actually flips.
     */
    private static boolean isForeground = false;

    // Shared Settings
    private String sharedSettingsUrl = SHARED_SETTINGS_URL;
    /**
     * Remote location and bundled raw resource for the shared settings. The init thread passes
     * both to SharedSettingsManager.load together with the connectivity flag;
     * setSharedSettingsLocation replaces both.
     */
    private int sharedSettingsResourceId = R.raw.shared_settings_android_enc;

    // Chromecast
    protected String chromecastApplicationId;
    /**
     * Passed to AimChromecast.initialise in checkChromecast together with the application id taken
     * from config.
     */
    protected Class<?> chromecastServiceClass;
    /**
     * Attached as custom data to the live-stream MediaInfo built in startStreaming.
     */
    protected JSONObject customChromecastData = new JSONObject();
    /**
     * Decides whether initFramework starts the notification timer. It is copied into the static
     * flags of the three binder and service classes and passed to each notification initialisation
     * call.
     */
    protected boolean useNewNotificationBehaviour;

    // Config
    private String configUrl = null;
    /**
     * A null configUrl makes the init thread skip the whole config block, including analytics,
     * update checks, adverts and crash-report upload.
     */
    private int configResourceId = -1;

    // Stations
    private String stationsUrl = null;
    /**
     * A null stationsUrl makes the init thread skip loading the station list.
     */
    private int stationsResourceId = -1;

    // Other
    public int REWIND_INTERVAL_MSECS = 15000;
    public ActivityHistory activityHistory = new ActivityHistory();
    public Analytics analytics = null;
    public StationsFeed stations = null;
    public ConfigFeed config = null;
    public AimAdvertFeed aimAdverts = null;
    public Settings settings;
    public PlayoutFeed playoutFeed = null;
    public PlayoutFeed epgFeed = null;
    /**
     * Created during construction, so it posts to the thread that built the application;
     * setInitTimer and stopInitTimer use it for the init timeout.
     */
    public Handler handler = new Handler();
    public AudioManager audioManager = null;
    public boolean locationPermissionAllow;

    /**
     * frameworkInitialised becomes true only on the two STATUS_INITIALISED paths of the init
     * thread and is cleared by clean; frameworkInitialising stays true from the start of
     * initFramework until updateStatus runs.
     */
    public boolean frameworkInitialised = false;
    public boolean frameworkInitialising = false;
    /**
     * Set by exit after clean has released players, feeds and bindings.
     */
    public boolean exiting = false;
    public Location currentLocation;
    protected int aimAdvertsResourceId = R.raw.aim_adverts;
    protected String httpBasicAuthUsername = null;
    protected String httpBasicAuthPassword = null;

    public OnDemandItem currentOnDemand = null;

    public Station currentStation = null;

    public String onDemandName = null;
    public String stationName = null;

    /**
     * Cleared after its first callback in updateStatus, so at most one status reaches it per
     * initFramework call.
     */
    private FrameworkInitialisedListener frameworkInitialisedListener;
    /**
     * When false, initialisation continues without connectivity and ends in offline mode instead
     * of reporting STATUS_NO_NETWORK.
     */
    private boolean networkRequired = true;
    /**
     * Set by the init thread when it finishes without a connection.
     */
    private boolean offlineMode = false;
    /**
     * Runs notificationTimerTask; stopTimers cancels it and sets it to null so a later
     * initFramework can schedule a fresh one.
     */
    private Timer notificationTimer;

    private TimerTask notificationTimerTask;

    public Class<?> getChromecastServiceClass() {
        return chromecastServiceClass;
    }

    public void setChromecastServiceClass(Class<?> chromecastServiceClass) {
        this.chromecastServiceClass = chromecastServiceClass;
    }

    public void setUseNewNotificationBehaviour(boolean useNewNotificationBehaviour) {
        this.useNewNotificationBehaviour = useNewNotificationBehaviour;
    }

    public boolean isUseNewNotificationBehaviour() {
        return useNewNotificationBehaviour;
    }

    /**
     * Returns the instance of this MainApplication context
     *
     * @return the instance of this MainApplication context
     */
    public static MainApplication getInstance() {
        return theApp;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Reads the installed package's versionCode; if the package's own name cannot be found,
        // the checked exception is rethrown unchecked.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds the task that notificationTimer runs every 500 ms on the Timer's own thread. The task
     * shows playback notifications while the app is in the background or the lock screen is up,
     * and hides them otherwise.
     */
    private void initializeNotificationTimerTask() {

        notificationTimerTask = new TimerTask() {
            // Per-task flag that starts false for each new task. It makes show and hide happen
            // once per change of state instead of on every tick.
            private boolean notificationShowing;

            @Override
            public void run() {

                KeyguardManager myKM = (KeyguardManager) MainApplication.this.getSystemService(Context.KEYGUARD_SERVICE);
                // True while the keyguard restricts input, so notifications are also shown over a
                // locked screen when the app is still marked foreground.
                boolean keyLock = myKM.inKeyguardRestrictedInputMode();

                //todo: ensure service isStopped as well?
                if (isBackground() || keyLock) { //show notification

                    // Shows both notifications if both players report playing; a null current item
                    // shows an empty title instead of failing.
                    if (!isNotificationShowing()) {
                        if (isOnDemandPlaying()) {
                            showOnDemandNotification((currentOnDemand == null ? "" : currentOnDemand.title));
                        }
                        if (isPlaying()) {
                            showStreamingNotification((currentStation == null ? "" : currentStation.getValue("name")));
                        }
                        // Set even when nothing was playing, so no notification is shown until the
                        // app returns to foreground and unlocked and the flag is reset.
                        setNotificationShowing(true);
                    }

                } else { //hide notification

                    // In foreground and unlocked, both notifications are hidden once and the flag
                    // is cleared, so the next background stretch shows them again.
                    if (isNotificationShowing()) {
                        hideOnDemandNotification();
                        hideStreamingNotification();
                        setNotificationShowing(false);
                    }

                }
            }

            private boolean isNotificationShowing() {
                return notificationShowing;
            }

            public void setNotificationShowing(boolean notificationShowing) {
                this.notificationShowing = notificationShowing;
            }
        };
    }

    /**
     * Initialises default values for the application
     *
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {

        // Set first so getInstance works for any code reached from the calls below, including
        // super.onCreate.
        theApp = this;  //set theApp variable to this instances of MainApplication
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Settings are loaded before the crash handler is installed so a crash can be recorded;
        // handleUncaughtException still loads its own copy if settings is null.
        loadSettings();

        // setup an uncaught exception handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured just above and forwarded to, so this handler
        // adds recording instead of replacing the platform's behaviour.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });

        Log.d("MainApplication", "Aim Framework v334");

        // Called last, after theApp, audioManager, settings and the crash handler are in place.
        super.onCreate();    //Super call

    }

    /**
     * Overridable; the settings are loaded under the app_name string resource.
     */
    protected void loadSettings() {
        settings = new Settings();
        settings.load(getApplicationContext(), getString(R.string.app_name)); // Make settings have a default name
    }

    public void setInitialisedListener(FrameworkInitialisedListener listener) {
        frameworkInitialisedListener = listener;
    }

    /**
     * This and the two setters below must be called before initFramework, because the init thread
     * reads these fields when it runs.
     */
    public void setSharedSettingsLocation(String sharedSettingsUrl, int sharedSettingsResourceId) {
        com.renvolia.framework.utils.Log.d("setSharedSettingsLocation(" + sharedSettingsUrl + ", " + sharedSettingsResourceId + ")");
        this.sharedSettingsUrl = sharedSettingsUrl;
        this.sharedSettingsResourceId = sharedSettingsResourceId;
    }

    public void setConfigLocation(String configUrl, int configResourceId) {
        com.renvolia.framework.utils.Log.d("setConfigLocation(" + configUrl + ", " + configResourceId + ")");
        this.configUrl = configUrl;
        this.configResourceId = configResourceId;
    }

    public void setStationsLocation(String stationsUrl, int stationsResourceId) {
        com.renvolia.framework.utils.Log.d("setStationsLocation(" + stationsUrl + ", " + stationsResourceId + ")");
        this.stationsUrl = stationsUrl;
        this.stationsResourceId = stationsResourceId;
    }

    /**
     * The class passed to every notification initialisation call made by the stream and on-demand
     * methods below.
     */
    public void setIntroActivityClass(Class<?> introActivityClass) {
        this.introActivityClass = introActivityClass;
    }

    protected Class<?> introActivityClass;

    /**
     * The alarm and reminder classes are only stored here and returned by the getters.
     */
    public void setAlarmReceiverClass(Class<?> alarmReceiverClass) {
        this.alarmReceiverClass = alarmReceiverClass;
    }

    public void setReminderReceiverClass(Class<?> reminderReceiverClass) {
        this.reminderReceiverClass = reminderReceiverClass;
    }

    public Class<?> getAlarmReceiverClass() {
        return alarmReceiverClass;
    }

    public Class<?> getReminderReceiverClass() {
        return reminderReceiverClass;
    }

    private Class<?> alarmReceiverClass;
    private Class<?> reminderReceiverClass;

    /**
     * Cancels any earlier notification timer before starting a new one, so repeated initialisation
     * never leaves two timers running. Each call gets a fresh task whose flag starts false. It
     * then runs the full initialisation with standard analytics events enabled.
     */
    public void initFramework(FrameworkInitialisedListener listener) {
        stopTimers();
        if (useNewNotificationBehaviour) {
            initializeNotificationTimerTask();
            notificationTimer = new Timer();
            notificationTimer.schedule(notificationTimerTask, NOTIFICATION_UPDATE_RATE, NOTIFICATION_UPDATE_RATE);
        }
        initFramework(listener, true);
    }

    /**
     * Also called from clean; it is safe to call when no timer exists.
     */
    protected void stopTimers() {
        if (notificationTimer != null) {
            notificationTimer.cancel();
            notificationTimer = null;
        }
    }

    /**
     * Kicks off asynchronous startup: it sets shared state, arms the timeout and returns at once,
     * and the worker thread reports the result through updateStatus.
     */
    public void initFramework(FrameworkInitialisedListener listener, final boolean useStandardAnalytics) {

        // Set before the worker starts and reset in updateStatus, whichever status ends the run.
        frameworkInitialising = true;
        init();

        // Replaces any listener from an earlier call that has not been answered yet, so only this
        // caller hears the result.
        frameworkInitialisedListener = listener;

        // Copies the flag into the static fields of the binder and service classes before any
        // playback starts.
        StreamingServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        OnDemandServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        AimChromecastService.useNewNotificationBehaviour = useNewNotificationBehaviour;

        // Both feeds are recreated on each initialisation; clean later removes their observers and
        // stops them.
        playoutFeed = new PlayoutFeed(handler, 0);
        epgFeed = new PlayoutFeed(handler, 0);

        // Set init timer
        setInitTimer(INIT_TIMEOUT_SECS);

        //Init DynamicHostManager
        DynamicHostManager.getInstance().initHosts(this);

        // Network polling and the feed loads block, so they run on a plain thread; every status
        // from it goes through updateStatus on this thread.
        new Thread() {
            @Override
            public void run() {

                try {

                    // Wait for network
                    int nCount = 0;
                    // Polls until connected or until five 2-second sleeps have passed; an
                    // interrupt only cuts a sleep short and still counts as one attempt.
                    while ((nCount < WAIT_FOR_WIFI_TIME / WAIT_FOR_WIFI_INTERVAL) && !Utils.isNetworkConnected(getApplicationContext())) {
                        try {
                            Thread.sleep(WAIT_FOR_WIFI_INTERVAL);
                        } catch (InterruptedException ex) {
                        }
                        nCount++;
                    }
                    // Connectivity is checked once more after the loop, and this value decides
                    // both the no-network status and the offline branch below.
                    boolean networkConnected = Utils.isNetworkConnected(app);
                    // No network with networkRequired set ends startup here; otherwise the loads
                    // proceed with networkConnected passed in so each can decide how to load.
                    if (!networkConnected && networkRequired) {
                        updateStatus(InitStatus.STATUS_NO_NETWORK, null);
                    } else {

                        // Get user agent
                        Feed.setDefaultUserAgent(System.getProperty("http.agent"));

                        // Shared settings load first because their config username and password
                        // authenticate the config, station and advert feeds, and buildClient.
                        SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();

                        // Load the shared settings file that contains the credentials
                        sharedSettingsManager.setHTTPAuthorization(httpBasicAuthUsername, httpBasicAuthPassword);
                        sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, networkConnected);

                        // Initialise Config

                        if (configUrl != null) {
                            com.renvolia.framework.utils.Log.d("configUrl != null");
                            config = new ConfigFeed();
                            config.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());
                            // A failed config load reports STATUS_NO_CONFIG and ends the thread,
                            // so neither stations nor the later checks run.
                            boolean success = config.load(getApplicationContext(), configUrl, configResourceId, networkConnected);
                            if (!success) {
                                updateStatus(InitStatus.STATUS_NO_CONFIG, null);
                                return;
                            }


                            // Analytics exists only after this point and only when configUrl is
                            // set; elsewhere it stays null and each analytics call is skipped by
                            // its null check.
                            analytics = getNewAnalytics();
                            analytics.setAppName(appName);
                            analytics.configureAnalytics();

                            analytics.setStandardEvents(useStandardAnalytics);
                            // The inner analytics object may be null, so session start and
                            // foreground events are sent only when it exists.
                            if (analytics.aimAnalytics != null) {
                            analytics.aimAnalytics.sessionStart();
                            analytics.aimAnalytics.appEnterForeground();
                            }


                            // Check if app should be updated
                            if (checkAppUpdated()) {
                                // The forced-update check comes before the disable check; either
                                // one ends startup before the advertising id, adverts and crash
                                // upload are handled.
                                updateStatus(InitStatus.STATUS_FORCE_UPDATE, null);
                                return;
                            }

                            // Check if app should be disabled
                            if (checkAppDisabled()) {
                                updateStatus(InitStatus.STATUS_DISABLED, null);
                                return;
                            }

                            // Runs on this worker thread because
                            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be
                            // called on the main thread.
                            setAndroidAdvertisingId();

                            aimAdverts = new AimAdvertFeed();
                            aimAdverts.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

                            AimAdvertManager aimAdvertManager = AimAdvertManager.getInstance();
                            aimAdvertManager.setAdvertFeed(aimAdverts);
                            // Adverts are wired only when config supplies "aimAdvertsUrl", and
                            // they are preloaded now only when "aimAdvertsPreLoad" equals "true"
                            // in any letter case.
                            String aimAdvertsUrl = config.getValue("ads", "aimAdvertsUrl");
                            if (aimAdvertsUrl != null) {
                                aimAdvertManager.setAdvertFeedUrl(aimAdvertsUrl, null);
                                if (config.hasValue("ads", "aimAdvertsPreLoad")) {
                                    if (config.getValue("ads", "aimAdvertsPreLoad").equalsIgnoreCase("true")) {
                                        aimAdverts.load(getApplicationContext(), aimAdvertManager.getAdvertFeedUrl(), aimAdvertsResourceId);
                                    }
                                }
                            }

                            // Completes the crash hand-off from handleUncaughtException: a stored
                            // trace is posted with its stored time, then deleted and saved so it
                            // is sent once and later crashes can be stored again.
                            if (settings.contains("CrashReportStackTrace")) {
                                sendCrashReport(settings.getString("CrashReportStackTrace"), settings.getString("CrashReportTime"));
                                settings.delete("CrashReportStackTrace");
                                settings.save();
                            }

                        }

                        // Initialise Station List
                        if (stationsUrl != null) {
                            com.renvolia.framework.utils.Log.d("stationsUrl != null");
                            stations = new StationsFeed();
                            stations.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());
                            // A failed station load reports STATUS_NO_STATIONS and ends the
                            // thread.
                            boolean success = stations.load(getApplicationContext(), stationsUrl, stationsResourceId, networkConnected);
                            if (!success) {
                                updateStatus(InitStatus.STATUS_NO_STATIONS, null);
                                return;
                            }
                        }

                        // Check StrictMode
                        checkStrictMode();

                        // Posts to the main looper so checkChromecast runs on the main thread
                        // rather than on this worker; it may run after the status below has been
                        // reported.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Check Chromecast
                                checkChromecast();
                            }
                        });

                        // Enable WebView Debugging for Kitkat devices and above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Turns on WebView debugging only when config enables it and the
                            // listener is a FragmentActivity, whose UI thread runs the call; any
                            // Exception or Error from it is ignored.
                            if (config != null && config.hasValue("misc", "webViewDebugEnable") && config.getValue("misc", "webViewDebugEnable").equalsIgnoreCase("true")) {
                                try {
                                    if (frameworkInitialisedListener != null) {
                                        if (frameworkInitialisedListener instanceof FragmentActivity) {
                                            ((FragmentActivity) frameworkInitialisedListener).runOnUiThread(new Runnable() {
                                                @SuppressLint("NewApi")
                                                @Override
                                                public void run() {
                                                    WebView.setWebContentsDebuggingEnabled(true);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                        }

                        // If network availible
                        if (networkConnected) {

                            // Initialise Google Cloud Messaging
                            initGoogleCloudMessaging();

                            // Check for app update
                            JSONObject otaJsonObject = checkAppUpdate();
                            // A non-null result means the server offered a download, and it is
                            // handed to the listener as data.
                            if (otaJsonObject != null) {
                                updateStatus(InitStatus.STATUS_OTA_UPDATE_AVAILABLE, otaJsonObject);
                            } else {
                                // Update status
                                frameworkInitialised = true;
                                updateStatus(InitStatus.STATUS_INITIALISED, null);
                            }

                        } else {

                            // Offline mode
                            offlineMode = true;

                            // Update status
                            frameworkInitialised = true;
                            updateStatus(InitStatus.STATUS_INITIALISED, null);
                        }

                    }

                } catch (Exception e) { //Catch all else exception
                    // Any Exception thrown by the steps above, such as a version name with no dot
                    // in otaUpdateStatus, becomes STATUS_UNEXPECTED_ERROR.
                    updateStatus(InitStatus.STATUS_UNEXPECTED_ERROR, null);
                }

            }
        }.

                start();

    }

    /**
     * Overridable factory; it is called only after config has loaded, so the Analytics instance
     * receives a non-null config.
     */
    protected Analytics getNewAnalytics() {
        return new Analytics(getApplicationContext(), config);
    }

    @Override
    public void init() {
        super.init();
    }

    public boolean isNetworkRequired() {
        return networkRequired;
    }

    public void setNetworkRequired(boolean networkRequired) {
        this.networkRequired = networkRequired;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * Registers only when config defines a sender id under "gcm"; without config nothing happens.
     */
    private void initGoogleCloudMessaging() {
        if (config != null && config.hasValue("gcm", "gcmSenderId")) {
            initGoogleCloudMessaging(config.getValue("gcm", "gcmSenderId"));
        }
    }

    /**
     * Written by both the caller thread and the registration thread started by registerBackground.
     */
    private GoogleCloudMessaging gcm;
    private String regid;

    /**
     * A null senderId does nothing. A changed sender id clears the stored registration so a new
     * one is requested; the registration runs only when Google Play Services is available.
     */
    public void initGoogleCloudMessaging(String senderId) {
        if (senderId != null) {

            // Check if already registered
            if (settings.contains("gcmSenderId")) {

                String currentGcmSenderId = settings.getString("gcmSenderId");
                // The sender id comparison ignores case. The new id is set before
                // clearRegistrationId, whose settings.save persists it.
                if (!senderId.equalsIgnoreCase(currentGcmSenderId)) {
                    settings.set("gcmSenderId", senderId);
                    clearRegistrationId();
                }

            } else {

                // First run: any old registration is cleared, then the sender id is stored and
                // saved.
                clearRegistrationId();
                settings.set("gcmSenderId", senderId);
                settings.save();
            }

            // Setup GCM
            try {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    regid = getGcmRegistrationId();

                    // An empty id means none is stored, the app version changed, or the
                    // registration expired, so a background registration starts; gcm is assigned
                    // here as well.
                    if (regid.length() == 0)
                        registerBackground(senderId);

                    gcm = GoogleCloudMessaging.getInstance(this);
                } else {
                    com.renvolia.framework.utils.Log.e("Google Play Services not available: Add <meta-data android:name=\"com.google.android.gms.version\" android:value=\"@integer/google_play_services_version\" /> to Manifest");
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * Called on the main thread from the init flow. Chromecast starts only when config sets
     * "chromecastEnabled" to "true" in any letter case.
     */
    private void checkChromecast() {

        if (config != null && config.hasValue("app", "chromecastEnabled") && config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true")) {

            // Without an id in config, the value already in chromecastApplicationId is used.
            if (config.hasValue("app", "chromecastApplicationId")) {
                chromecastApplicationId = config.getValue("app", "chromecastApplicationId");
            }

            AimChromecast.getInstance().initialise(this, chromecastApplicationId, chromecastServiceClass);
            // From here on, connection changes reach update on this object.
            AimChromecast.getInstance().addObserver(this);
        }

    }

    /**
     * Returns the OTA response only when config enables "autoUpdate"; otherwise it returns null
     * without making any request.
     */
    private JSONObject checkAppUpdate() {
        if (config != null && config.hasValue("app", "autoUpdate") && config.getValue("app", "autoUpdate").equalsIgnoreCase("true")) {
            return otaUpdateStatus();
        }
        return null;
    }

    @SuppressLint("NewApi")
    private void checkStrictMode() {

        if (Build.VERSION.SDK_INT >= 9) {

        }

    }

    private JSONObject otaUpdateStatus() {

        // The version name is split at its last dot, for example "4.2.17" gives version "4.2" and
        // build "17". A name with no dot makes lastIndexOf return -1, and substring then throws
        // outside the try below.
        String fullVersion = Utils.getVersionName(getApplicationContext(), getClass());
        String version = fullVersion.substring(0, fullVersion.lastIndexOf('.'));
        String buildNo = fullVersion.substring(fullVersion.lastIndexOf('.') + 1);
        // The query is built by plain concatenation onto the configured base URL.
        String otaUrl = config.getValue("app", "autoUpdateBaseUrl") + "ota/startup?platform=android" + "&bundleid=" + getPackageName() + "&udid=" + Utils.getUdid(getApplicationContext()) + "&version=" + version + "&build=" + buildNo;

        String otaJSON;

        try {

            Request request = new Request.Builder().url(otaUrl).build();
            // A blocking call on the init thread, using the 5-second timeouts and optional basic
            // authentication from buildClient.
            Response response = buildClient().newCall(request).execute();

            if (response.isSuccessful()) {

                otaJSON = response.body().string();
                response.body().close();

                if (otaJSON != null) {
                    try {
                        JSONObject object = new JSONObject(otaJSON);
                        // Returns the object only when "CanUseThisBuild" is true and "DownloadUrl"
                        // is neither null nor the text "null". A missing key throws JSONException,
                        // which is logged, and null is returned.
                        if (object.getBoolean("CanUseThisBuild")) {
                            String downloadUrl = object.getString("DownloadUrl");
                            if (downloadUrl != null && !downloadUrl.equalsIgnoreCase("null")) {
                                return object;
                            }
                        }
                    } catch (JSONException e) {
                        com.renvolia.framework.utils.Log.e("Failed to parse JSON");
                    }
                }
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Outcomes passed to FrameworkInitialisedListener; only STATUS_INITIALISED sets
     * frameworkInitialised and starts Fabric.
     */
    public enum InitStatus {
        STATUS_NO_NETWORK,
        STATUS_NO_STATIONS,
        STATUS_NO_CONFIG,
        STATUS_OTA_UPDATE_AVAILABLE,
        STATUS_FORCE_UPDATE,
        STATUS_DISABLED,
        STATUS_INITIALISED,
        STATUS_TIMEOUT,
        STATUS_UNEXPECTED_ERROR
    }

    /**
     * Ends an initialisation run, whether called from the worker thread or from the timeout, and
     * hands the outcome to the listener.
     */
    protected void updateStatus(InitStatus status, Object data) {

        com.renvolia.framework.utils.Log.d("updateStatus(" + status.toString() + ", Object data)");

        // Crash reporting through Fabric starts only after a successful initialisation, using the
        // kits from getFabricKits.
        if (status == InitStatus.STATUS_INITIALISED) {
            Fabric fabric = new Fabric.Builder(this)
                    .kits(getFabricKits())
                    .debuggable(true)
                    .build();
            Fabric.with(fabric);
        }

        // Removes the pending timeout so a finished run is not followed by STATUS_TIMEOUT.
        stopInitTimer();

        frameworkInitialising = false;
        // One-shot delivery: once the listener is cleared, a second status from the same run, such
        // as the worker finishing after a timeout, is logged but reaches nobody.
        if (frameworkInitialisedListener != null) {
            frameworkInitialisedListener.onFrameworkInitialised(status, data);
            frameworkInitialisedListener = null;
        }
    }

    /**
     * Overridable; by default it returns a single Crashlytics kit.
     */
    protected Kit[] getFabricKits() {
        return new Kit[]{new Crashlytics()};
    }

    // Init timer
    protected void setInitTimer(long delaySecs) {
        // Removing the callback first means a repeated call reschedules the timeout instead of
        // queueing a second one.
        handler.removeCallbacks(onInitTimerTask);
        handler.postDelayed(onInitTimerTask, delaySecs * 1000);
    }

    // Stop Init timer
    protected void stopInitTimer() {
        handler.removeCallbacks(onInitTimerTask);
    }

    // Init timer task runnable
    private Runnable onInitTimerTask = new Runnable() {
        @Override
        public void run() {
            // Reports the timeout but does not stop the worker thread, which may still load feeds;
            // its later status finds no listener.
            updateStatus(InitStatus.STATUS_TIMEOUT, null);
        }
    };

    /**
     * Builds a Station from the parts, starts it with initStream, and then records the two mime
     * types through setMimeType.
     */
    public void initStream(String stationName, String stationDesc, String hqStream, String lqStream, boolean hq, boolean parseShoutcastMetaData, String imageUrl, String mimeTypeHq, String mimeTypeLq) {
        initStream(new Station(stationName, stationDesc, hqStream, lqStream, imageUrl, mimeTypeHq, mimeTypeLq), hq, parseShoutcastMetaData);
        setMimeType(mimeTypeHq, mimeTypeLq);
    }

    public void initStream(String stationName, String stationDesc, String hqStream, String lqStream, boolean hq, boolean parseShoutcastMetaData, String imageUrl, String mimeType) {
        initStream(new Station(stationName, stationDesc, hqStream, lqStream, imageUrl, mimeType, mimeType), hq, parseShoutcastMetaData);
        setMimeType(mimeType, mimeType);
    }

    /**
     * Passes empty strings for the image URL and both mime types, and does not call setMimeType.
     */
    public void initStream(String stationName, String stationDesc, String hqStream, String lqStream, boolean hq, boolean parseShoutcastMetaData) {
        initStream(new Station(stationName, stationDesc, hqStream, lqStream, "", "", ""), hq, parseShoutcastMetaData);
    }

    /**
     * Records the station, picks the high- and low-quality URLs, and configures the streaming
     * binder and its notification. It does not start playback; startStreaming does that.
     */
    public void initStream(Station newStation, boolean hq, boolean parseShoutcastMetaData) {

        currentStation = newStation;

        // High quality tries "highQualityStreamUrl", then "streamUrl", then "lowQualityStreamUrl",
        // so a station with only one URL uses it for both qualities.
        String hqStreamUrl = currentStation.getValue("highQualityStreamUrl");
        if (hqStreamUrl == null) {
            hqStreamUrl = currentStation.getValue("streamUrl");
            if (hqStreamUrl == null) {
                hqStreamUrl = currentStation.getValue("highQualityStreamUrl");
                if (hqStreamUrl == null) {
                    hqStreamUrl = currentStation.getValue("lowQualityStreamUrl");
                }
            }
        }

        // Low quality mirrors this order: "lowQualityStreamUrl", then "streamUrl", then
        // "highQualityStreamUrl".
        String lqStreamUrl = currentStation.getValue("lowQualityStreamUrl");
        if (lqStreamUrl == null) {
            lqStreamUrl = currentStation.getValue("streamUrl");
            if (lqStreamUrl == null) {
                lqStreamUrl = currentStation.getValue("lowQualityStreamUrl");
                if (lqStreamUrl == null) {
                    lqStreamUrl = currentStation.getValue("highQualityStreamUrl");
                }
            }
        }

        // Without a bound streaming binder only currentStation changes; the stream selection,
        // monitor and analytics station are all skipped.
        if (streamingServiceBinder != null) {

            // The notification is set up on whichever output is active, either the cast device or
            // the local binder.
            if (AimChromecast.getInstance().isConnected()) {
                AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
            } else {
                streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

            // The description falls back to the station name when the station has no "description"
            // value.
            streamingServiceBinder.setSelectedStream(hqStreamUrl, lqStreamUrl, currentStation.getValue("name"), currentStation.hasValue("description") ? currentStation.getValue("description") : currentStation.getValue("name"), hq);

            streamingServiceBinder.parseShoutcastMetaData = parseShoutcastMetaData;

            monitor.startMonitor();

            if (analytics != null) {
                // Analytics gets the station's "id", while the start event in
                // sendAnalyticsStreamStart uses its "name".
                analytics.setStationName(currentStation.getValue("id"));
            }

        }

    }

    /**
     * Starts live playback on the cast device when one is connected, otherwise in the local
     * streaming binder; initStream must have run first so a station and stream are selected.
     */
    public void startStreaming() {

        // The playing flag is set before any checks, so it is true even when no station or binder
        // lets playback start.
        playing = true;

        AimChromecast chromecast = AimChromecast.getInstance();
        if (monitor != null) {
            monitor.startMonitor();
        }
        if (chromecast.isConnected()) {
            if (analytics != null) {
                analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);
            }

            if (currentStation != null) {

                // The title and subtitle are copied from the local binder's current notification
                // lines, so the cast device shows the same text as the phone.
                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, streamingServiceBinder.getNotificationLine1());
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, streamingServiceBinder.getNotificationLine2());
                if (currentStation.hasValue("imageUrl")) {
                    mediaMetadata.addImage(new WebImage(Uri.parse(currentStation.getValue("imageUrl"))));
                }

                // The binder's selected media URL is cast as a live stream, with its mime type
                // adapted by generateChromcastMimeType and with customChromecastData attached.
                MediaInfo mediaInfo = new MediaInfo.Builder(streamingServiceBinder.getMediaUrl())
                        .setContentType(generateChromcastMimeType(streamingServiceBinder.getMimeType()))
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setCustomData(customChromecastData)
                        .setMetadata(mediaMetadata)
                        .build();

                AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
                chromecast.cast(mediaInfo, true, 0, null);

            }

        } else {
            // The local path records Android Auto mode when androidAutoEnabled is set, otherwise
            // default mode; playback starts only with both a binder and a station.
            if (analytics != null) {
                analytics.setCurrentAudioMode(androidAutoEnabled ? AudioMode.ANDROID_AUTO_MODE : AudioMode.DEFAULT_MODE);
            }

            if (streamingServiceBinder != null) {

                if (currentStation != null) {

                    streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
                    streamingServiceBinder.startStreaming();
                    sendAnalyticsStreamStart();
                }

            }
        }
    }

    /**
     * Overridable; it sends the start event with the station's "name" only when standard events
     * are enabled.
     */
    protected void sendAnalyticsStreamStart() {
        if (analytics != null) {
            if (analytics.getStandardEventsEnabled()) {
                analytics.sendAnalyticsStreamStart(currentStation.getValue("name"));
            }
        }
    }

    /**
     * While connected to Chromecast, the cast device's state wins over the local player's.
     */
    @Override
    public boolean isPlaying() {
        AimChromecast chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            return chromecast.isPlaying();
        } else {
            return super.isPlaying();
        }
    }

    /**
     * Null gives an empty string. Any type containing "x-mpegurl" in any letter case, for example
     * "audio/x-mpegURL", becomes "application/x-mpegurl"; other types pass through unchanged.
     */
    private String generateChromcastMimeType(String mimeType) {

        if (mimeType == null) {
            return "";
        }
        // Chromecast requires slightly different mime type for HLS
        if (mimeType.toLowerCase().contains("x-mpegurl")) {
            return "application/x-mpegurl";
        } else {
            return mimeType;
        }
    }

    /**
     * Clears playing first, then stops whichever output is active; the local player is not stopped
     * while casting.
     */
    public void stopStreaming() {

        playing = false;

        AimChromecast chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            stopChromecast();
        } else {
            stopStreamingInternalPlayer();
        }
    }

    /**
     * Shared by the live and on-demand stop paths; it stops the cast device and the monitor.
     */
    private void stopChromecast() {
        AimChromecast chromecast = AimChromecast.getInstance();
        chromecast.stop();
        if (monitor != null) {
            monitor.stopMonitor();
        }
    }

    /**
     * Asks the base class directly, bypassing the Chromecast check in isPlaying.
     */
    protected boolean isStreamingInternalPlayer() {
        return super.isPlaying();
    }

    /**
     * Does nothing unless both a binder and a current station exist; it stops the stream, stops
     * the monitor and sends the stop event.
     */
    protected void stopStreamingInternalPlayer() {

        if (streamingServiceBinder != null) {
            if (currentStation != null) {
                Log.e("STOP_STREAMING", "STOP_STREAMING");
                streamingServiceBinder.stopStreaming();

                if (monitor != null) {
                    monitor.stopMonitor();
                }
                sendAnalyticsStreamStop();
            }
        }
    }

    /**
     * Sends the stop event with the station's "id" only when standard events are enabled; callers
     * ensure currentStation is not null.
     */
    protected void sendAnalyticsStreamStop() {
        if (analytics != null) {
            if (analytics.getStandardEventsEnabled()) {
                analytics.sendAnalyticsStreamStop(currentStation.getValue("id"));
            }
        }
    }

    @Deprecated
    public void initOnDemand(String stationName, String stationDesc, String stream) {
        initOnDemand(new OnDemandItem(stationName, stationDesc, stream, "", ""));
    }

    public void initOnDemand(String stationName, String stationDesc, String stream, String imageUrl, String mimeType) {
        initOnDemand(new OnDemandItem(stationName, stationDesc, stream, imageUrl, mimeType));
    }

    /**
     * Selects a single on-demand item for both outputs without starting it. Any exception, for
     * example from an unbound on-demand binder, is printed and swallowed.
     */
    public void initOnDemand(OnDemandItem newOnDemand) {

        try {

            currentOnDemand = newOnDemand;

            AimChromecast chromecast = AimChromecast.getInstance();
            // The Chromecast list is set even when not connected, so a later connection can cast
            // the same item.
            chromecast.setSelectedStreamList(new OnDemandItem[]{newOnDemand}, 0, false);
            if (chromecast.isConnected()) {
                chromecast.initNotificationOnDemand(introActivityClass, appName, null);
            }
            // The URL is chosen by the network type at this moment: hqUrl on Wi-Fi, lqUrl
            // otherwise.
            onDemandServiceBinder.setSelectedStream(currentOnDemand.id, (Utils.isNetworkWiFi(this)) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl, currentOnDemand.title, currentOnDemand.description);
            // The notification is initialised only when the binder is idle, so a playing item
            // keeps its current notification.
            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Playlist form: it selects items from startIdx for both outputs. An out-of-range index throws
     * before currentOnDemand changes, and the exception is swallowed below.
     */
    public void initOnDemand(OnDemandItem[] items, int startIdx, boolean loop) {

        try {

            currentOnDemand = items[startIdx];

            AimChromecast chromecast = AimChromecast.getInstance();
            chromecast.setSelectedStreamList(items, startIdx, loop);
            if (chromecast.isConnected()) {
                chromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

            onDemandServiceBinder.setSelectedStreamList(items, startIdx, loop);
            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the array form, but for an ArrayList.
     */
    public void initOnDemand(ArrayList<OnDemandItem> items, int startIdx, boolean loop) {

        try {

            currentOnDemand = items.get(startIdx);

            AimChromecast chromecast = AimChromecast.getInstance();
            chromecast.setSelectedStreamList(items, startIdx, loop);
            if (chromecast.isConnected()) {
                chromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

            onDemandServiceBinder.setSelectedStreamList(items, startIdx, loop);
            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When set, on-demand start and stop events identify the item by its title instead of by its
     * URL.
     */
    boolean useTitleAsPodcastId = false;

    public void setUseTitleAsPodcastId(boolean useTitleAsPodcastId) {
        this.useTitleAsPodcastId = useTitleAsPodcastId;
    }

    /**
     * Starts the selected on-demand item on the cast device, or on the local binder when none is
     * connected; nothing happens without a currentOnDemand.
     */
    public void startOnDemand() {

        AimChromecast chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            if (analytics != null) {
                analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);
            }
            if (currentOnDemand != null) {
                // Any local playback or pause is stopped before casting, so the item does not play
                // in two places.
                if (!isLocalOnDemandStopped()) {
                    stopOnDemandInternalPlayer();
                }

                AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title, currentOnDemand.description, useNewNotificationBehaviour);
                // Casting starts at position 0; the overload below takes a start position.
                chromecast.castOnDemand(true, 0, null);
                AimChromecast.getInstance().updateNotification();
                monitor.startMonitor();
            }
        } else {
            if (analytics != null) {
                analytics.setCurrentAudioMode(androidAutoEnabled ? AudioMode.ANDROID_AUTO_MODE : AudioMode.DEFAULT_MODE);
            }

            if (onDemandServiceBinder != null) {
                if (currentOnDemand != null) {
                    // An already playing local binder is left alone, which avoids a restart and a
                    // duplicate start event.
                    if (!onDemandServiceBinder.isPlaying()) {
                        onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
                        onDemandServiceBinder.startStreaming();
                        if (analytics != null) {
                            if (analytics.getStandardEventsEnabled()) {
                                if (useTitleAsPodcastId) {
                                    analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                                } else {
                                    // The event id is the URL for the current network type, as in
                                    // initOnDemand.
                                    analytics.sendAnalyticsOnDemandStart((Utils.isNetworkWiFi(this)) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as startOnDemand(), but both outputs begin at seekAtStartPosition; update uses it
     * to resume a handed-over item.
     */
    public void startOnDemand(int seekAtStartPosition) {

        AimChromecast chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            if (analytics != null) {
                analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);
            }
            if (currentOnDemand != null) {
                if (!isLocalOnDemandStopped()) {
                    stopOnDemandInternalPlayer();
                }

                AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title, currentOnDemand.description, useNewNotificationBehaviour);
                chromecast.castOnDemand(true, seekAtStartPosition, null);
                AimChromecast.getInstance().updateNotification();
                monitor.startMonitor();
            }
        } else {
            if (analytics != null) {
                analytics.setCurrentAudioMode(androidAutoEnabled ? AudioMode.ANDROID_AUTO_MODE : AudioMode.DEFAULT_MODE);
            }

            if (onDemandServiceBinder != null) {
                if (currentOnDemand != null) {
                    if (!onDemandServiceBinder.isPlaying()) {
                        onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour);
                        onDemandServiceBinder.startStreaming(seekAtStartPosition);
                        if (analytics != null) {
                            if (analytics.getStandardEventsEnabled()) {
                                if (useTitleAsPodcastId) {
                                    analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                                } else {
                                    analytics.sendAnalyticsOnDemandStart((Utils.isNetworkWiFi(this)) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops only the active output, so local playback is not touched while casting.
     */
    public void stopOnDemand() {

        AimChromecast chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            stopChromecast();
        } else {
            stopOnDemandInternalPlayer();
        }
    }

    /**
     * Also used before casting and when Chromecast connects. The stop event is sent only when an
     * item is selected and standard events are enabled.
     */
    protected void stopOnDemandInternalPlayer() {

        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.stopStreaming();

            if (analytics != null) {
                if (analytics.getStandardEventsEnabled()) {
                    if (currentOnDemand != null) {
                        if (useTitleAsPodcastId) {
                            analytics.sendAnalyticsOnDemandStop(currentOnDemand.title);
                        } else {
                            analytics.sendAnalyticsOnDemandStop((Utils.isNetworkWiFi(this)) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method and the navigation methods below act on the cast device when connected,
     * otherwise on the local binder if it is bound, and otherwise do nothing.
     */
    public void pauseResumeOnDemand() {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().pauseResumeOnDemand();
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.pauseResumeStreaming();
            }
        }
    }

    public void nextOnDemand() {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().next();
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.next();
            }
        }
    }

    public void previousOnDemand() {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().previous();
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.previous();
            }
        }
    }

    public void nextOnDemand(int position) {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().next(position);
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.next(position);
            }
        }
    }

    public void previousOnDemand(int position) {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().previous(position);
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.previous(position);
            }
        }
    }

    /**
     * This query and the overrides that follow read from the cast device while connected and
     * otherwise from the base class's local on-demand state.
     */
    @Override
    public OnDemandInfo getOnDemandInfo(String url) {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandInfo(url);
        } else {
            return super.getOnDemandInfo(url);
        }

    }

    @Override
    public void clearOnDemandInfo() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().clearOnDemandInfo();
        } else {
            super.clearOnDemandInfo();
        }
    }

    @Override
    public PlayerState getOnDemandState() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandState();
        } else {
            return super.getOnDemandState();
        }
    }

    @Override
    public int getOnDemandDuration() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandDuration();
        } else {
            return super.getOnDemandDuration();
        }
    }

    @Override
    public int getOnDemandPosition() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandPosition();
        } else {
            return super.getOnDemandPosition();
        }
    }

    public void seekOnDemand(int ms) {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().seekTo(ms);
        } else {
            super.seekOnDemand(ms);
        }
    }

    public boolean isOnDemandPlaying() {

        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isOnDemandPlaying();
        } else {
            return super.isOnDemandPlaying();
        }
    }

    public boolean isOnDemandPaused() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isPaused();
        } else {
            return super.isOnDemandPaused();
        }
    }

    /**
     * The local stopped state is derived in isLocalOnDemandStopped, not read from the base class.
     */
    public boolean isOnDemandStopped() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isStopped();
        } else {
            return isLocalOnDemandStopped();
        }
    }

    /**
     * Stopped means neither paused nor playing locally; for example, a paused local item counts as
     * not stopped.
     */
    public boolean isLocalOnDemandStopped() {
        return (!isLocalOnDemandPaused() && !isLocalOnDemandPlaying());
    }

    /**
     * These two bypass the Chromecast overrides and always report the local player.
     */
    public boolean isLocalOnDemandPaused() {
        return super.isOnDemandPaused();
    }

    public boolean isLocalOnDemandPlaying() {
        return super.isOnDemandPlaying();
    }

    @Override
    public int getOnDemandPlaylistIdx() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandPlaylistIdx();
        } else {
            return super.getOnDemandPlaylistIdx();
        }
    }

    @Override
    public void setOnDemandPlaylistIdx(int newPlaylistIdx) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().setOnDemandPlaylistIdx(newPlaylistIdx);
        } else {
            super.setOnDemandPlaylistIdx(newPlaylistIdx);
        }
    }

    @Override
    public void updateOnDemandPlaylistIdx(int newPlaylistIdx) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateOnDemandPlaylistIdx(newPlaylistIdx);
        } else {
            super.updateOnDemandPlaylistIdx(newPlaylistIdx);
        }
    }

    /**
     * Notification updates follow the same routing: the cast device's notification when connected,
     * otherwise the base class's local notification.
     */
    @Override
    public void updateOnDemandNotification(int smallImageId, Bitmap largeImage, String title, String description) {

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImage, title, description);
        } else {
            super.updateOnDemandNotification(smallImageId, largeImage, title, description);
        }
    }

    @Override
    public void updateOnDemandNotification(int smallImageId, Bitmap largeImage) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImage);
        } else {
            super.updateOnDemandNotification(smallImageId, largeImage);
        }
    }

    @Override
    public void updateOnDemandNotification(int smallImageId, String largeImageUrl) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImageUrl);
        } else {
            super.updateOnDemandNotification(smallImageId, largeImageUrl);
        }
    }

    /**
     * For the cast notification the resource is decoded here at full size (sample size 1) as
     * RGB_565, which uses 2 bytes per pixel; a 512×512 image takes 524,288 bytes instead of
     * 1,048,576 as ARGB_8888.
     */
    public void updateStreamingNotification(int smallImageId, int largeImageId, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            BitmapFactory.Options bfOption = new BitmapFactory.Options();
            bfOption.inPreferredConfig = Bitmap.Config.RGB_565;
            bfOption.inPurgeable = true;
            bfOption.inSampleSize = 1;
            AimChromecast.getInstance().updateNotification(smallImageId, BitmapFactory.decodeResource(getResources(), largeImageId, bfOption), line1, line2);
        } else {
            super.updateStreamingNotification(smallImageId, largeImageId, line1, line2);
        }
    }

    @Override
    public void updateStreamingNotification(int smallImageId, Bitmap largeImage, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImage, line1, line2);
        } else {
            super.updateStreamingNotification(smallImageId, largeImage, line1, line2);
        }
    }

    public void updateStreamingNotification(int smallImageId, int largeImageId) {
        if (AimChromecast.getInstance().isConnected()) {
            BitmapFactory.Options bfOption = new BitmapFactory.Options();
            bfOption.inPreferredConfig = Bitmap.Config.RGB_565;
            bfOption.inPurgeable = true;
            bfOption.inSampleSize = 1;
            AimChromecast.getInstance().updateNotification(smallImageId, BitmapFactory.decodeResource(getResources(), largeImageId, bfOption));
        } else {
            super.updateStreamingNotification(smallImageId, largeImageId);
        }
    }

    @Override
    public void updateStreamingNotification(int smallImageId, Bitmap largeImage) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImage);
        } else {
            super.updateStreamingNotification(smallImageId, largeImage);
        }
    }

    @Override
    public void updateStreamingNotification(int smallImageId, String largeImageUrl) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImageUrl);
        } else {
            super.updateStreamingNotification(smallImageId, largeImageUrl);
        }
    }

    @Override
    public void updateStreamingNotification(int smallImageId, Bitmap largeImage, String line1, String line2,
                                            String tickerText) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImage, line1, line2, tickerText);
        } else {
            super.updateStreamingNotification(smallImageId, largeImage, line1, line2, tickerText);
        }
    }

    /**
     * Unlike the other overloads, this one updates the local streaming binder whenever it is
     * bound, and also updates the cast or base notification.
     */
    @Override
    public void updateStreamingNotification(int smallImageId, String largeImageUrl, String line1, String line2) {

        if (streamingServiceBinder != null) {
            streamingServiceBinder.updateNotification(smallImageId, largeImageUrl, line1, line2);
        }
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallImageId, largeImageUrl, line1, line2);
        } else {
            super.updateStreamingNotification(smallImageId, largeImageUrl, line1, line2);
        }

    }

    /**
     * The local path calls the binder without a null check, so the binder must be bound.
     */
    public void updateStreamingNotification(String nowPlayingText) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(nowPlayingText);
        } else {
            app.streamingServiceBinder.updateNotification(nowPlayingText);
        }
    }

    /**
     * Called from the notification timer task; the local show paths use the binders without null
     * checks, while the hide paths below check them.
     */
    public void showStreamingNotification(String stationName) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().showNotification(stationName);
        } else {
            app.streamingServiceBinder.showNotification(stationName);
        }
    }

    public void showOnDemandNotification(String onDemandName) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().showNotification(onDemandName);
        } else {
            app.onDemandServiceBinder.showNotification(onDemandName);
        }
    }

    /**
     * The hide paths do nothing locally when the binder is not bound.
     */
    public void hideStreamingNotification() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.streamingServiceBinder != null) {
                app.streamingServiceBinder.hideNotification();
            }
        }
    }

    public void hideOnDemandNotification() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.onDemandServiceBinder != null) {
                app.onDemandServiceBinder.hideNotification();
            }
        }
    }

    /**
     * Releases what this class set up: the notification timer, monitor observer, both playout
     * feeds, the Chromecast state and the on-demand binding; the framework is then marked
     * uninitialised.
     */
    @Override
    public void clean() {

        super.clean();

        stopTimers();

        if (analytics != null) {
            if (analytics.getStandardEventsEnabled()) {
                analytics.sendAnalyticsStop();
            }
        }

        if (monitor != null) {
            // The observer is removed before the monitor stops, so no final update reaches this
            // object during teardown.
            monitor.deleteObserver(this);
            monitor.stopMonitor();
        }

        if (playoutFeed != null) {
            playoutFeed.deleteObservers();
            playoutFeed.stopFeed();
        }

        if (epgFeed != null) {
            epgFeed.deleteObservers();
            epgFeed.stopFeed();
        }

        AimChromecast.getInstance().cleanUp();

        // The binder field is nulled before unbinding, so later on-demand calls hit their null
        // checks instead of a released binder.
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.clean();
            onDemandServiceBinder = null;
            unbindService(onDemandServiceConnection);
        }

        frameworkInitialised = false;

    }

    /**
     * Saves the first unsent crash trace into settings for sendCrashReport on the next
     * initialisation, then passes the crash on to the previous default handler.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {

        com.renvolia.framework.utils.Log.e("handleUncaughtException (" + e.getMessage() + ")");

        try {

            // Covers a crash before onCreate loaded settings, using the appName field from the
            // base class.
            if (settings == null) {
                settings = new Settings();
                settings.load(getApplicationContext(), appName);
            }

            // Print stacktrace
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();

            // A stored trace that has not been sent yet is kept, so later crashes do not overwrite
            // the first one.
            if (stackTrace != null && !settings.contains("CrashReportStackTrace")) {

                if (stackTrace.length() > MAX_STACK_TRACE_SIZE) {
                    stackTrace = stackTrace.substring(0, MAX_STACK_TRACE_SIZE);
                }

                settings.set("CrashReportStackTrace", stackTrace);
                // The time is stored as whole seconds, for example 5,250 ms since the epoch gives
                // "5".
                settings.set("CrashReportTime", String.valueOf((int) (new Date().getTime() / 1000)));
                settings.save();
                // With no analytics this throws after settings were saved; the catch below logs
                // it, and the default handler still runs.
                analytics.aimAnalytics.appCrash(e.getMessage());
            }

        } catch (Exception loggingException) {
            com.renvolia.framework.utils.Log.e("Exception (" + loggingException.getMessage() + ")");
        }

        // Runs even when recording failed, so the platform's crash handling is preserved.
        defaultHandler.uncaughtException(thread, e);
    }

    /**
     * Posts a saved crash trace as a form to the config's "misc" "acraHttpPostUrl"; with no URL it
     * only logs, and all errors are logged rather than thrown.
     */
    public void sendCrashReport(String crashReportStackTrace, String timeSinceEpoch) {

        try {

            com.renvolia.framework.utils.Log.e("sendCrashReport ()");

            if (crashReportStackTrace.length() > MAX_STACK_TRACE_SIZE) {
                crashReportStackTrace = crashReportStackTrace.substring(0, MAX_STACK_TRACE_SIZE);
            }

            com.renvolia.framework.utils.Log.e(crashReportStackTrace);

            String url = config.getValue("misc", "acraHttpPostUrl");

            if (url != null) {
                try {

                    // TIME carries the seconds value saved by handleUncaughtException; BUILD is
                    // sent empty.
                    RequestBody formBody = new FormBody.Builder()
                            .add("PACKAGE_NAME", getPackageName())
                            .add("PHONE_MODEL", android.os.Build.MODEL)
                            .add("MANUFACTURER", android.os.Build.MANUFACTURER)
                            .add("TIME", timeSinceEpoch)
                            .add("BUILD", "")
                            .add("STACK_TRACE", crashReportStackTrace)
                            .add("ANDROID_VERSION", Utils.getOsVersion())
                            .add("APP_VERSION_NAME", Utils.getVersionName(getApplicationContext(), getClass()))
                            .add("APP_VERSION_CODE", String.valueOf(Utils.getVersionCode(getApplicationContext(), getClass())))
                            .add("INSTALLATION_ID", Installation.id(this))
                            .build();

                    Request request = new Request.Builder().url(url).post(formBody).build();
                    Response response = buildClient().newCall(request).execute();

                    response.body().close();

                } catch (Exception e) {

                    com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();

                }

            } else {
                com.renvolia.framework.utils.Log.e("acraHttpPostUrl not defined");
            }

        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * clean runs first, then exiting is set.
     */
    public void exit() {
        com.renvolia.framework.utils.Log.e("exit ()");
        clean();
        exiting = true;
    }

    /**
     * True only when config sets "forceUpdate" to "true" and provides a minimum version that
     * Version.compareTo ranks above the installed version name.
     */
    private boolean checkAppUpdated() {

        boolean updated = false;

        if (config != null) {
            if (config.hasValue("app", "forceUpdate") && config.getValue("app", "forceUpdate").equalsIgnoreCase("true")) {
                if (config.hasValue("app", "forceUpdateMinSupportedAppVersion")) {

                    Version currentVersion = new Version(Utils.getVersionName(getApplicationContext(), getClass()));
                    Version minVersion = new Version(config.getValue("app", "forceUpdateMinSupportedAppVersion"));

                    if (currentVersion.compareTo(minVersion) < 0) {
                        updated = true;
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    protected String getGcmRegistrationId() {
        // Prefs hold the id with the app version and the expiry time written by setRegistrationId.
        final SharedPreferences prefs = getGcmPreferences(this.getApplicationContext());
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(this.getApplicationContext());
            // A missing stored version defaults to Integer.MIN_VALUE, which never matches a real
            // versionCode, so such an id is treated as absent.
            if (registeredVersion != currentVersion || isRegistrationExpired()) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * The context argument is not used; the preferences file is opened on this application.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The registration ID is persisted in shared preferences
        return this.getSharedPreferences("IntroActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing expiry defaults to -1, which any current time exceeds, so it counts as expired.
     */
    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGcmPreferences(this.getApplicationContext());
        // checks if the information is not stale
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerBackground(final String gcmSenderId) {

        // gcm.register blocks on the network, so registration runs on its own thread; an
        // IOException ends the attempt, and the next initialisation retries because the stored id
        // is still empty.
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regid = gcm.register(gcmSenderId);

                    // Persist the regID - no need to register again.
                    setRegistrationId(regid);

                    // The id is persisted before it is posted, so a failed post is not retried
                    // while the stored registration remains valid.
                    sendAlertRegistrationHttpPost(regid);

                } catch (IOException ex) {
                    // If there is an error, don't just keep trying to register.
                }
            }
        };

        thread.start();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void setRegistrationId(String regId) {
        // Stores the id with the current versionCode and an expiry seven days from now;
        // getGcmRegistrationId rejects it once either no longer holds.
        final SharedPreferences prefs = getGcmPreferences(this.getApplicationContext());
        int appVersion = getAppVersion(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        // Get expiration time in milliseconds according to TTL
        // (add this days to the current time in milliseconds to obtain it)
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, so the values are on disk before the post that follows in
        // registerBackground.
        editor.commit();
    }

    private void clearRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences(this.getApplicationContext());
        getAppVersion(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.remove(PROPERTY_ON_SERVER_EXPIRATION_TIME);

        editor.commit();

        // The server-registration flags are cleared too, so settings do not report an old token as
        // registered.
        settings.delete("AlertsRegisteredWithAIM");
        settings.delete("AlertsRegistrationID");
        settings.save();
    }

    protected void sendAlertRegistrationHttpPost(String registration_id) {

        String pushNotificationRegistrationUrl = config != null ? config.getValue("gcm", "pushNotificationRegistrationUrl") : null;

        // Without config or a "pushNotificationRegistrationUrl" nothing is sent; otherwise any
        // "#PACKAGE#" in the URL becomes the package name.
        if (pushNotificationRegistrationUrl == null) {
            com.renvolia.framework.utils.Log.e("AIM Alert Registration URL not defined");
        } else {

            // Replace #PACKAGE# with app package name
            pushNotificationRegistrationUrl = pushNotificationRegistrationUrl.replace("#PACKAGE#", getApplicationContext().getPackageName());

            if (registration_id == null) {
                registration_id = "";
            }

            // Check registration_id is > 0 length
            if (registration_id.length() > 0) {

                // A null id is turned into an empty one above, and an empty id is never posted.
                final String registration_id_tmp = registration_id;

                JSONObject postJsonObject = new JSONObject();
                String postJson;

                try {

                    // The body is JSON with the token and the installation id; a JSONException
                    // ends the call silently.
                    postJsonObject.put("token", registration_id);
                    postJsonObject.put("uid", Installation.id(this));
                    postJson = postJsonObject.toString();

                } catch (JSONException e1) {
                    return;
                }

                try {

                    Request request = new Request.Builder()
                            .url(pushNotificationRegistrationUrl)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(RequestBody.create(MediaType.parse("application/json"), postJson))
                            .build();

                    Response response = buildClient().newCall(request).execute();

                    // Only a successful response marks the alerts as registered and stores the id
                    // that was sent.
                    if (response.isSuccessful()) {

                        settings.set("AlertsRegisteredWithAIM", true);
                        settings.set("AlertsRegistrationID", registration_id_tmp);
                        settings.save();

                    }

                    response.body().close();

                } catch (Exception e) {
                    com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Called only after config has loaded; true when "disableApp" is "true" in any letter case.
     */
    private boolean checkAppDisabled() {
        return config.hasValue("app", "disableApp") && config.getValue("app", "disableApp").equalsIgnoreCase("true");
    }

    /**
     * Chooses Android Auto over default mode for analytics when local playback starts.
     */
    private boolean androidAutoEnabled = false;
    private AdvertisingIdClient.Info advertisingIdClientInfo;

    /**
     * Any failure is ignored and advertisingIdClientInfo keeps its previous value, which is null
     * if no earlier call succeeded.
     */
    private void setAndroidAdvertisingId() {

        com.renvolia.framework.utils.Log.d("setAndroidAdvertisingId()");
        try {
            advertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);
            com.renvolia.framework.utils.Log.d("AndroidAdvertisingId: " + advertisingIdClientInfo.getId());
            com.renvolia.framework.utils.Log.d("LimitAdTrackingEnabled: " + advertisingIdClientInfo.isLimitAdTrackingEnabled());
        } catch (Exception e) {
        }

    }

    public AdvertisingIdClient.Info getAndroidAdvertisingId() {
        return advertisingIdClientInfo;
    }


    /**
     * Builds an OkHttp client with short timeouts that authenticates with the
     * shared settings credentials when they are available.
     */
    public OkHttpClient buildClient() {

        // Used by the OTA check, crash upload and push registration; every such request gets the
        // same 5-second limits.
        SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();

        // Starts from the shared Feed client, so its other settings carry over and only the
        // timeouts and authenticator change.
        OkHttpClient.Builder builder = Feed.getOkHttpClient().newBuilder();
        builder.readTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.writeTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.connectTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);


        // The authenticator is added only if both credentials exist when the client is built.
        if (sharedSettingsManager.getConfigUsername() != null && sharedSettingsManager.getConfigPassword() != null) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
                    // Credentials are read again when OkHttp asks for authentication, and the
                    // original request is resent with a basic Authorization header.
                    String credential = Credentials.basic(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });
        }

        return builder.build();
    }

    /**
     * Applies to reads, writes and connects alike in buildClient.
     */
    private static final int OKHTTP_TIMEOUT_SECS = 5;


    /**
     * Handles Chromecast connection changes. On connect it moves active local playback to the cast
     * device; on disconnect it marks the player stopped.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (observable == AimChromecast.getInstance()) {

            if (data != null && data.getClass() == AimChromecast.ConnectionState.class) {

                if (data == AimChromecast.ConnectionState.CONNECTED) {

                    if (analytics != null) {
                        analytics.sendAnalyticsEvent(CATEGORY_DEVICE, CHROMECAST_ACTION, CHROMECAST_CONNECT, 0L);
                    }

                    // A playing local live stream is stopped and restarted through startStreaming,
                    // which now takes the cast path because the device is connected.
                    if (super.isPlaying()) {
                        stopStreamingInternalPlayer();
                        stopOnDemandInternalPlayer();
                        startStreaming();
                    } else if (isLocalOnDemandPlaying() && !isLocalOnDemandPaused()) {
                        // Only on-demand that is actively playing, not paused, is handed over; the
                        // local player is stopped before casting.
                        stopOnDemandInternalPlayer();

                        if (currentOnDemand != null) {
                            // Looks up the saved position by the item's id, or by hqUrl when the
                            // id is null; while connected this query goes to the cast device.
                            OnDemandInfo info = getOnDemandInfo(currentOnDemand.id == null ? currentOnDemand.hqUrl : currentOnDemand.id);
                            int startPosition = 0;
                            if (info != null) {
                                startPosition = info.position;
                                // Resumes 15 s earlier when possible: a position of 40,000 ms
                                // starts at 25,000; a position of 12,000 ms starts at 0.
                                if (startPosition > REWIND_INTERVAL_MSECS) {
                                    startPosition = startPosition - REWIND_INTERVAL_MSECS;
                                } else {
                                    startPosition = 0;
                                }
                            }

                            startOnDemand(startPosition);
                        }
                    }

                }

                if (data == AimChromecast.ConnectionState.DISCONNECTED) {
                    // Only the state field changes on disconnect; nothing is restarted locally.
                    playerState = PlayerState.STOPPED;
                }
            }
        }
    }

    public static boolean isForeground() {
        return isForeground;
    }

    public static boolean isBackground() {
        return !isForeground;
    }

    /**
     * Registered while the app is in the foreground; TRIM_MEMORY_UI_HIDDEN means the UI was
     * hidden, which moves the app to the background.
     */
    private ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            if (level == TRIM_MEMORY_UI_HIDDEN)
                setForeground(false);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) { }

        @Override
        public void onLowMemory() { }
    };

    /**
     * Registered while in the foreground; turning the screen off also moves the app to the
     * background.
     */
    private BroadcastReceiver screenStatusReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                setForeground(false);
        }
    };

    /**
     * Only acts on an actual change of state, so repeated calls with the same value do nothing and
     * registrations are never doubled.
     */
    public void setForeground(boolean isForeground) {

        if (isForeground && !MainApplication.isForeground) {

            Log.d("MainApplication", "App entering foreground");

            MainApplication.isForeground = isForeground;
            // The callbacks and screen receiver are registered on entry and unregistered on exit,
            // so they exist only while the app is in the foreground.
            registerComponentCallbacks(componentCallbacks);

            final IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenStatusReciever, screenFilter);

            // Records the session start time that the background branch uses to compute the
            // session length.
            sessionStartTime = System.currentTimeMillis();
            if (analytics != null && analytics.aimAnalytics != null) {
                analytics.aimAnalytics.sessionStart();
                analytics.aimAnalytics.appEnterForeground();
            }
            // Feed.background is switched in both directions along with the state.
            Feed.background = false;
            appComingToForeground();

        } else if (!isForeground && MainApplication.isForeground) {

            MainApplication.isForeground = isForeground;
            // Integer division drops partial seconds: a 95,400 ms session gives 95.
            sessionDurationSecs = (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
            Log.d("MainApplication", "App entering background [Session duration = " + sessionDurationSecs + "secs)");

            try {
                // Unregistering is wrapped in a try, so a receiver that is not registered is
                // logged instead of breaking the transition.
                unregisterReceiver(screenStatusReciever);
                unregisterComponentCallbacks(componentCallbacks);
            } catch (Exception e) {
                com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
            }
            if (analytics != null && analytics.aimAnalytics != null) {
                analytics.aimAnalytics.sessionStop(String.valueOf(sessionDurationSecs));
                analytics.aimAnalytics.appEnterBackground();
            }
            Feed.background = true;
            appGoingIntoBackground();

        }

    }

    /**
     * Empty hooks called after each state change; subclasses override them.
     */
    public void appGoingIntoBackground() { }

    public void appComingToForeground() { }

    public int getSessionDurationSecs() {
        return sessionDurationSecs;
    }

    /**
     * The start time is set on foreground entry, and the duration is computed on background entry
     * and returned by getSessionDurationSecs.
     */
    private long sessionStartTime = 0;
    private int sessionDurationSecs = 0;

    public void setAndroidAutoEnabled(boolean androidAutoEnabled) {
        this.androidAutoEnabled = androidAutoEnabled;
    }

    public boolean isAndroidAutoEnabled() {
        return androidAutoEnabled;
    }

}
