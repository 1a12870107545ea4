package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Functionality for managing dynamic connectivity to all known hosts (from xml file or backend), 
 * stored, initially, as a raw resource. The first time a dynamic host configuration is required, this
 * file is parsed and all host details stored.<br>
 * <br>
 * To use, initialise dynamic hosts and then retrieve host details using the getHost(hostType) 
 * method, passing in the host type.
 */
public class DynamicHostManager {
	
	private static DynamicHostManager instance = null;
	public static DynamicHostManager getInstance() {
        if (instance == null) {
              instance = new DynamicHostManager();
        }
        return instance;
	}
	protected DynamicHostManager() {
		// Exists only to block instantiation
	}
	
	// ================================================================================================
	// Host settings
	// ================================================================================================
			
	private static final String HOST_SETTINGS = "HostSettings";
	private static final String INITIALISED = "Initialised";
	private Settings hostSettings;
	
	// ================================================================================================
	// Methods
	// ================================================================================================
	public void initHosts(Context context) {
		// Initialise variable for storing the host settings
        hostSettings = new Settings();
		// Loading restores stored selections, response times and error times, so host choice
		// persists across runs.
		hostSettings.load(context, HOST_SETTINGS);
		// Do we need to initialise the host settings from the XML raw resource? (only need to do once)
		if (!hostSettings.contains(INITIALISED)) {
			try {
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setNamespaceAware(true); // never forget this!
		        DocumentBuilder builder = dbf.newDocumentBuilder();
				InputSource inputSource = new InputSource(context.getResources().openRawResource(R.raw.dynamic_hosts));
		        Document doc = builder.parse(inputSource);
		        Element docElement = doc.getDocumentElement();
		        // Add the host groups to the host settings
		        updateHosts(docElement);
			} catch(Exception ex) {
	    		Log.e("Exception: " + ex.getMessage());
			}
		}
	}

	/**
	 * Each child element of the root is stored as its own XML string under its "name" attribute.
	 * Later groups with the same name overwrite earlier ones.
	 */
	public void updateHosts(Element docElement) {
		try {
			NodeList hostGroups = docElement.getChildNodes();
			for(int groupIndex = 0; groupIndex < hostGroups.getLength(); groupIndex++) {
				Node hostGroup = hostGroups.item(groupIndex);
				if(hostGroup instanceof Element) {
					StringWriter sw = new StringWriter();
					Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setOutputProperty("omit-xml-declaration", "yes");
					t.transform(new DOMSource(hostGroup), new StreamResult(sw));
					String hostName = ((Element)hostGroup).getAttribute("name");
					hostSettings.set(hostName,sw.toString());
				}
			}
			// This is set only after every group is stored. A TransformerException leaves it
			// unset, so the next initHosts parses the resource again.
			hostSettings.set(INITIALISED,true);
			hostSettings.save();
		} catch(TransformerException tex) {
    		Log.e("TransformerException: " + tex.getMessage());
    	}		
	}
	
	public DynamicHost getHost(String hostType) {
		DynamicHost dynamicHost = null;
	    // An unknown hostType returns null rather than an empty DynamicHost.
	    if(hostSettings.contains(hostType)) {
			dynamicHost = new DynamicHost();
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        try {
	        	DocumentBuilder db = dbf.newDocumentBuilder();
	        	InputSource is = new InputSource();
	        	String xmlHosts = hostSettings.getString(hostType);
	        	is.setCharacterStream(new StringReader(xmlHosts));
	        	Document doc = db.parse(is);
	        	XPathFactory xPathfactory = XPathFactory.newInstance();
	        	XPath xpath = xPathfactory.newXPath();
	        	try {
	        		// =======================================================
	        		// Get detail on host defaults
	        		// =======================================================
			        Element hostGroup = doc.getDocumentElement();
			        // A missing or non-numeric attribute makes Integer.valueOf throw. The outer
			        // catch then returns a DynamicHost with no hostName.
			        dynamicHost.timeout = Integer.valueOf(hostGroup.getAttribute("defaultTimeout"));
			        int exclusionTimeAfterFailure = Integer.valueOf(hostGroup.getAttribute("exclusionTimeAfterFailure"));
			        long bestResponseTime = -1L;
			        int bestResponseTimeIdx = 0;
			        // =======================================================
			        // Determine if there are any new hosts to include in the settings
			        // =======================================================
			        NodeList hosts = (NodeList)xpath.evaluate("host", hostGroup, XPathConstants.NODESET);
			        int noOfHosts = hosts.getLength();
			        // Each host is handed out once before response times count: the first host
			        // without a "_selected" flag is marked and returned at once. Error times of
			        // hosts after it are not checked on that call.
			        for(int hostIdx=0; hostIdx < noOfHosts; hostIdx++) {
			        	String hostName = ((Element)hosts.item(hostIdx)).getAttribute("name");
						if(!hostSettings.contains(hostType+"_"+hostName+"_selected")) {
							// Found a host that hasn't been initialised, so use this one
							hostSettings.set(hostType+"_"+hostName+"_selected",true);
							hostSettings.save();
							dynamicHost.hostName = hostName;
							return dynamicHost;					
						} else if(hostSettings.contains(hostType+"_"+hostName+"_errortime")) {
							// The host has previously failed, so check if the designated time needed to 
							// have elapsed and, if so, remove the error time so it may be used again
							long errorTime = hostSettings.getLong(hostType+"_"+hostName+"_errortime");
							// Error times come from Date.getTime(), so exclusionTimeAfterFailure
							// is in milliseconds. An error at 1000 with exclusion 5000 is cleared
							// from 6000 on.
							if(errorTime + exclusionTimeAfterFailure <= new Date().getTime()) {
								hostSettings.delete(hostType+"_"+hostName+"_errortime");
							}
						}
			        } // end for-loop
			        // =======================================================
			        // Now get the best response time for the host, ignoring those that have recently errored
			        // =======================================================
			        for(int hostIdx=0; hostIdx < noOfHosts; hostIdx++) {
			        	String hostName = ((Element)hosts.item(hostIdx)).getAttribute("name");
						if(hostSettings.contains(hostType+"_"+hostName+"_responsetime")) {
							long responseTime = hostSettings.getLong(hostType+"_"+hostName+"_responsetime");
							// A host is picked only if it has a stored response time, is faster
							// than the best so far and has no current error time.
							if((bestResponseTime == -1L || responseTime < bestResponseTime) && !hostSettings.contains(hostType+"_"+hostName+"_errortime")) {
				        		bestResponseTime = responseTime;
				        		bestResponseTimeIdx = hostIdx;
							}
						}
					} // end for-loop
					// bestResponseTimeIdx starts at 0, so when no host qualifies above, the first
					// listed host is returned even if it has an error time. With no host elements,
					// item(0) is null and the exception below leaves hostName unset.
					dynamicHost.hostName = ((Element)hosts.item(bestResponseTimeIdx)).getAttribute("name");
			        return dynamicHost;					
		     	} catch (XPathExpressionException e) {
		    		Log.e("Error: " + e.getMessage());
				}
	        	
	        } catch (Exception e) {
	    		Log.e("Error: " + e.getMessage());
	        	e.printStackTrace();
	        }
		}
	    return dynamicHost;
	}


	public void setResponseTime(String hostType, String url, long responseTime) {
    	try {
			URL urlObject = new URL(url);
			// The key uses the URL's host, so a host's "name" attribute must equal that host for
			// this time to count in getHost.
			hostSettings.set(hostType+"_"+urlObject.getHost()+"_responsetime",responseTime);			
        	hostSettings.save();
		} catch (MalformedURLException e) {
    		Log.e("Error: " + e.getMessage());
		}
	}

	public void setError(String hostType, String url) {
    	try {
			URL urlObject = new URL(url);
			// This error time excludes the host in getHost until exclusionTimeAfterFailure has
			// passed.
			hostSettings.set(hostType+"_"+urlObject.getHost()+"_errortime",new Date().getTime());			
        	hostSettings.save();
		} catch (MalformedURLException e) {
    		Log.e("Error: " + e.getMessage());
		}
	}
	
}
