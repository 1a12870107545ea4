/*
 * Collects app, session, stream, podcast, advert, page, location, volume, social and data-source
 * events as XML fragments in one in-memory buffer and sends them in batches to an Amazon SQS
 * queue. Each public event method checks its enabled flag and builds one event element with an
 * XmlSerializer. It fills the common fields through addDefaultElements and, for some events,
 * device fields through addDeviceInfoElements, then appends the text to currentPayload. A daemon
 * thread started by startDispatch wakes every updateInterval milliseconds and calls update, which
 * wraps the buffer in an events root, sends it as one message and empties it; appStop and appCrash
 * send at once. The event methods and update share the buffer under the instance lock, and
 * appStart, streamStart and podcastStart store values that later events reuse.
 */
package com.renvolia.framework.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Xml;

import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Instances serve as the dispatch thread's body; a thread running run that was not created by
 * startDispatch leaves the loop at once, because the loop continues only while updateThread refers
 * to the running thread.
 */
public class AimAnalytics implements Runnable
{

	/* generic resources for amazon */
	public static AmazonClientManager clientManager = null;
	
	/* generic resources for threaded update */
	public boolean feedRunning = false;
	/**
	 * Volatile so the loop in run sees stopDispatch's null, or a replacement thread, without
	 * taking the lock; startDispatch also uses it to avoid starting a second thread.
	 */
	private volatile Thread updateThread;
	/**
	 * Milliseconds passed to Thread.sleep; the loop sleeps the full period on every pass no matter
	 * when events arrive, so a buffered event waits up to 30000 ms unless appStop or appCrash
	 * sends first.
	 */
	private int updateInterval = 30000; // 30 seconds of silence before updating
	/**
	 * Queue URL given to every SendMessageRequest built in update.
	 */
	private String amazonSqsUrl = null;
	/**
	 * Holds event elements joined with no root; only update adds the events wrapper, and only
	 * update clears the buffer.
	 */
	private StringBuilder currentPayload = null;
	/**
	 * The pattern gives local time with milliseconds and a numeric zone offset such as +0100; the
	 * object is used only inside addDefaultElements, which runs under the lock of the synchronized
	 * event method that calls it.
	 */
	private SimpleDateFormat timeFormat;
	
	// APP
	private String appVersion = null;
	/**
	 * Set by appStart; together with appVersion it is written into every event by
	 * addDefaultElements.
	 */
	private String appId = null;
	
	// STREAM
	private String streamName = null;
	
	// PODCAST
	private String podcastUrl = null; 
	
	// LOCATION
	private Location currentLocation = null;
	
	// container for app context
	private Context context;
	
	// ENABLED EVENT 
	private boolean appStartEnabled = true;
	/**
	 * Each flag gates one event method; these defaults last only until initEnabledEventTypes
	 * receives a non-null string, which then rewrites every flag.
	 */
	private boolean appStopEnabled = true;
	/**
	 * This flag, configLoadFailureEnabled and advertPlayEnabled are set from the config string,
	 * but no method here reads them.
	 */
	private boolean appStartupFailureEnabled = true;
	private boolean sessionStartEnabled = true;
	private boolean sessionStopEnabled = true;
	private boolean streamStartEnabled = true;
	private boolean streamStopEnabled = true;
	private boolean streamErrorEnabled = true;
	private boolean podcastStartEnabled = true;
	private boolean podcastStopEnabled = true;
	private boolean configLoadFailureEnabled = true;
	private boolean advertDidAppearEnabled = true;
	private boolean advertClickEnabled = true;
	private boolean advertPlayEnabled = true;
	private boolean socialShareEnabled = true;
	
	// non enabled by default
	private boolean dataSourceErrorEnabled = false;
	/**
	 * These start off, so their events are dropped unless the config string names them.
	 */
	private boolean appCrashEnabled = false;
	private boolean appEnterForegroundEnabled = false;
	private boolean appEnterBackgroundEnabled = false;
	private boolean pageDidAppearEnabled = false;
	private boolean pageWillDisappearEnabled = false;
	private boolean locationUpdateEnabled = false;
	private boolean volumeUpEnabled = false;
	private boolean volumeDownEnabled = false;

	/**
	 * No thread starts here; periodic sending needs startDispatch, though appStop and appCrash
	 * still send directly.
	 */
	public AimAnalytics(final String amazonSqsUrl, final Context context)
	{

		// create the buffer
		currentPayload = new StringBuilder();
		
		// init date format
		timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		this.amazonSqsUrl = amazonSqsUrl;
		
		clientManager = new AmazonClientManager();
		
		this.context = context;

	}

	/**
	 * Matching uses String.contains, so names need no delimiter and any substring counts: a string
	 * holding only "app.startupFailure" also turns on appStart, because "app.start" is part of it.
	 * An empty string disables every event, while null keeps the current flags.
	 */
	public void initEnabledEventTypes(final String enabledEventTypes)
	{
		Log.d("ANA initEnabledEventTypes ()");
		if (enabledEventTypes != null)
		{

			Log.d("ANA enabledEventTypes: " + enabledEventTypes);

			appStartEnabled = enabledEventTypes.contains("app.start");
			appStopEnabled = enabledEventTypes.contains("app.stop");
			appCrashEnabled = enabledEventTypes.contains("app.crash");
			appStartupFailureEnabled = enabledEventTypes.contains("app.startupFailure");
			sessionStartEnabled = enabledEventTypes.contains("session.start");
			sessionStopEnabled = enabledEventTypes.contains("session.stop");
			streamStartEnabled = enabledEventTypes.contains("stream.start");
			streamStopEnabled = enabledEventTypes.contains("stream.stop");
			streamErrorEnabled = enabledEventTypes.contains("stream.error");
			podcastStartEnabled = enabledEventTypes.contains("podcast.start");
			podcastStopEnabled = enabledEventTypes.contains("podcast.stop");
			configLoadFailureEnabled = enabledEventTypes.contains("config.loadFailure");
			dataSourceErrorEnabled = enabledEventTypes.contains("dataSource.error");
			advertDidAppearEnabled = enabledEventTypes.contains("advert.didAppear");
			advertClickEnabled = enabledEventTypes.contains("advert.click");
			advertPlayEnabled = enabledEventTypes.contains("advert.play");
			socialShareEnabled = enabledEventTypes.contains("social.share");
			appEnterForegroundEnabled = enabledEventTypes.contains("app.enterForeground");
			appEnterBackgroundEnabled = enabledEventTypes.contains("app.enterBackground");
			pageDidAppearEnabled = enabledEventTypes.contains("page.didAppear");
			pageWillDisappearEnabled = enabledEventTypes.contains("page.willDisappear");
			locationUpdateEnabled = enabledEventTypes.contains("location.update");
			volumeUpEnabled = enabledEventTypes.contains("volume.up");
			volumeDownEnabled = enabledEventTypes.contains("volume.down");

		}

	}

	@Override
	public void run()
	{

		// set the main flag
		feedRunning = true;

		// while running, and while this is still the dispatch thread: a newer one sets the flag again
		while (feedRunning && updateThread == Thread.currentThread())
		{
			// sleep for period of time. if interrupted the stopDispatch() method
			// will have set feedRunning to false
			try
			{
				// An interrupt from stopDispatch ends the sleep early; the payload check below
				// still runs once, so events buffered before the stop are sent before the loop
				// condition fails on the cleared updateThread.
				Thread.sleep(updateInterval);
			}
			catch (InterruptedException e)
			{
				/* interrupted. feedRunning will exit */
			}

			// if some data to send
			if (currentPayload.length() > 0)
			{
				// send
				update();
			}

		}

	}

	/**
	 * Called by run without holding the lock, and by appStop and appCrash while they already hold
	 * it; the monitor is reentrant, so the nested call proceeds. Everything buffered so far goes
	 * out as one message, whatever the number of events.
	 */
	private synchronized void update()
	{

		Log.d("update()");

		// add headers and footers
		String events = "<events version=\"1\">" + currentPayload.toString() + "</events>";

		// create message			
		SendMessageRequest req = new SendMessageRequest(amazonSqsUrl, events);
		// Any exception from building or sending the request is only logged; the buffer is cleared
		// below either way, so a batch that fails to send is not kept for a later pass.
		try
		{

			Log.d("ANA events [" + events + "]");

			Log.d("ANA Sending...");

			// send message
			clientManager.sqs().sendMessage(req);

			Log.d("ANA ...sent.");

		}
		catch (Exception e)
		{
			Log.e("ANA Exception:" + e);
		}

		// clear buffer
		currentPayload.setLength(0);

	}

	/**
	 * Starts at most one dispatch thread; repeat calls while one exists do nothing, and a call
	 * after stopDispatch creates a fresh thread.
	 */
	public synchronized void startDispatch()
	{
		// no feed already started
		if (updateThread == null)
		{
			// start update thread
			updateThread = new Thread(this);
			// As a daemon the thread does not keep the process alive, so it does not send events
			// still buffered when the process exits.
			updateThread.setDaemon(true);
			updateThread.start();
		}

	}

	/**
	 * Does nothing when no thread exists; otherwise the woken loop exits after its final send.
	 */
	public synchronized void stopDispatch()
	{

		if (updateThread != null)
		{
			// stop the update thread
			feedRunning = false;
			// A local copy is needed because the field is cleared before the interrupt is
			// delivered, which is what lets the woken loop see it is no longer current.
			Thread t = updateThread;
			updateThread = null;
			t.interrupt();
		}

	}

	/**
	 * appVersion and appId are stored even when app.start is disabled, because the common elements
	 * of every event read them; events built before the first call carry whatever those fields
	 * held, initially null.
	 */
	public synchronized void appStart(final String appVersion, final String appId)
	{

		// grab appVersion and appId
		this.appVersion = appVersion;
		this.appId = appId;

		if (appStartEnabled)
		{

			// A new serializer per call, so no serializer state carries over between events.
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				// The serializer writes into a local StringWriter, and its text is appended only
				// after the whole event is closed and flushed, so an exception midway leaves
				// currentPayload without a partial event.
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "app.start", "app");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				serializer.endTag("", "event");

				// Flushing pushes any output the serializer still holds into the writer before its
				// text is read.
				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Unlike most events, the buffer is sent right after appending, taking every pending event
	 * with it.
	 */
	public synchronized void appStop()
	{

		if (appStopEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "app.stop", "app");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());

				// try and update now, if possible
				update();
			}
			catch (Exception e)
			{
				// If serialization throws, the immediate update is skipped too, and pending events
				// wait for the dispatch thread.
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Off by default; when enabled it sends the buffer immediately, like appStop.
	 */
	public synchronized void appCrash(final String crashDescription)
	{

		if (appCrashEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "app.crash", "app");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* CRASH SPECIFIC */
				serializer.startTag("", "appStartTimeForCrash");
				// The value is the epoch milliseconds at the moment appCrash runs, not a stored
				// start time.
				serializer.text(String.valueOf(System.currentTimeMillis()));
				serializer.endTag("", "appStartTimeForCrash");

				serializer.startTag("", "crashDescription");
				serializer.text(crashDescription);
				serializer.endTag("", "crashDescription");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());

				// try and update now, if possible
				update();
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Carries only the common elements, without device info.
	 */
	public synchronized void sessionStart()
	{

		if (sessionStartEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "session.start", "session");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * durationSecs is written as given, without parsing, so the caller decides its format.
	 */
	public synchronized void sessionStop(final String durationSecs)
	{

		if (sessionStopEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "session.stop", "session");

				serializer.startTag("", "duration");
				serializer.text(durationSecs);
				serializer.endTag("", "duration");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Off by default; common elements only.
	 */
	public synchronized void appEnterForeground()
	{

		if (appEnterForegroundEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "app.enterForeground", "app");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	public synchronized void appEnterBackground()
	{

		if (appEnterBackgroundEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "app.enterBackground", "app");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * streamName is stored before the flag check, so streamStop and streamError can name the
	 * stream even when stream.start is off.
	 */
	public synchronized void streamStart(final String streamName, final AudioMode mode)
	{

		// grab the stream name
		this.streamName = streamName;

		if (streamStartEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "stream.start", "stream");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* STREAM SPECIFIC */
				serializer.startTag("", "streamName");
				serializer.text(this.streamName);
				serializer.endTag("", "streamName");

				serializer.startTag("", "mode");
				// A null mode throws NullPointerException inside the try, so the event is dropped
				// and only logged; the same holds in every method that writes mode.
				serializer.text(mode.toString());
				serializer.endTag("", "mode");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Skipped until streamStart has run at least once, since streamName is set only there; it is
	 * never cleared, so later stops keep reporting the last started stream.
	 */
	public synchronized void streamStop(final String durationSecs, final AudioMode mode)
	{

		if ((streamName != null) && (streamStopEnabled))
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "stream.stop", "stream");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* STREAM SPECIFIC */
				serializer.startTag("", "streamName");
				serializer.text(streamName);
				serializer.endTag("", "streamName");

				serializer.startTag("", "duration");
				serializer.text(durationSecs);
				serializer.endTag("", "duration");

				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Unlike streamStop it does not check streamName, so it reports whatever streamStart last
	 * stored.
	 */
	public synchronized void streamError(final String errorType, final String errorDescription, final AudioMode mode)
	{

		if (streamErrorEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "stream.error", "stream");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* STREAM SPECIFIC */
				serializer.startTag("", "streamName");
				serializer.text(streamName);
				serializer.endTag("", "streamName");

				serializer.startTag("", "errorType");
				serializer.text(errorType);
				serializer.endTag("", "errorType");

				serializer.startTag("", "errorDescription");
				serializer.text(errorDescription);
				serializer.endTag("", "errorDescription");

				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * podcastUrl is stored before the flag check, for podcastStop to reuse.
	 */
	public synchronized void podcastStart(final String podcastUrl, final AudioMode mode)
	{

		// grab the podcast url
		this.podcastUrl = podcastUrl;

		if (podcastStartEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "podcast.start", "podcast");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* PODCAST SPECIFIC */
				serializer.startTag("", "podcastUrl");
				serializer.text(this.podcastUrl);
				serializer.endTag("", "podcastUrl");

				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
				e.printStackTrace();
			}

		}

	}

	/**
	 * Writes the podcastUrl saved by the last podcastStart, with no guard that one was set.
	 */
	public synchronized void podcastStop(final String durationSecs, final AudioMode mode)
	{

		if (podcastStopEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "podcast.stop", "podcast");

				/* DEVICE INFO ELEMENTS */
				addDeviceInfoElements(serializer);

				/* PODCAST SPECIFIC */
				serializer.startTag("", "podcastUrl");
				serializer.text(podcastUrl);
				serializer.endTag("", "podcastUrl");

				serializer.startTag("", "duration");
				serializer.text(durationSecs);
				serializer.endTag("", "duration");

				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Common elements plus the advert identifier; no device info.
	 */
	public synchronized void advertAppear(final String advertId)
	{

		if (advertDidAppearEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "advert.didAppear", "advert");

				/* ADVERT SPECIFIC */

				serializer.startTag("", "advertId");
				serializer.text(advertId);
				serializer.endTag("", "advertId");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Beside the common elements, only advertId is written.
	 */
	public synchronized void advertClick(final String advertId, final String stationId)
	{

		if (advertClickEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "advert.click", "advert");

				/* ADVERT SPECIFIC */

				serializer.startTag("", "advertId");
				serializer.text(advertId);
				serializer.endTag("", "advertId");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Off by default; records the page identifier with the common elements.
	 */
	public synchronized void pageDidAppear(final String pageId)
	{

		if (pageDidAppearEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "page.didAppear", "page");

				/* PAGE SPECIFIC */

				serializer.startTag("", "pageId");
				serializer.text(pageId);
				serializer.endTag("", "pageId");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	public synchronized void pageWillDisappear(final String pageId)
	{

		if (pageWillDisappearEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "page.willDisappear", "page");

				/* PAGE SPECIFIC */

				serializer.startTag("", "pageId");
				serializer.text(pageId);
				serializer.endTag("", "pageId");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Null locations are ignored. This event does not change currentLocation; only
	 * setCurrentLocation supplies the coordinates that addDeviceInfoElements adds.
	 */
	public synchronized void locationUpdate(final Location location)
	{

		if ((location != null) && (locationUpdateEnabled))
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "location.update", "location");

				/* LOCATION SPECIFIC */

				serializer.startTag("", "locationLatitude");
				// Concatenating with an empty string gives Java's default double text, so very
				// small values may appear in exponent form such as 1.0E-4.
				serializer.text(location.getLatitude() + "");
				serializer.endTag("", "locationLatitude");

				serializer.startTag("", "locationLongitude");
				serializer.text(location.getLongitude() + "");
				serializer.endTag("", "locationLongitude");

				serializer.startTag("", "locationAltitude");
				serializer.text(location.getAltitude() + "");
				serializer.endTag("", "locationAltitude");

				serializer.startTag("", "locationVerticalAccuracy");
				// The same getAccuracy value fills both accuracy elements.
				serializer.text(location.getAccuracy() + "");
				serializer.endTag("", "locationVerticalAccuracy");

				serializer.startTag("", "locationHorizontalAccuracy");
				serializer.text(location.getAccuracy() + "");
				serializer.endTag("", "locationHorizontalAccuracy");

				serializer.startTag("", "locationSpeed");
				serializer.text(location.getSpeed() + "");
				serializer.endTag("", "locationSpeed");

				serializer.startTag("", "locationCourse");
				// The bearing, in degrees, is reported as the course.
				serializer.text(location.getBearing() + "");
				serializer.endTag("", "locationCourse");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * The float is written as Java prints it, for example 0.5f as 0.5; only one volume element
	 * appears because this event skips addDeviceInfoElements, which writes its own volume tag.
	 */
	public synchronized void volumeUp(final float volume)
	{

		if (volumeUpEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "volume.up", "volume");

				/* VOLUME SPECIFIC */

				serializer.startTag("", "volume");
				serializer.text(volume + "");
				serializer.endTag("", "volume");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Same layout as volumeUp, with the down event type.
	 */
	public synchronized void volumeDown(final float volume)
	{

		if (volumeDownEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "volume.down", "volume");

				/* VOLUME SPECIFIC */

				serializer.startTag("", "volume");
				serializer.text(volume + "");
				serializer.endTag("", "volume");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Both network and target are written verbatim.
	 */
	public synchronized void social(final String network, final String target)
	{

		if (socialShareEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "social.share", "social");

				/* SOCIAL SPECIFIC */

				serializer.startTag("", "socialNetwork");
				serializer.text(network);
				serializer.endTag("", "socialNetwork");

				serializer.startTag("", "target");
				serializer.text(target);
				serializer.endTag("", "target");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Off by default; url fills both dataSourceId and url.
	 */
	public synchronized void dataSourceError(final String url, final String errorDescription)
	{

		if (dataSourceErrorEnabled)
		{

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try
			{
				serializer.setOutput(writer);

				// event type
				serializer.startTag("", "event");

				/* DEFAULT ELEMENTS */
				addDefaultElements(serializer, "dataSource.error", "dataSource");

				/* DATA SOURCE SPECIFIC */

				serializer.startTag("", "dataSourceId");
				serializer.text(url);
				serializer.endTag("", "dataSourceId");

				serializer.startTag("", "url");
				serializer.text(url);
				serializer.endTag("", "url");

				serializer.startTag("", "errorDescription");
				serializer.text(errorDescription);
				serializer.endTag("", "errorDescription");

				serializer.endTag("", "event");

				serializer.flush();

				currentPayload.append(writer.toString());
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Must be called just after the event start tag; it writes eight elements in fixed order:
	 * type, category, the fixed osName Android, the app version and id from appStart, the local
	 * timestamp, the value from AnalyticsUtils.getEventId and Installation.id for the stored
	 * context.
	 */
	private void addDefaultElements(final XmlSerializer serializer, final String eventType, final String eventCategory) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// eventType
		serializer.startTag("", "eventType");
		serializer.text(eventType);
		serializer.endTag("", "eventType");

		// eventCategory
		serializer.startTag("", "eventCategory");
		serializer.text(eventCategory);
		serializer.endTag("", "eventCategory");

		// osName
		serializer.startTag("", "osName");
		serializer.text("Android");
		serializer.endTag("", "osName");

		// appVersion
		serializer.startTag("", "appVersion");
		serializer.text(appVersion);
		serializer.endTag("", "appVersion");

		// appId
		serializer.startTag("", "appId");
		serializer.text(appId);
		serializer.endTag("", "appId");

		// time
		serializer.startTag("", "time");
		// Each call formats the present moment, so events in one batch keep their own times rather
		// than the send time.
		serializer.text(timeFormat.format(new Date()));
		serializer.endTag("", "time");

		// eventId - generated
		serializer.startTag("", "eventId");
		serializer.text(AnalyticsUtils.getEventId());
		serializer.endTag("", "eventId");

		// deviceId - generated
		serializer.startTag("", "deviceId");
		serializer.text(Installation.id(context));
		serializer.endTag("", "deviceId");
	}

	/**
	 * Reads platform state at call time, so each event takes its own snapshot of volume, network,
	 * carrier and locale.
	 */
	private void addDeviceInfoElements(final XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{

		// deviceManufacturer
		serializer.startTag("", "deviceManufacturer");
		serializer.text(Build.MANUFACTURER);
		serializer.endTag("", "deviceManufacturer");

		// timezone
		serializer.startTag("", "timezone");
		TimeZone tz = TimeZone.getDefault();
		serializer.text(tz.getID());
		serializer.endTag("", "timezone");

		// volume
		serializer.startTag("", "volume");
		serializer.text(AnalyticsUtils.getCurrentVolume(context) + "");
		serializer.endTag("", "volume");

		// networkType
		serializer.startTag("", "networkType");
		// Anything Utils.isNetworkWiFi does not report as WiFi is labelled mobile.
		serializer.text(Utils.isNetworkWiFi(context) ? "wifi" : "mobile");
		serializer.endTag("", "networkType");

		// carrierMobileCountryCode
		serializer.startTag("", "carrierMobileCountryCode");
		serializer.text(AnalyticsUtils.getCarrierMobileCountryCode(context));
		serializer.endTag("", "carrierMobileCountryCode");

		// carrierMobileNetworkCode
		serializer.startTag("", "carrierMobileNetworkCode");
		serializer.text(AnalyticsUtils.getCarrierMobileNetworkCode(context));
		serializer.endTag("", "carrierMobileNetworkCode");

		// carrierName
		serializer.startTag("", "carrierName");
		serializer.text(AnalyticsUtils.getCarrierName(context));
		serializer.endTag("", "carrierName");

		// localeCountry
		serializer.startTag("", "localeCountry");
		serializer.text(Locale.getDefault().getCountry());
		serializer.endTag("", "localeCountry");

		// deviceModel
		serializer.startTag("", "deviceModel");
		serializer.text(Build.MODEL);
		serializer.endTag("", "deviceModel");

		// localeLanguage
		serializer.startTag("", "localeLanguage");
		// getDisplayLanguage gives the language name in the default locale, such as English, not a
		// code such as en.
		serializer.text(Locale.getDefault().getDisplayLanguage());
		serializer.endTag("", "localeLanguage");

		// osVersion
		serializer.startTag("", "osVersion");
		serializer.text(Utils.getOsVersion());
		serializer.endTag("", "osVersion");

		// carrierISOCountryCode
		serializer.startTag("", "carrierISOCountryCode");
		// Taken from the default locale's country, the same source as localeCountry.
		serializer.text(Locale.getDefault().getCountry());
		serializer.endTag("", "carrierISOCountryCode");

		// location
		if (currentLocation != null)
		{
			// Coordinates appear only after setCurrentLocation has supplied a non-null location.
			serializer.startTag("", "locationLatitude");
			serializer.text(String.valueOf(currentLocation.getLatitude()));
			serializer.endTag("", "locationLatitude");
			serializer.startTag("", "locationLongitude");
			serializer.text(String.valueOf(currentLocation.getLongitude()));
			serializer.endTag("", "locationLongitude");
		}

	}

	/**
	 * Not synchronized; the next event that adds device info reads the new reference, and passing
	 * null removes the coordinates from later events.
	 */
	public void setCurrentLocation(final Location currentLocation)
	{
		this.currentLocation = currentLocation;
	}

}
