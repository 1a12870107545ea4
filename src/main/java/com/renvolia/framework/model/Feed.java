package com.renvolia.framework.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.renvolia.framework.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

/**
 * <h1>HTTP Requests</h1>
 * Provides an easy way to request a webpage in a thread and get callback on
 * completion. Can be set to poll the URL periodically.</br>
 * </br>
 * <p>
 * <b>WARNING:</b> {@link #loadFeed()} and {@link #parseData(InputStream)} are
 * executed on a background thread. In order to update the UI with this data
 * post it back to the main thread (e.g. with a Handler or runOnUiThread).
 * </p>
 * 
 * @deprecated
 */
@Deprecated
public class Feed extends Observable implements Runnable
{
	// DO NOT CHANGE THESE WITHOUT TESTING
	private static final int MAX_LOAD_ERRORS = 4;
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	private static final int LOAD_TIMEOUT = 10000;

	/**
	 * Shared by every feed and created once, on the first setCache call. It maps the full URL to
	 * the Last-Modified value sent back as If-Modified-Since.
	 */
	private static Settings modifiedDates;

	/** Used to check if the feed is running or not */
	public boolean feedRunning = false;
	/** Used to load the data from the URL */
	protected String url = null;
	/** The parser that will be called to parse/load the data from the URL */
	protected DocumentBuilder builder = null;
	/** Used for the caching directory (if set) */
	protected Context context = null;
	/** Set in {@link #setHTTPServerOffset(String)} */
	public static int httpServerOffset = 0;
	/** Tell all feeds we want to be in the background mode */
	public static boolean background = false;
	/** Indicates the feed is not to be updated */
	public static final int FEED_NO_UPDATE = -1;

	/**
	 * Written by the TimeoutCheck thread and polled by load() on the feed thread, hence volatile.
	 */
	private volatile boolean loaded = false;

	private int maxLoadErrors = MAX_LOAD_ERRORS;
	private int connectionTimeout = CONNECTION_TIMEOUT;
	private int readTimeout = READ_TIMEOUT;
	private int loadTimeout = LOAD_TIMEOUT;

	private HttpEntity postData = null;
	private int feedHttpServerOffset = 0;
	/**
	 * Held in milliseconds. FEED_NO_UPDATE passed to setUpdateInterval becomes -1000, which still
	 * stops run() after one load.
	 */
	private int updateInterval = FEED_NO_UPDATE;
	private boolean dataLoaded = false;
	private boolean ignoreUnmodified = false;

	private String lastModified = null;
	private int errorCount = 0;
	private String username = null;
	private String password = null;
	private DocumentBuilderFactory factory = null;
	private boolean cache = false;
	private boolean ignoreSSLCertificate = false;
	private String hostType = null;
	private boolean backgroundUpdate = false;
	private boolean paused = false;
	private boolean useIfModifiedSinceHeader = true;
	private String responseDate = null;
	private FeedThread updateThread;

	public Feed()
	{
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
		}
	}

	/**
	 * Attempts to load the header from a web page and set the global server
	 * offset variable using that header
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static void setHTTPServerOffset(String feedUrl)
	{
		try
		{
			GregorianCalendar time = new GregorianCalendar();
			HttpURLConnection cn = (HttpURLConnection) (new URL(feedUrl))
					.openConnection();
			cn.setRequestMethod("HEAD");
			cn.connect();
			String httpResponseDate = cn.getHeaderField("Date");
			long currentTime = (new Date()).getTime();
			if (httpResponseDate != null)
			{
				try
				{
					time.setTime(DateUtils.parseDate(httpResponseDate));
					long httpResponseTime = time.getTimeInMillis();
					// Local time minus server time, positive when the device clock is ahead: local
					// 12:00:05 against a server Date of 12:00:00 gives 5000. The header has
					// one-second resolution. Any failure leaves the previous offset in place.
					httpServerOffset = (int) (currentTime - httpResponseTime);
				}
				catch (DateParseException e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Check the URL for updates, if none then either finish or wait for next
	 * interval
	 */
	public void run()
	{
		feedRunning = true;

		// Only a FeedThread started by startFeed() may run this loop, because the cast reads its
		// stopped flag and throws on any other thread.
		while (feedRunning && !Thread.interrupted()
				&& !((FeedThread) Thread.currentThread()).stopped)
		{
			// Loads only when background updates are allowed, or when the feed is not paused, the
			// global background flag is off and someone is observing. Otherwise it checks again
			// every 2.5 seconds.
			if (backgroundUpdate
					|| (!paused && !background && countObservers() != 0))
			{
				if (url != null)
				{
					String modified = null;

					try
					{
						// A HEAD request reads Last-Modified without downloading the body.
						if (ignoreUnmodified)
						{
							HttpURLConnection cn = (HttpURLConnection) (new URL(
									url)).openConnection();
							cn.setRequestMethod("HEAD");
							cn.setDefaultUseCaches(false);
							cn.setUseCaches(false);
							cn.setRequestProperty("Cache-Control", "no-cache");
							cn.setRequestProperty("Pragma", "no-cache");
							if (username != null && password != null)
							{
								cn.setRequestProperty(
										"Authorization",
										"Basic "
												+ Base64.encodeToString(
														(username + ":" + password)
																.getBytes(),
														Base64.NO_WRAP));
							}
							cn.connect();
							modified = cn.getHeaderField("Last-Modified");
							cn.disconnect();
						}

						// A load is skipped only when both dates exist and are equal. lastModified
						// changes only after a successful load, so a failed load is retried even
						// if the server date is unchanged.
						if (modified == null
								|| lastModified == null
								|| (modified != null
										&& lastModified != null && !lastModified
											.equals(modified)))
						{
							Log.d("Requesting and parsing a new feed [" + url
									+ "]");

							if (!load())
							{
								throw new Exception("Failed to load feed");
							}
							lastModified = modified;
						}
					}
					catch (Exception e)
					{
						Log.e("Exception [" + e.getMessage() + "]");
						Log.e("Class: " + getClass().getSimpleName());
						Log.e("URL: " + url);
						Log.e("maxLoadErrors: " + maxLoadErrors);

						if (incrementErrorCount() >= maxLoadErrors)
						{
							Log.e("Failed to open feed...");

							// With feedRunning false, the following continue makes the loop exit
							// after observers get the exception.
							feedRunning = false;
							setChanged();
							notifyObservers(new Exception(
									"Failed to open feed"));
						}
						else
						{
							Log.e("Trying again...");
						}
						try
						{
							// minimum time between load errors is 5 seconds
							Thread.sleep(READ_TIMEOUT);
							continue;
						}
						catch (InterruptedException e1)
						{
							// stopFeed and setUrl set feedRunning to false before interrupting, so
							// their interrupt ends the loop. Any other interrupt only wakes the
							// thread.
							if (feedRunning)
							{
								Thread.interrupted();
								continue;
							}
							else
							{
								break;
							}
						}
					}
				}
				else
				{
					// Observers are notified on every pass while the URL is null. Without an
					// update interval the feed then stops.
					Log.e("URL == null");
					// send back to observers
					setChanged();
					notifyObservers(new Exception("URL cannot be null"));
				}

				if (updateInterval > 0)
				{
					try
					{
						Thread.sleep(updateInterval);
					}
					catch (InterruptedException e)
					{
						if (feedRunning)
						{
							Thread.interrupted();
						}
						else
						{
							break;
						}
					}
				}
				else
				{
					feedRunning = false;
				}

				// Only reached after a pass without an exception, because the error path continues
				// early, so errorCount counts consecutive failures only.
				clearErrorCount();
			}
			else
			{
				try
				{
					Thread.sleep(2500);
					continue;
				}
				catch (InterruptedException e)
				{
					if (feedRunning)
					{
						Thread.interrupted();
						continue;
					}
					else
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Start the feed load/parsing in a new thread
	 */
	public synchronized void startFeed()
	{
		// Does nothing while a thread exists. The thread is a daemon, so it never keeps the
		// process alive.
		if (updateThread == null)
		{
			updateThread = new FeedThread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Stop the feed loading/parsing thread
	 */
	public synchronized void stopFeed()
	{
		if (updateThread != null)
		{
			// The flags are set before the interrupt so the woken thread sees them and leaves its
			// loop. Clearing updateThread lets startFeed create a fresh thread.
			feedRunning = false;
			updateThread.stopped = true;
			FeedThread t = updateThread;
			updateThread = null;
			t.interrupt();
		}
	}

	private class FeedThread extends Thread
	{
		boolean stopped = false;

		public FeedThread(Runnable runnable)
		{
			super(runnable);
		}
	}

	/**
	 * Tell the class what host type it is using i.e. Services, Analytics, etc.
	 */
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	/**
	 * Set the post data and change the method of loading the feed to use POST
	 * instead of GET
	 */
	public void setPostData(String newPostData)
	{
		try
		{
			postData = new StringEntity(newPostData, "utf-8");
			// A running feed is stopped when the request changes, and startFeed must be called
			// again to resume.
			if (updateThread != null)
			{
				feedRunning = false;
				updateThread.stopped = true;
				FeedThread t = updateThread;
				updateThread = null;
				t.interrupt();
			}
		}
		catch (java.nio.charset.UnsupportedCharsetException e)
		{
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Set the post data and change the method of loading the feed to use POST
	 * instead of GET
	 */
	public void setPostData(List<NameValuePair> newPostData)
	{
		try
		{
			postData = new UrlEncodedFormEntity(newPostData);
			if (updateThread != null)
			{
				feedRunning = false;
				updateThread.stopped = true;
				FeedThread t = updateThread;
				updateThread = null;
				t.interrupt();
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Set the post data to null and change the method of loading the feed to
	 * use GET instead of POST
	 */
	public void clearPostData()
	{
		postData = null;
	}

	/**
	 * Ignore the SSL certificate of the host server when loading the feed,
	 * useful for when testing a production server
	 */
	public void setIgnoreSSLCertificate(boolean ignoreSSLCertificate)
	{
		this.ignoreSSLCertificate = ignoreSSLCertificate;
	}

	/**
	 * Check to see if the data has succesfully loaded or not
	 */
	public boolean hasDataLoaded()
	{
		return dataLoaded;
	}

	public void setHTTPAuthorization(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	 * Override and set the content-type of the request if different to the
	 * default
	 */
	protected void setContentType(HttpRequest request)
	{
	}

	/**
	 * Called after the URL has loaded from this feed
	 */
	public void parseData(InputStream instream)
	{
		parseData(new InputSource(instream));
	}

	/**
	 * Called after the URL has loaded from this feed
	 */
	public void parseData(InputSource insource)
	{
	}

	/**
	 * Called if the feed failed to load successfully, check http status code
	 * for reason
	 */
	public void handleError(int errorCode)
	{
	}

	/**
	 * Get the update interval for the feed
	 */
	public int getUpdateInterval()
	{
		return updateInterval / 1000;
	}

	/**
	 * Set the update interval for the feed, e.g. 5 for every 5 seconds or
	 * {@link #FEED_NO_UPDATE} to disable updates (default value)
	 */
	public void setUpdateInterval(int interval)
	{
		// Seconds in, milliseconds stored: 5 becomes 5000, and getUpdateInterval returns 5.
		updateInterval = interval * 1000;
	}

	/**
	 * Set the maximum number of load errors before the feed stops trying to
	 * update anymore, default is {@value #MAX_LOAD_ERRORS}
	 */
	public void setMaxLoadErrors(int maxLoadErrors)
	{
		this.maxLoadErrors = maxLoadErrors;
	}

	/**
	 * Set the timeout for the connection when loading the feed, see
	 * {@link HttpConnectionParams#setConnectionTimeout(HttpParams, int)}
	 * 
	 * @param timeout
	 *            The timeout in milliseconds
	 */
	public void setConnectTimeout(int timeout)
	{
		connectionTimeout = timeout;
	}

	/**
	 * Set the timeout for the socket data connection when loading the feed,
	 * see {@link HttpConnectionParams#setSoTimeout(HttpParams, int)}
	 * 
	 * @param timeout
	 *            The timeout in milliseconds
	 */
	public void setReadTimeout(int timeout)
	{
		readTimeout = timeout;
	}

	/**
	 * Set the {@link #loadTimeout} while loading the feed.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds
	 */
	public void setLoadTimeout(int timeout)
	{
		loadTimeout = timeout;
	}

	/**
	 * Get the difference between the current time and the last time from the
	 * server (if a date header was found in the last feed load). This is useful
	 * when needing to get the very latest programme on air as some servers fail
	 * to do this. i.e. System.currentTimeMillis() + getHttpServerOffset()
	 */
	public long getHttpServerOffset()
	{
		return feedHttpServerOffset;
	}

	/**
	 * Increments the error count to check later when deciding whether to give
	 * up trying to load the URL
	 */
	private synchronized int incrementErrorCount()
	{
		// Returns the count before incrementing, so with the default of 4 the calls return 0 to 4
		// and the feed gives up on the fifth consecutive failure.
		return errorCount++;
	}

	/**
	 * Clears the error count
	 */
	private synchronized void clearErrorCount()
	{
		errorCount = 0;
	}

	/**
	 * Stops the feed refreshing when the header doesn't contain a different
	 * last modified date than the last feed retrieved
	 */
	public void setIgnoreUnmodified(boolean ignoreUnmodified)
	{
		this.ignoreUnmodified = ignoreUnmodified;
	}

	/**
	 * Set to true to cache this feed (stores the content in the cache/ directory-
	 * beware is no expiry so you may want to add another feed to remove the
	 * files or just clear the cache after a certain amount of time)
	 */
	public void setCache(Context context, boolean cache)
	{
		this.context = context;
		this.cache = cache;

		if (this.modifiedDates == null)
		{
			this.modifiedDates = new Settings();
			this.modifiedDates.load(context, "ModifiedDates");
		}
	}

	/**
	 * Load a file from a resource directly into {@link #parseData(InputStream)}
	 */
	public void loadFromResource(final Context context,
			final int configCacheResourceId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Set before parsing on a new plain thread, so callers may see true while parsing
				// is still running.
				dataLoaded = true;
				parseData(context.getResources().openRawResource(
						configCacheResourceId));
			}
		}).start();
	}

	/**
	 * Single thread load
	 */
	public void loadFromResourceSingleThread(final Context context,
			final int configCacheResourceId)
	{
		dataLoaded = true;
		parseData(context.getResources()
				.openRawResource(configCacheResourceId));
	}

	/**
	 * Load the feed    
	 * @return true if load was successful
	 */
	public boolean load()
	{
		Log.d("TIME load(" + url + ")");

		// Reset before starting the task so that a result from an earlier load is never returned.
		loaded = false;

		TimeoutCheck check = new TimeoutCheck();
		// AsyncTask.execute runs tasks one after another on a shared background executor on newer
		// platform versions, so a slow feed can delay other feeds' loads.
		check.execute();

		int timeSlept = 0;

		try
		{
			// Polls every 250 ms up to loadTimeout, so the default of 10000 gives at most 40
			// checks. On timeout this returns false while the task may still be running.
			while (!loaded && timeSlept < loadTimeout)
			{
				Log.d("TIME Waiting [" + url + "]");
				Thread.sleep(250);
				timeSlept += 250;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		if (!loaded)
		{
			Log.d("TIME Failed to load [" + url + "]");
		}
		else
		{
			Log.d("TIME Loaded [" + url + "]");
		}

		// Cancelling stops a late task from writing loaded, which by then belongs to the next
		// load.
		if (!check.isCancelled())
		{
			check.cancel(true);
		}

		return loaded;
	}

	private class TimeoutCheck extends AsyncTask<Void, Void, Void>
	{
		protected Void doInBackground(Void... params)
		{
			try
			{
				// A task whose load has timed out and been cancelled no longer sets the flag,
				// which by then belongs to a later load.
				boolean result = loadFeed();
				if (!isCancelled())
				{
					loaded = result;
				}
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}

	/**
	 * USE LOAD(). 
	 * <br/> Opens a stream to the URL using a GET request (Use {@link #setPostData(String)} to use POST). If
	 * {@link #setCache(Context, boolean)} is set to true, then the content will be written to a
	 * file in the cache folder based on the URL path (e.g. http://radio.example/radio1/ will be written to
	 * cache/_radio1_).
	 * 
	 * @return true if load was successful
	 */
	public boolean loadFeed()
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (URISyntaxException e1)
		{
			Log.d("URISyntaxException: " + e1.getMessage());
			handleError(404);
			return false;
		}
		// The cache file name is the URI path with slashes replaced, so "/radio1/" becomes
		// "_radio1_". Host and query are ignored, so URLs that differ only in those share one
		// file. loadFromCache, getUriFromCache and getPathFromCache derive the same name.
		String cacheFilename = uri.getPath().replace("/", "_");

		try
		{
			HttpClient client;
			if (ignoreSSLCertificate)
			{
				client = getNewHttpClient();
			}
			else
			{
				client = new DefaultHttpClient();
			}

			HttpParams httpParameters = client.getParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					connectionTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);

			long requestTime = (new Date()).getTime();

			HttpResponse response;
			if (postData == null)
			{
				HttpGet request = new HttpGet(uri);
				setContentType(request);
				if (username != null && password != null)
				{
					request.setHeader(
							"Authorization",
							"Basic "
									+ Base64.encodeToString(
											(username + ":" + password)
													.getBytes(),
											Base64.NO_WRAP));
				}
				request.setHeader("Accept-Encoding", "gzip");
				if (useIfModifiedSinceHeader && modifiedDates != null && cache
						&& modifiedDates.contains(url))
				{
					Log.e("If-Modified-Since:" + modifiedDates.getString(url));
					request.setHeader("If-Modified-Since",
							modifiedDates.getString(url));
				}
				try
				{
					response = client.execute(request);
				}
				catch (IllegalStateException e)
				{
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					return false;
				}
			}
			else
			{
				HttpPost request = new HttpPost(uri);
				request.setEntity(postData);
				setContentType(request);
				if (username != null && password != null)
				{
					request.setHeader(
							"Authorization",
							"Basic "
									+ Base64.encodeToString(
											(username + ":" + password)
													.getBytes(),
											Base64.NO_WRAP));
				}
				if (useIfModifiedSinceHeader && modifiedDates != null && cache
						&& modifiedDates.contains(url))
				{
					request.setHeader("If-Modified-Since",
							modifiedDates.getString(url));
				}
				request.setHeader("Accept-Encoding", "gzip");
				try
				{
					response = client.execute(request);
				}
				catch (IllegalStateException e)
				{
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					return false;
				}
			}

			// Covers only the time until execute returns, not reading or parsing the body.
			long responseTime = (new Date()).getTime() - requestTime;

			// handle hosts in dynamic host manager
			if (hostType != null)
			{
				DynamicHostManager.getInstance().setResponseTime(hostType, url,
						responseTime);
			}

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200)
			{
				if (response.containsHeader("Date"))
				{
					responseDate = response.getFirstHeader("Date").getValue();
				}

				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				// The body is decompressed only when the server declares gzip, since the request
				// merely allows it.
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip"))
				{
					instream = new GZIPInputStream(instream);
				}

				// Set before parsing, so it reports that a response arrived, not that parsing
				// succeeded.
				dataLoaded = true;

				try
				{
					Header httpResponseDateHeader = response
							.getFirstHeader("Date");
					if (httpResponseDateHeader != null
							&& httpResponseDateHeader.getValue() != null)
					{
						// We take the date format in the response header like:
						// "Mon, 12 Dec 2011 03:37:50 GMT"
						GregorianCalendar time = new GregorianCalendar();
						time.setTime(DateUtils.parseDate(httpResponseDateHeader
								.getValue()));
						// Same sign as the static offset, but stored per feed and updated only on
						// 200 responses that carry a Date header.
						feedHttpServerOffset = (int) ((new Date()).getTime() - time
								.getTimeInMillis());
					}
				}
				catch (Exception e)
				{
				}

				// handle the cache
				if (cache && context != null)
				{
					File file = new File(context.getCacheDir(), cacheFilename);
					try
					{
						BufferedInputStream bis = new BufferedInputStream(
								instream);
						file.createNewFile();
						OutputStream os = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(os);
						byte[] buff = new byte[32768];
						int len;
						while ((len = bis.read(buff)) > 0)
						{
							bos.write(buff, 0, len);
						}
						bis.close();
						bos.close();

						// let the class handle the cache file via .parseData()
						FileInputStream cacheInputStream = new FileInputStream(file);
						parseData(cacheInputStream);
						cacheInputStream.close();

						// store the modified date for next update
						Header httpModifiedHeader = response
								.getFirstHeader("Last-Modified");
						if (modifiedDates != null && httpModifiedHeader != null
								&& httpModifiedHeader.getValue() != null)
						{
							modifiedDates.set(url, httpModifiedHeader.getValue());
							modifiedDates.save();
						}
					}
					catch (IOException e)
					{
						parseData(instream);
					}
				}
				else
				{
					// handle the current instream
					parseData(instream);
				}

				// Consuming the entity releases the connection back to the client.
				entity.consumeContent();
			}
			else
			{
				Log.e("Status: " + response.getStatusLine());
				Log.e("URL: " + url);

				if (hostType != null)
				{
					DynamicHostManager.getInstance().setError(hostType, url);
				}

				// handle the cache file
				if (loadFromCache(cacheFilename, 404) == false)
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			Log.e("Class: " + getClass().getSimpleName());
			Log.e("URL: " + url);
			e.printStackTrace();

			if (hostType != null)
			{
				DynamicHostManager.getInstance().setError(hostType, url);
			}

			// handle the cache file
			if (loadFromCache(cacheFilename, 404) == false)
			{
				return false;
			}
		}
		return true;
	}

	private boolean loadFromCache(String cacheFilename, int statusCode)
	{
		boolean loadedFromCache = false;
		Log.d("loadFromCache(" + cacheFilename + ", " + statusCode + ")");
		if (cache && context != null)
		{
			File file = new File(context.getCacheDir(), cacheFilename);
			try
			{
				FileInputStream cacheInputStream = new FileInputStream(file);
				// let the class handle the cache file via .parseData()
				parseData(cacheInputStream);
				cacheInputStream.close();
				loadedFromCache = true;
			}
			catch (Exception e)
			{
				Log.e("Class: " + getClass().getSimpleName());
				Log.e("URL: " + url);
				// remove any old modified dates for the server
				if (modifiedDates != null)
				{
					Log.e("Delete modified date for " + url
							+ " (cache file missing)");
					modifiedDates.delete(url);
					modifiedDates.save();
				}
				handleError(statusCode);
			}
		}
		else
		{
			handleError(statusCode);
		}
		return loadedFromCache;
	}

	/**
	 * Trys and load the feed from the last loaded cache file
	 * 
	 * @return true if successful
	 */
	public boolean loadFromCache()
	{
		boolean loadedFromCache = false;
		if (cache && context != null)
		{
			URI uri = null;
			try
			{
				uri = new URI(url);
			}
			catch (URISyntaxException e1)
			{
				handleError(404);
				return loadedFromCache;
			}
			String cacheFilename = uri.getPath().replace("/", "_");

			File file = new File(context.getCacheDir(), cacheFilename);
			try
			{
				FileInputStream cacheInputStream = new FileInputStream(file);
				// let the class handle the cache file via .parseData()
				parseData(cacheInputStream);
				cacheInputStream.close();
				loadedFromCache = true;
			}
			catch (Exception e)
			{
				handleError(404);
			}
		}
		else
		{
			handleError(404);
		}
		return loadedFromCache;
	}

	/**
	 * If this feed has been cached, get a useable URI from that cache file
	 */
	public String getUriFromCache()
	{
		String cachedUri = null;
		if (cache && context != null)
		{
			URI uri = null;
			try
			{
				uri = new URI(url);
			}
			catch (URISyntaxException e1)
			{
				return cachedUri;
			}
			String cacheFilename = uri.getPath().replace("/", "_");

			File file = new File(context.getCacheDir(), cacheFilename);
			if (file.exists()) cachedUri = Uri.fromFile(file).toString();
		}
		return cachedUri;
	}

	/**
	 * If this feed has been cached, get the stored path from that cache file
	 */
	public String getPathFromCache()
	{
		String cachedPath = null;
		if (cache && context != null)
		{
			URI uri = null;
			try
			{
				uri = new URI(url);
			}
			catch (URISyntaxException e1)
			{
				return cachedPath;
			}
			String cacheFilename = uri.getPath().replace("/", "_");

			File file = new File(context.getCacheDir(), cacheFilename);
			if (file.exists()) cachedPath = file.getAbsolutePath();
		}
		return cachedPath;
	}

	/**
	 * Helper to get the text from an InputStream
	 */
	protected String getTextFromStream(InputStream response)
	{
		// The \A delimiter makes the whole stream a single token. An empty stream yields an empty
		// string.
		Scanner s = new Scanner(response, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String newUrl)
	{
		if (hostType != null)
		{
			try
			{
				URL urlObject = new URL(newUrl);

				DynamicHostManager dynamicHostManager = DynamicHostManager
						.getInstance();
				DynamicHost dynamicHost = dynamicHostManager.getHost(hostType);
				if (dynamicHost != null)
				{
					// Only the host is replaced. Protocol, port, path and query are kept, and the
					// host timeout in seconds sets both timeouts in milliseconds. On any failure
					// the URL is used unchanged.
					URL dynamicHostUrl = new URL(urlObject.getProtocol(),
							dynamicHost.hostName, urlObject.getPort(),
							urlObject.getFile());
					setReadTimeout(dynamicHost.timeout * 1000);
					setConnectTimeout(dynamicHost.timeout * 1000);
					newUrl = dynamicHostUrl.toString();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		url = newUrl;

		// A running feed is stopped so the new URL takes effect only after startFeed is called
		// again.
		if (updateThread != null)
		{
			feedRunning = false;
			updateThread.stopped = true;
			FeedThread t = updateThread;
			updateThread = null;
			t.interrupt();
		}
	}

	/**
	 * Used only when ignoreSSLCertificate is set, so subclasses can supply their own client.
	 */
	protected HttpClient getNewHttpClient()
	{
		return new DefaultHttpClient();
	}

	public void setBackgroundUpdate(boolean backgroundUpdate)
	{
		this.backgroundUpdate = backgroundUpdate;
	}

	/**
	 * Set whether the feed is paused or not (but still in refresh mode)
	 */
	public void setPaused(boolean paused)
	{
		// Has no effect while backgroundUpdate is true.
		this.paused = paused;
	}

	public void setUseIfModifiedSinceHeader(boolean useIfModifiedSinceHeader)
	{
		this.useIfModifiedSinceHeader = useIfModifiedSinceHeader;
	}

	public String getResponseDate()
	{
		return responseDate;
	}
}
