/*
 * Holds a host name and timeout in public, mutable fields; the no-argument constructor fills both
 * from the class defaults.
 */
package com.renvolia.framework.model;

public class DynamicHost {
	private static final String DEFAULT_HOST = "apps1.feeds.example";
	private static final int DEFAULT_TIMEOUT = 30;
	
	public String hostName;
	public int timeout;
	
	public DynamicHost() {
		this.hostName = DEFAULT_HOST;
		this.timeout = DEFAULT_TIMEOUT;
	}
	
	public DynamicHost(String hostName, int defaultTimeout) {
		this.hostName = hostName;
		this.timeout = defaultTimeout;
	}
}
