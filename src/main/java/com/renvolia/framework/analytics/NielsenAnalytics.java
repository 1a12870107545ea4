/*
 * Builds Nielsen page-view URLs and sends each one as an HTTP GET on a new thread, using one
 * shared client. viewPage stores the page and builds the query string in a reused StringBuilder
 * through getParameters. It then fires the request and calls startDispatch, which starts a daemon
 * thread whose loop only sleeps until stopDispatch clears updateThread and feedRunning. The device
 * id comes from ANDROID_ID, and the app name and version come from package info read in the
 * constructor.
 */
package com.renvolia.framework.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.renvolia.framework.utils.Log;

import java.net.URL;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Analytics component for sending Nielsen page view data via HTTP.
 */
public class NielsenAnalytics implements Runnable{

	/**
	 * Both are in milliseconds: five seconds to wait for data, three seconds to connect.
	 */
	private static final int SOCKET_TIMEOUT = 5 * 1000;
	private static final int CONNECTION_TIMEOUT = 3 * 1000;
	
	/**
	 * Sleep period of the dispatch loop in milliseconds; viewPage resets updateInterval to it.
	 */
	private static final int VALID_INTERVAL = 3000;
	private int updateInterval = VALID_INTERVAL;
	/**
	 * Volatile so the running loop sees stopDispatch clear this field from another thread.
	 */
	private volatile Thread updateThread;
	public boolean feedRunning = false;

	private String nielsenBaseUrl = null;
	private String nielsenClientId = null;
	private String nielsenDeviceId = null;
	private String nielsenPage = null;

	private String appName = null;
	private String appVersion = null;

	private StringBuilder currentPayload = null;
	private DefaultHttpClient httpclient = null;

	/**
	 * Creates the component for the given base url and client id
	 */
	public NielsenAnalytics(final String url, final String clientId, final Context ctx){

		currentPayload = new StringBuilder();

		nielsenBaseUrl = url;
		// Appended as the id parameter without passing through encodeParam.
		nielsenDeviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		nielsenClientId = clientId;

		PackageInfo pInfo = null;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the lookup fails, appName and appVersion stay null, and string concatenation puts
		// "null" into the si parameter.
		if ( pInfo != null){
			appName = pInfo.applicationInfo.packageName;
			appVersion = pInfo.versionName;
		}

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

        // Each request runs on its own thread, so the client takes a thread-safe connection manager.
        httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, SchemeRegistryFactory.createDefault()), httpParameters);

	}

	public void run(){
		
		feedRunning = true;

		// A loop whose thread stopDispatch has let go ends, even if a newer thread set the flag again.
		while(feedRunning && updateThread == Thread.currentThread()){
			try {
				Thread.sleep(this.updateInterval);
			} catch (InterruptedException e) {
			}
		}
	}

	private String encodeParam(final String param){

		// Percent signs are stripped before any escapes are added; in the other order, the escapes
		// would lose their own "%". For example, "a.b c" becomes "a_b%20c" and "/page/" becomes
		// "%2Fpage%2F".
		String encodedParam = param.replace("%", "");
		encodedParam = encodedParam.replace("@", "%40");
		encodedParam = encodedParam.replace("#", "%23");
		encodedParam = encodedParam.replace(" ", "%20");
		encodedParam = encodedParam.replace(":", "%3a");
		encodedParam = encodedParam.replace(".", "_");
		encodedParam = encodedParam.replace("/", "%2F");

		return encodedParam;
	}

	private String getParameters(){

		currentPayload.setLength(0);

		// "?" and "=" are not in encodeParam's set, so they pass through; the leading "?" starts
		// the query after the base URL.
		currentPayload.append(encodeParam("?ci=" + nielsenClientId));

		currentPayload.append("&");
		currentPayload.append(encodeParam("cg=" + "0"));

		currentPayload.append("&");
		// No "&" follows, so the page path joins the si value. With app "com.x", version "1.0" and
		// page "home", the result is "si=app_sampleradio-android-com_x-v1_0_%2Fpage%2Fhome".
		currentPayload.append(encodeParam("si=" + "app_sampleradio-android-" + appName + "-v" + appVersion + "_"));

		currentPayload.append(encodeParam("/page/"));
		// The page must not be null, because encodeParam calls replace on it.
		currentPayload.append(encodeParam(nielsenPage));

		currentPayload.append("&");
		// Current time in milliseconds, not encoded, so it differs from one request to the next.
		currentPayload.append("rnd="+GregorianCalendar.getInstance().getTimeInMillis());
		
		currentPayload.append("&");
		currentPayload.append("id="+nielsenDeviceId);

		return currentPayload.toString();

	}
	
	public synchronized void startDispatch(){
		
		// Only one dispatch thread exists at a time; calls made while it runs do nothing.
		if (updateThread == null) {

			updateThread = new Thread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}
	
public synchronized void stopDispatch(){
		
		if (updateThread != null){

			// The flag and the field are cleared before the interrupt, so the woken loop no longer
			// sees itself as current and exits.
			feedRunning = false;
			Thread feedThread = updateThread;
			updateThread = null;
			feedThread.interrupt();
		}
	}

	/**
	 * Returns at once; a null or empty URL is ignored, and any failure is only logged.
	 */
	public void GET(final String httpUrl){

		new Thread(new Runnable(){
		    public void run() {
		    	if (httpUrl != null && httpUrl.length() > 0){
		            try
		            {
		            	URL url = new URL(httpUrl);
		        		HttpGet httpRequest = new HttpGet(url.toURI());
		        		// Every request goes through the one client built in the constructor,
		        		// along with its cookie store.
		        		HttpResponse httpResponse = httpclient.execute(httpRequest);
		        		
		                Header[] headers = httpResponse.getAllHeaders();
		                for (int i = 0; i < headers.length; i++) {
		                }

		                //read response content to close the connection
		                httpResponse.getEntity().consumeContent();
		                
		                List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		                
		                if (!cookies.isEmpty()) {
		                    for (int i = 0; i < cookies.size(); i++) {
		                    }
		                }
		            }catch (Exception e) {
		            	Log.e("Exception [" + e + "]");
		            }
		    	}
		    }
		}).start();
	}

	/**
	 * Synchronized, so the page and the shared payload builder are not changed by two calls at
	 * once.
	 */
	public synchronized void viewPage(final String page){
		
		nielsenPage = page;
		updateInterval = VALID_INTERVAL;
		GET(nielsenBaseUrl + getParameters());
		// The first view starts the dispatch thread; later views leave the running thread in
		// place.
		startDispatch();
	}
	
}
