/*
 * Fetches a remote resource with OkHttp and hands the body to overridable parse hooks. It falls
 * back to a local file cache when the request fails or the server answers 304. startFeed runs the
 * instance on a daemon FeedThread, whose loop calls load, which calls loadFeed; loadFeed builds a
 * client and a request, then routes to handleResponse to parse and store the body, or to
 * loadFromCache. The cache lives in the app files directory under a name derived from the MD5 of
 * url plus version, and holds either the raw bytes or an FST-serialized result. The static
 * modifiedDates settings keep each key's Last-Modified value for If-Modified-Since, and failures
 * reach observers as Exception arguments to notifyObservers.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.DynamicHost;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.xml.sax.InputSource;

/**
 * CacheResult is a type parameter: the object a subclass returns from getResultForCache and
 * receives back in onCachedResult.
 */
public class Feed<CacheResult> extends Observable implements Runnable {

	static FSTConfiguration conf = FSTConfiguration.createAndroidDefaultConfiguration();

	private final static String TAG = "Feed";
	/**
	 * Stored as-is in updateInterval rather than scaled, so a feed left at this value loads once
	 * and its thread then ends, because run only sleeps and repeats when updateInterval is above
	 * zero.
	 */
	public static final int FEED_NO_UPDATE = -1;

    private static final int DEFAULT_CONNECT_TIMEOUT_SECS = 10;
    private static final int DEFAULT_WRITE_TIMEOUT_SECS = 10;
    private static final int DEFAULT_READ_TIMEOUT_SECS = 10;
    private static final int DEFAULT_LOAD_TIMEOUT_SECS = 10;
    private static final int DEFAULT_CACHE_SIZE = 10 * 1024 * 1024;

	/**
	 * Not used directly for calls; buildClient derives each feed's client from it with newBuilder,
	 * so feeds share its connection pool and dispatcher while keeping their own timeouts and
	 * interceptors.
	 */
	private static final OkHttpClient staticClient = new OkHttpClient();

    private static String defaultUserAgent = null;

    /**
     * Shared by every feed: while true, run skips loading and polls every 2.5 s, unless a feed has
     * backgroundUpdate set.
     */
    public static boolean background = false;
    public static SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();

    /**
     * Timeouts are held in milliseconds; each default is 10 * 1000 = 10000 ms.
     */
    private int timeoutConnect = DEFAULT_CONNECT_TIMEOUT_SECS * 1000;
    private int timeoutWrite = DEFAULT_WRITE_TIMEOUT_SECS * 1000;
    private int timeoutRead = DEFAULT_READ_TIMEOUT_SECS * 1000;
    private int timeoutLoad = DEFAULT_LOAD_TIMEOUT_SECS * 1000;
    private OkHttpClient client;

    //to convert to GMT
 	private SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.UK);
	
 	protected String url = null;

    private String basicAuthUsername = null;
    private String basicAuthPassword = null;

    private ArrayList<Interceptor> interceptors;
 	private Headers.Builder headersBuilder;

    private RequestBody postData;

	/**
	 * Set by run and cleared by stopFeed, setUrl, a one-shot load or too many failures; the loop
	 * in run exits once it is false.
	 */
	public boolean feedRunning = false;
	private boolean backgroundUpdate = false;
    private boolean paused = false;
	/**
	 * Milliseconds between loads; setUpdateInterval(30) stores 30000 and getUpdateInterval turns
	 * it back into 30.
	 */
	private int updateInterval = FEED_NO_UPDATE;
    /**
     * Failures allowed per cycle before run gives up; see the retry trace in run.
     */
    private int maxLoadErrors = 2;
    private int errorCount = 0;
	/**
	 * Device clock minus the server's Date header, in milliseconds: a device 2000 ms ahead of the
	 * server gives 2000. Keeps its last value when a response has no Date header and resets to 0
	 * when the header can't be parsed.
	 */
	private int httpServerOffset = 0;
	private boolean loaded = false;
	private boolean cache = false;
	/**
	 * When true together with cache, the parsed object is serialized instead of the raw body being
	 * stored; setCacheResult sets both flags because every cache path first checks cache.
	 */
	private boolean cacheResult = false;
    private int cacheSize = DEFAULT_CACHE_SIZE;
    private boolean useIfModifiedSinceHeader = true;
	/**
	 * When set before setUrl, setUrl swaps the URL's host for the one DynamicHostManager returns
	 * for this type, and loadFeed reports response times and errors under it.
	 */
	private String hostType = null;
	
	/**
	 * Shared by all feeds and loaded from the "ModifiedDates" settings by the first setCache or
	 * setCacheResult call on any feed; maps a cache key to the Last-Modified value stored with
	 * that key's file.
	 */
	protected static Settings modifiedDates;
	/**
	 * Raw Date header of the last response passed to handleResponse, null if it had none.
	 */
	private String httpResponseDate;
	private int version;
	/**
	 * Only used to cancel the in-flight call once timeoutLoad has passed; one thread serves every
	 * feed.
	 */
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	/**
	 * Namespace-aware XML parser built once per feed; stays null if the factory can't create one.
	 */
	protected DocumentBuilder builder = null;
	
	protected Context context = null;
	
	private Feed<CacheResult>.FeedThread updateThread;

	/**
	 * Set only while parse runs parseData, so a second parse call on the same feed during that
	 * time is logged and dropped.
	 */
	boolean parsing = false;

	/**
	 * Builds the per-feed header builder and XML parser; an entity feature the parser doesn't
	 * support is skipped silently, as is a parser that can't be built.
	 */
	public Feed() {
	    this.interceptors = new ArrayList<>();
        this.headersBuilder = new Headers.Builder();
        this.postData = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Refuse external entities where the parser supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) { }
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) { }
		// Runs inside the constructor, so an override such as JSONFeed's executes before the
		// subclass's own fields are initialised and should only touch headersBuilder.
		setContentType();
	}

	public void addInterceptor(Interceptor interceptor) {
        if (interceptor != null) this.interceptors.add(interceptor);
    }

	/**
	 * Called by loadFromCache with the object read back from the result cache, in place of
	 * parseData; the default discards it.
	 */
	protected void onCachedResult(CacheResult cachedResult){
		// Cached result override
	}

    public static OkHttpClient getOkHttpClient() {
        return staticClient;
    }

	public static void setDefaultUserAgent(String userAgent) {
		defaultUserAgent = userAgent;
	}
	
	/**
	 * Only the first call across all feeds loads modifiedDates, with that call's context; later
	 * calls keep the shared instance. The context stored here is also the files directory source
	 * for every cache path.
	 */
	public void setCache(Context context, boolean cache){
		this.context = context;
		this.cache = cache;
		//create a new list to hold modified dates
			if (modifiedDates == null) {
				modifiedDates = new Settings();
				modifiedDates.load(context, "ModifiedDates");
			}
	}

	/**
	 * Sets cache as well, since loadFeed, handleResponse and loadFromCache reach the result cache
	 * only inside a cache check.
	 */
	public void setCacheResult(Context context, boolean cache){
		this.context = context;
		this.cache = cache;
		this.cacheResult = cache;
		//create a new list to hold modified dates
		if (modifiedDates == null) {
			modifiedDates = new Settings();
			modifiedDates.load(context, "ModifiedDates");
		}
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * With a host type, only the host changes: protocol, port and getFile's path plus query are
	 * kept, so a path of /data?x=1 survives, and the host's timeout in seconds becomes the read
	 * and connect timeout. If no host is registered for the type, or building the URL throws, the
	 * given URL is used as-is.
	 */
	public void setUrl(String sourceUrl) {
        if (hostType!=null) {
            //check the host type
            try {

                URL urlObject = new URL(sourceUrl);
                //get dynamic host manager instance
                DynamicHostManager dhm = DynamicHostManager.getInstance();
                //get the host by its type
                DynamicHost host = dhm.getHost(hostType);

                if (host != null) {
                    URL hostObject = new URL(urlObject.getProtocol(), host.hostName, urlObject.getPort(), urlObject.getFile());
                    //apply the host's timeout to reads and connects
                    setReadTimeout(host.timeout * 1000);
                    setConnectTimeout(host.timeout * 1000);

                    sourceUrl = hostObject.toString();
                }
            } catch (Exception e) {
                logException(e);
            }

        }

        url = sourceUrl;
		
		// Same three stop signals as stopFeed, so no thread started for the previous URL keeps
		// polling; startFeed must be called again to load the new one.
		if (updateThread!=null) {
			feedRunning = false;
			   FeedThread f = updateThread;
			   f.stopped = true;
			   updateThread = null;
			   f.interrupt();
		}
	}
	
	public String getUrl() {
		return url;
	}

    public int getConnectTimeout() {
        return timeoutConnect;
    }

    public void setConnectTimeout(int connectTimeOutMs) {
        timeoutConnect = connectTimeOutMs;
    }

    public int getWriteTimeout() {
        return timeoutWrite;
    }

    public void setWriteTimeout(int writeTimeOutMs) {
        timeoutWrite = writeTimeOutMs;
    }

    public int getReadTimeout() {
        return timeoutRead;
    }

    public void setReadTimeout(int readTimeOutMs) {
        timeoutRead = readTimeOutMs;
    }

    public int getLoadTimeout() {
        return timeoutLoad;
    }

    public void setLoadTimeout(int loadTimeOutMs) {
        timeoutLoad = loadTimeOutMs;
    }

    public String getPostData() {
		return (postData!=null) ? postData.toString() : null;
	}
	
	public void setPostData(String data) {
        String contentType = headersBuilder.get("Content-Type");
        if (contentType!=null) {
            postData = RequestBody.create(MediaType.parse(contentType), data);
        } else {
            postData = RequestBody.create(MediaType.parse("text/plain"), data);
        }

	}
	
	public void setPostData(RequestBody data) {
		this.postData = data;
	}

    public void clearPostData() {
        this.postData = null;
    }
	
	public void setHTTPAuthorization(String username, String password) {
        basicAuthUsername = username;
        basicAuthPassword = password;
	}
	
	public int getHttpServerOffset() {
		return httpServerOffset;
	}
	
	public boolean isUseIfModifiedSinceHeader() {
		return useIfModifiedSinceHeader;
	}

	public void setUseIfModifiedSinceHeader(boolean useIfModifiedSinceHeader) {
		this.useIfModifiedSinceHeader = useIfModifiedSinceHeader;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

    protected void addHeader(String header, String value){
        headersBuilder.add(header, value);
    }

    /**
     * Unlike addHeader, leaves exactly one value for the name; loadFeed uses it for
     * If-Modified-Since.
     */
    protected void replaceHeader(String header, String value){
        headersBuilder.removeAll(header);
        addHeader(header, value);
    }

    protected void setHeader(String header, String value){
        headersBuilder.set(header, value);
    }

    /**
     * Default request headers, added once from the constructor; both accept any type.
     */
    protected void setContentType(){
        addHeader("Accept", "*/*");
        addHeader("Content-type", "*/*");
    }

    public int getUpdateInterval() {
		return updateInterval/1000;
	}
	
	public void setUpdateInterval(int updateSecs) {
		this.updateInterval = updateSecs * 1000;
	}

    public void setMaxLoadErrors(int maxLoadErrors) {
        this.maxLoadErrors = maxLoadErrors;
    }

	public void setBackgroundUpdate(boolean backgroundUpdate) {
		this.backgroundUpdate = backgroundUpdate;
	}

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

	public boolean hasDataLoaded() {
		return loaded;
	}

	public String getResponseDate() {
		return httpResponseDate;
	}

    /**
     * Called at the start of every loadFeed, so timeout, interceptor or pinning changes apply from
     * the next load. Interceptors go in as network interceptors, and the certificate pinner is
     * looked up for the current url each time; with none, the base client's setting stays.
     */
    private OkHttpClient buildClient(){
        OkHttpClient.Builder clientBuilder = staticClient.newBuilder();

        clientBuilder.readTimeout(timeoutRead, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(timeoutWrite, TimeUnit.MILLISECONDS);
        clientBuilder.connectTimeout(timeoutConnect, TimeUnit.MILLISECONDS);

        for (Interceptor interceptor : interceptors) {
            clientBuilder.addNetworkInterceptor(interceptor);
        }

        CertificatePinner certificatePinner = sharedSettingsManager.getCertificatePinner(url);
        if (certificatePinner != null) {
            clientBuilder.certificatePinner(certificatePinner);
        }

        return clientBuilder.build();
    }

	/**
	 * Returns the loaded flag set by loadFeed; if loadFeed throws before assigning it, for example
	 * on a malformed url, the value from the previous load is returned.
	 */
	public boolean load() {
		Log.d(TAG, "load(" + url + ")");
		try {
			loadFeed();
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		return loaded;
	}

	public void setVersion(int version) {
		this.version =version;
	}
	
	public int getVersion() {
		return version;
	}

	/**
	 * The version is appended with no separator: a url ending in /items with version 3 gives
	 * /items3, and the default version 0 gives /items0, so changing the version points every cache
	 * lookup at new files.
	 */
	public String getVersionedUrl(){
	    return this.url+getVersion();
    }

    /**
     * Opens the connection and stores the result in a local file cache, identified by the versioned url.
     *
     * @throws Exception
     */
	protected void loadFeed() throws Exception {

        client = buildClient();

		// handleResponse, loadFromCache, clearCache and the cache path getters derive the same
		// key, so all address the same files: the encoded key for raw bytes, with "result"
		// appended for a serialized result.
		String cacheKey = Utils.Md5(getVersionedUrl());
		// Add IF-MODIFIED-SINCE Header...
		headersBuilder.removeAll("If-Modified-Since");
		// The header is removed first so a date from an earlier load isn't resent; it is added
		// back only when a date is stored and the matching cache file exists, because a 304 answer
		// is served from that file.
		if (useIfModifiedSinceHeader && modifiedDates != null && cache && modifiedDates.contains(cacheKey)) {

			// only add the If-Modified-Since header if the file exists locally too.
			File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
			File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey) + "result");
			if ((cache && cacheFile.exists()) || (cacheResult && cacheResultFile.exists())) {
				replaceHeader("If-Modified-Since", modifiedDates.getString(cacheKey));
			}
		}

		// A User-Agent set by a subclass wins over the default.
		if (defaultUserAgent!=null && headersBuilder.get("User-Agent")==null) {
			headersBuilder.set("User-Agent", defaultUserAgent);
		}

        // Both parts must be set; Credentials.basic builds the Basic header value from them.
        if ((basicAuthUsername != null) && (basicAuthPassword != null)) {
            String authString = Credentials.basic(basicAuthUsername, basicAuthPassword);
            headersBuilder.set("Authorization", authString);
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.headers(headersBuilder.build());

        if (this.postData!=null) {
            requestBuilder.post(this.postData);
        }

        Request request = requestBuilder.build();
        // Start of the response time reported to DynamicHostManager; execute returns once headers
        // arrive, so body transfer isn't counted.
        long sendTime = new Date().getTime();
		
		Response response = null;
		ResponseBody entity = null;

		try {
            final Call call = client.newCall(request);

            // Bounds the whole call, unlike the per-phase timeouts: after timeoutLoad ms the
            // shared single thread cancels it, which makes a pending execute throw and land in the
            // catch below. The task is scheduled on every load, whether or not the call has
            // finished by then.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    call.cancel();
                }
            }, timeoutLoad, TimeUnit.MILLISECONDS);

            response = call.execute();

            Log.d(TAG, "Loaded: " + url);

            entity = response.body();

            long receiveTime = new Date().getTime();
            long responseTime =  receiveTime - sendTime;

            // Only with a host type: a 2xx records the response time, a 304 records nothing, any
            // other status records an error; a thrown exception records neither.
            if (hostType!=null){

                if (response.isSuccessful()) {
                    DynamicHostManager.getInstance().setResponseTime(hostType,url,responseTime);
                } else if (response.code() != 304) {
                    DynamicHostManager.getInstance().setError(hostType,url);
                }
            }
		} catch (VerifyError e) {
			logException(e);
			loaded = false;
			return;
		} catch (Exception e) {
			Log.e(TAG, "Failed to load: " + url);
			Log.e(TAG, "Exception: " + e.getMessage());
			logException(e);
		}

		// 304 = Not Modified - load from cache...
		// Or any not success...
		if (response == null || entity == null) {
			// Only a 2xx response reaches handleResponse; no response, a 304 or any other status
			// reads from the local cache, and loaded is true only if that read succeeded.
			loaded = loadFromCache();
		} else if (response.code() == 304) {
            entity.close(); // Response failed, close the response to kill the stream/conn.
			loaded = loadFromCache();
		} else if (!response.isSuccessful() == true) {
            loaded = loadFromCache();
            entity.close(); // Response failed, close the response to kill the stream/conn.
        } else {
            handleResponse(response);
            entity.close(); // Response handled, close the response to kill the stream/conn.
        }
		
	}

    /**
     * Marks the load successful before parsing; a parse failure is reported to observers by parse
     * rather than clearing loaded. It then updates the server clock offset and consumes the body
     * one of three ways: serialize the parsed result, copy raw bytes to a file and parse that, or
     * just parse.
     */
    private void handleResponse(Response response) throws Exception {
        loaded = true;
        ResponseBody entity = response.body();
        InputStream instream = entity.byteStream();

        try {
            httpResponseDate = response.header("Date");

            if (httpResponseDate!=null) {
                final GregorianCalendar httpGMTTime = new GregorianCalendar();
                httpGMTTime.setTime(sdf.parse(httpResponseDate));
                // Positive when the device clock is ahead of the server.
                httpServerOffset =  (int) (new Date().getTime()-httpGMTTime.getTimeInMillis());
            }
        } catch (Exception e) {
            Log.e(TAG, "httpServerOffset: 0 (Unknown)");
            httpServerOffset = 0;
        }

        String cacheKey = Utils.Md5(getVersionedUrl());

        if ((cache) && (context !=null)) {
            if (cacheResult) {
                File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey) + "result");

                parse(instream); // Has to be complete before getResultForCache is called.

                CacheResult result = getResultForCache();

                // A null result writes no file and stores no Last-Modified value; loadFeed still
                // closes the body.
                if (result == null) return;

                try {
                    FileOutputStream output = new FileOutputStream(cacheResultFile);
                    BufferedOutputStream bos = new BufferedOutputStream(output);
                    FSTObjectOutput out = new FSTObjectOutput(bos);
                    out.writeObject(result);
                    out.close();
                    // ... remember the the modified date
                    String modified = response.header("Last-Modified");
                    //put date in a map [key, value]
                    if (modifiedDates != null && modified != null) {
                        // The date is stored only after the file write succeeded, so it describes
                        // content on disk.
                        modifiedDates.set(cacheKey, modified);
                        modifiedDates.save();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                // The body is copied to the file first and the parser then reads the file, so it
                // sees exactly the cached bytes. If file I/O throws, the network stream is parsed
                // directly and no date is stored.
                File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
                try {
                    BufferedInputStream bufi = new BufferedInputStream(instream);

                    // createNewFile returns false for an existing file; the FileOutputStream below
                    // truncates it either way.
                    cacheFile.createNewFile();
                    OutputStream output = new FileOutputStream(cacheFile);
                    BufferedOutputStream bufo = new BufferedOutputStream(output);
                    byte[] buf = new byte[32 * 1024]; // 32k buffer
                    int len;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((len = bufi.read(buf)) > 0) {
                        bufo.write(buf, 0, len);
                    }
                    bufi.close();
                    bufo.close();

                    InputStream cacheInputStream = new FileInputStream(cacheFile);
                    parse(cacheInputStream);
                    cacheInputStream.close();

                    // ... remember the the modified date
                    String modified = response.header("Last-Modified");
                    //put date in a map [key, value]
                    if (modifiedDates != null && modified != null) {
                        modifiedDates.set(cacheKey, modified);
                        modifiedDates.save();
                    }

                } catch (IOException e1) {
                    parse(instream);
                }
            }
        } else {
            parse(instream);
        }

        instream.close(); // Parse has finished, close the instream.
    }

    /**
     * Return the parsed result to store in the result cache; null skips caching.
     *
     * @return Result for Cache
     */
    protected CacheResult getResultForCache(){
        return null;
    }

    /**
     * Load from a raw resource handle on another thread
     * @param context
     * @param resId
     */
	public void loadFromResource(final Context context, final int resId) {
		if (context != null) {
			new Thread(new Runnable() {
				public void run() {
					InputStream instream = context.getResources().openRawResource(resId);
					parse(instream);
				}
			}).start();
		}
	}

    /**
    * Load from a raw resource handle on the same thread
	* @param context
	* @param resourceId
    */
	public void loadFromResourceSingleThread(final Context context, final int resourceId) {
        // Runs on the caller's thread; a null context does nothing.
        if (context != null) {
            InputStream instream = context.getResources().openRawResource(resourceId);
            if (instream!=null) {
                parse(instream);
            } else {
                handleError(404);
            }
        }
    }
	
	/**
	 * Returns false if no file available to load locally
	 * @return
	 */
	public boolean loadFromCache() {
		// Uses this feed's own flags; the two-argument form lets a caller read a cache type
		// without changing them.
		return loadFromCache(cache, cacheResult);
	}

	/**
	 * Prefers the serialized result when cacheResult is true and its file exists, passing it to
	 * onCachedResult; otherwise parses the raw file, so cacheResult true with only the raw file on
	 * disk parses that file. Each miss or read failure calls handleError(404) and returns false,
	 * including when caching is off or no context is set.
	 */
	public boolean loadFromCache(boolean cache, boolean cacheResult) {
        if ((cache) && (context!=null)) {
            String cacheKey = Utils.Md5(getVersionedUrl());
            File cacheFile;
            InputStream cacheInputStream;
            File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey) + "result");
            if (cacheResult && cacheResultFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(cacheResultFile);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    FSTObjectInput ois = new FSTObjectInput(bis);

                    CacheResult result = (CacheResult) ois.readObject();

                    ois.close();

                    onCachedResult(result);

                    return true;
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    logException(e);
                    handleError(404);
                }
            } else {
                cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
                if (cacheFile.exists()) {
                    try {
                        cacheInputStream = new FileInputStream(cacheFile);
                        parse(cacheInputStream);
                        cacheInputStream.close();
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        handleError(404);
                    }
                } else {
                    Log.e(TAG, "File not found in cache");
                    handleError(404);
                }
            }
        }
        else {
            handleError(404);
        }

        return false;
	}


    /**
     * Deletes both cache files for the current versioned url; the context must already be set
     * through setCache or setCacheResult. The stored Last-Modified entry stays, but loadFeed sends
     * it only while a cache file exists.
     */
    public void clearCache() {
        String cacheKey = Utils.Md5(getVersionedUrl());
        File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey) + "result");
        if (cacheResultFile.exists()) {
            cacheResultFile.delete();
        }
        File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }
	
	/**
	 * File URI of the raw cache file only; null when caching is off, no context is set or the file
	 * is absent.
	 */
	public String getUriFromCache(){

        String cacheKey = Utils.Md5(getVersionedUrl());
		String uri = null;

		if ((cache) && (context!=null)) {
            File file = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
            if(file.exists()){
                uri = Uri.fromFile(file).toString();
            }
        }
		
		return uri;
	}

	/**
	 * Same checks as getUriFromCache, returning the absolute path instead.
	 */
	public String getPathFromCache(){
		
		String cacheKey = Utils.Md5(getVersionedUrl());
		String path = null;
		
		if ((cache) && (context != null)) {
            File file = new File(context.getFilesDir(), getFilenameFromUrl(cacheKey));
            if (file.exists()) {
                path = file.getAbsolutePath();
            }
		}
		
		return path;
		
	} 
	
	/**
	 * Parses the stream, refusing concurrent parses of the same feed
	 * @param instream
	 */
	private void parse(InputStream instream) {
		// Exceptions from parseData go to observers as the notify argument, and the flag is reset
		// on both paths.
		if (!parsing) {
            try {
                parsing = true;
                parseData(instream);
                parsing = false;
            } catch (Exception e) {
                parsing = false;
                setChanged();
                notifyObservers(e);
            }
		} else {
			Log.e(TAG, "Error: Can't parse same feed concurrently");
		}
    }

	/**
	 * Wraps the stream for the InputSource overload; subclasses override one overload or the
	 * other, as JSONFeed does with this one.
	 */
	public void parseData(InputStream instream) {
		InputSource source = new InputSource(instream);
        parseData(source);
    }

	/**
	 * The default ignores the input.
	 */
	public void parseData(InputSource source) {};

	/**
	 * @param errorCode
	 */
	public void handleError(int errorCode){};
	
	/**
	 * Reads the whole stream into a string
	 * @param response
	 * @return
	 */
	protected String getTextFromStream(InputStream response) {
		
		String text = new String("");

		try {
			// The \A delimiter matches only at the start of input, so next returns the whole
			// stream decoded as UTF-8. An empty stream, or any error caught below, leaves "", so
			// callers never receive null.
			Scanner s = new Scanner(response, "UTF-8").useDelimiter("\\A");
			if (s.hasNext()) {
			    text = s.next();
			} else {
			    text = "";
			}
		} catch (java.lang.OutOfMemoryError er) {
			logException(er);
		} catch (Exception e) {
			logException(e);
		}
		
		return text;
		
	}
	
	/**
	 * Body of the FeedThread started by startFeed; the cast below means it must run on a
	 * FeedThread. Each cycle loads, retries failures, then sleeps for updateInterval or ends.
	 */
	public void run() {
		feedRunning = true;
		while (true) {
            if (!feedRunning || Thread.interrupted() || ((FeedThread) Thread.currentThread()).stopped)
                break;
            // Loads only for background-update feeds, or when not paused, not in background and
            // someone is observing; otherwise it waits 2.5 s and checks again.
            if (backgroundUpdate || (!paused && !background && countObservers() != 0)) {

				boolean loadSuccess = false;

				if (url != null) {
					// Load the feed...
					try { loadSuccess = load(); } catch (Exception e) { Log.e(TAG, "Exception [" + e.getMessage() + "]"); Log.e(TAG, "Class: " + this.getClass().getSimpleName()); }
					if (!loadSuccess) {

						Log.e(TAG, "URL: " + url);
						Log.e(TAG, "maxLoadErrors: " + maxLoadErrors);

						// errorCount++ returns the count before incrementing. With maxLoadErrors 2
						// the first failure returns 0 and the second 1, both retried after 1 s,
						// while the third returns 2 and ends the feed, so three attempts are made.
						int errorCount = incrementErrorCount();
						if (errorCount < maxLoadErrors) {
							Log.d(TAG, "Trying again...");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// An interrupt without a stop just ends the wait early and the
								// loop continues.
								if (!feedRunning) break;
								else Thread.interrupted();
							}
							continue;
						} else {
							Log.e(TAG, "Failed to open feed...");
							feedRunning = false;
							setChanged();
							Exception e = new Exception("Failed to open feed");
							logException(e);
							notifyObservers(e);
							break;
						}
					}
				} else {
					// A null url is reported but doesn't end the loop: with an interval the report
					// repeats every cycle, otherwise the feed stops below.
					Log.e(getClass().getSimpleName(), "URL == null");
					setChanged();
					Exception e = new Exception("Failed to open feed");
					logException(e);
					notifyObservers(e);
				}

				if (updateInterval > 0) {
					try {
						Thread.sleep(updateInterval);
					} catch (InterruptedException e) {
						if (!feedRunning) break;
						else Thread.interrupted();
					}
				} else {
					// manual update...
					feedRunning = false;
				}

                // Reached after a successful load or a null url, so the failure count covers
                // consecutive failures within one cycle only.
                clearErrorCount();
			} else {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					if (!feedRunning) break;
					else Thread.interrupted();
				}
			}
		}
	}

    private synchronized int incrementErrorCount() {
        return errorCount++;
    }

    private synchronized void clearErrorCount() {
        errorCount = 0;
    }
	
	/**
	 * Starts at most one thread per feed. updateThread is cleared only by stopFeed and setUrl, so
	 * after a one-shot load or a failed feed ends its thread, startFeed does nothing until one of
	 * those is called. The thread is a daemon, so it doesn't keep the process alive.
	 */
	public synchronized void startFeed() {
		if(updateThread == null) {
			updateThread = new FeedThread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Sets all three signals run checks, and the interrupt cuts short any sleep in progress.
	 */
	public synchronized void stopFeed() {
		if (updateThread != null) {
			feedRunning = false;
			FeedThread f = updateThread;
			f.stopped = true;
			updateThread =  null;
			f.interrupt();
		}
	}
	
	/**
	 * Callers pass the cache key, not a URL; encoding keeps a slash or other reserved character
	 * from splitting it into directories. If encoding throws, the name falls back to temp.cache.
	 */
	private String getFilenameFromUrl(String url){
        String filename = "temp.cache";
		try {
        	filename = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e){
			//ignore this exception
		}
		return filename;

	}
	
	/**
	 * logs exception as a generic exception
	 * @param e
	 */
	private void logException(Throwable e) {
		if(e!=null){
			e.printStackTrace();
			try {
				Crashlytics.logException(e);
				MainApplication.getInstance().analytics.aimAnalytics.dataSourceError(url, e.getMessage());
			} catch (Exception ce){ }
		}
	}

	/**
	 * Its stopped flag lets stopFeed and setUrl end run on this thread even after another thread's
	 * run sets feedRunning back to true.
	 */
	private class FeedThread extends Thread {
		boolean stopped = false;

		public FeedThread(Runnable runnable) {
			super(runnable);
		}
	}
	
}
