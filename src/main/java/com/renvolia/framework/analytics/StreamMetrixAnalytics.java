package com.renvolia.framework.analytics;

import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends StreamMetrix reports on its own background thread. After a stream starts it sends "valid"
 * about 3 s later, then "update" reports at 10 s, then 20 s, then 60 s spacing until streamStop.
 */
public class StreamMetrixAnalytics implements Runnable {

	// Specify the interval between successive updates to the StreamMetrix server.
    private static final int				UPDATE_THRESHOLD1		= 40000;
    private static final int				UPDATE_THRESHOLD2		= 120000;
    private static final int				UPDATE_INTERVAL1		= 10000;
    private static final int				UPDATE_INTERVAL2		= 20000;
    private static final int				UPDATE_INTERVAL3		= 60000;
    private static final int				VALID_INTERVAL			= 3000; 

	// Status states
    private static final int				STOPPED					= 0;
    private static final int				VALID					= 1;
    private static final int				UPDATE					= 2;
    
    // Network timeouts
    private static final int				SOCKET_TIMEOUT			= 5000;
    private static final int				CONNECTION_TIMEOUT		= 3000;
    private static final int				READ_TIMEOUT			= 5000;
    
    // Thread out of band signalling
    private volatile Thread					updateThread;

    // Internal State
    public boolean 							feedRunning 			= false;
    private int 							updateInterval			= VALID_INTERVAL;
    
	// Keep the base URL ready for updates
	private String 							streamMetrixUrl 		= null;
	private String 							clientAcc 				= null;
	private String 							userAgent 				= null;
	private String 							streamTitle 			= null;
	private String 							streamUrl 				= null;
	private String 							streamDuration 			= null;
	private int 							streamDurationSeconds 	= 0;
	private Date 							streamStartTime 		= null;
	private StringBuilder					currentPayload 			= null;
	private int 							updateCount 			= 0;

	private DefaultHttpClient 				httpclient 				= null;
	private String 							setCookie 				= null;
	private int 							state 					= STOPPED;
	
	private SimpleDateFormat 				timeFormat;

    // Constructor
	public StreamMetrixAnalytics(String url, String acc, String agent) 
	{
        currentPayload = new StringBuilder();
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        timeFormat.setTimeZone(TimeZone.getTimeZone("utc"));
        streamMetrixUrl = url;
        clientAcc = acc;
        userAgent = agent;
		HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
    	HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        // Each report runs on its own thread, so the client takes a thread-safe connection manager.
        httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, SchemeRegistryFactory.createDefault()), httpParameters);
    }

    
    // Main analytics update loop
    @Override
    public void run() 
    {
    	
    	feedRunning = true;
    	// A loop whose thread stopDispatch has let go ends, even if a newer thread set the flag again.
    	while (feedRunning && updateThread == Thread.currentThread()) 
        {
    		
        	// Wait for the allotted time
            try {Thread.sleep(updateInterval);} catch (InterruptedException e) { }
            
            // If we haven't been stopped in that time, do update
            if (feedRunning && updateThread == Thread.currentThread() && currentPayload.length()>0)
            	update();

        }
    }
    
    
	// Called directly on stream start.
	public synchronized void streamStart(String title, String url, String duration) 
	{ 
		
		streamTitle 			= title;
 		streamUrl 				= url;
        streamDuration 			= duration;
        streamDurationSeconds 	= 0;
        updateCount				= 0;
        // Resetting to STOPPED makes the next periodic tick send "valid" again and restart the
        // backoff schedule.
        state 					= STOPPED;
        updateInterval 			= VALID_INTERVAL;
		
        streamStartTime 		= new Date();
     	// getParameters fills currentPayload here, before dispatch starts. That is what lets the
     	// loop's non-empty check pass on its first wake-up.
     	GET(streamMetrixUrl+getParameters("play"));
        startDispatch();
	}

	
	// Forces the dispatcher to stop and sends a stop to StreamMetrix
	public synchronized void streamStop() { stopDispatch(); GET(streamMetrixUrl+getParameters("stop")); }
	

	// Called periodically by the analytics update loop.
	private synchronized void update() 
	{ 
		
		// Work out the duration
		Date currentTime = new Date();
		// Elapsed time since streamStart in whole seconds. Integer division truncates, so 12,999
		// ms gives 12.
		streamDurationSeconds = (int)((currentTime.getTime()-streamStartTime.getTime())/1000); 
			
		// Always dispatch
		GET(streamMetrixUrl+getParameters(null));

	}

	
	// Encodes the parameter
	private String encodeParam(String param) 
	{
	    // A null value becomes an empty field. '%' is stripped before the other characters are
	    // escaped, so the '%' written by the escapes is never removed. Escaping '*' keeps values
	    // from adding extra fields to the '*'-delimited payload. Quotes, brackets, braces, '|' and
	    // the other characters an address may not hold are escaped too.
	    return param != null ? 
	            param.replace("%", "")
	                 .replace("*", "%2a")
	                 .replace("?", "%3f")
	                 .replace("=", "%3d")
	                 .replace("&", "%26")
	                 .replace("@", "%40")
	                 .replace("#", "%23")
	                 .replace(" ", "%20")
	                 .replace(":", "%3a")
	                 .replace("\"", "%22")
	                 .replace("<", "%3c")
	                 .replace(">", "%3e")
	                 .replace("[", "%5b")
	                 .replace("\\", "%5c")
	                 .replace("]", "%5d")
	                 .replace("^", "%5e")
	                 .replace("`", "%60")
	                 .replace("{", "%7b")
	                 .replace("|", "%7c")
	                 .replace("}", "%7d") : "";
	}

	
	// formats the parameter string using the preset between stream and update
	private String getParameters(String event) {
		
		// One buffer is reused for every payload and cleared first. It is only touched from
		// synchronized methods, so payloads cannot interleave.
		currentPayload.setLength(0);
			
		// s1
		currentPayload.append(encodeParam(clientAcc));currentPayload.append("*");
		// s2
		currentPayload.append(encodeParam(Locale.getDefault().getCountry()));currentPayload.append("*");
		// s3
		currentPayload.append(encodeParam(streamTitle));currentPayload.append("*");
		// s4
		if (streamDuration==null) currentPayload.append("1"); else currentPayload.append(streamDuration);currentPayload.append("*");
		// s5
		currentPayload.append(encodeParam("http://www.radio.example/?source=radio_player_mobile")); currentPayload.append("*");
		// s6
		currentPayload.append(encodeParam(streamUrl)); currentPayload.append("*");
		// s7

		if (event!=null)
			currentPayload.append(event);
		else {
			// The first periodic report after streamStart is "valid". From then on the loop sleeps
			// 10 s between reports instead of the initial 3 s.
			if (state == STOPPED) {
				currentPayload.append("valid");
				state = VALID;
				this.updateInterval = UPDATE_INTERVAL1;
			} else {
				// Spacing backs off by count. After "valid", updateCount 0..3 gives four reports
				// 10 s apart. The fifth sees a count of 4 and switches to 20 s. Six reports follow
				// 20 s apart, and the sixth switches to 60 s for good. Example offsets: valid at 3
				// s, updates at 13, 23, 33, 43, 53, 73 ... 173, then every 60 s.
				if (this.updateInterval == UPDATE_INTERVAL1 && updateCount >= 4) {
					updateCount = 0;
					this.updateInterval = UPDATE_INTERVAL2;
				} else if (this.updateInterval == UPDATE_INTERVAL2 && updateCount >= 6) {
					updateCount = 0;
					this.updateInterval = UPDATE_INTERVAL3;
				}
				currentPayload.append("update");
				state = UPDATE;
				// The count is taken after the switch check, so the report that switches the
				// interval counts as the first of the new phase.
				updateCount++;
				
			}
		}
		
		// This closes field s7 for every branch above, whether an explicit event or valid/update.
		currentPayload.append("*");
		// s8
		currentPayload.append("*"); 
		// s9
		currentPayload.append(encodeParam(userAgent+Utils.getOsVersion())); currentPayload.append("*");
		// s10
		currentPayload.append("*"); 
		// s11
		currentPayload.append("*"); 
		// s12
		currentPayload.append("*"); 
		// s13
		String str = timeFormat.format(new Date());
		// The timestamp uses the UTC formatter from the constructor. Its ':' characters go out as
		// %3a.
		currentPayload.append(encodeParam(str));currentPayload.append("/");
		
		return currentPayload.toString();
		
    }
    
	// Update dispatch methods
    public synchronized void startDispatch() {

        // If there is no thread dispatching updates
        if (updateThread == null) {
            
        	// Create a new thread for updates
            updateThread = new Thread(this);
            // As a daemon, the update thread does not keep the process alive on its own.
            updateThread.setDaemon(true);
            updateThread.start();
            
        }

    }

    public synchronized void stopDispatch() {
    	
        // If we have a thread - stop it
    	if (updateThread != null) {
        	// The flag is cleared before the interrupt so the woken loop exits rather than
        	// sleeping again. The interrupt cuts the current sleep short.
        	feedRunning = false;
            Thread old = updateThread;
            updateThread = null;
            old.interrupt();
        }
    }
    
 // Get
	public void GET(final String httpUrl) {
		
		Thread 		t; 
		
		// Each request runs on a new thread, so the synchronized callers never wait on the
		// network. All the threads share one httpclient.
		t = new Thread(new Runnable(){
		    public void run(){
		        	
		    	if (httpUrl!=null && httpUrl.length()>0) {
		    		
		    		try {
					
		    			URL 		url 			= new URL(httpUrl);      		
		    	        HttpGet		httpRequest 	= new HttpGet(url.toURI());       
		    	        
		                // Async get the data from the url           
		    	        HttpResponse httpResponse = httpclient.execute(httpRequest);   
		              	// Consuming the body releases the connection back to the client for the
		              	// next request.
		              	httpResponse.getEntity().consumeContent();
		               	
		    		}
		    		catch(Exception e) {
		    			// Failures are only logged. A lost report is not retried.
		    			Log.e("Exception ["+e+"]");
		    		}
		            
		    	}
		    	
		    } // End run
		});
		
		t.start();
		
	}
	
}
