package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

/**
 * One companion ad of a Triton VAST answer: its size, its resource (type and data: an image URL,
 * HTML or an iframe URL), its click-through URL and its tracking URLs.
 */
public class TritonCompanion {

	public enum Type {
		STATIC_RESOURCE, HTML_RESOURCE, IFRAME_RESOURCE
	}

	private final int width;
	private final int height;
	/**
	 * Type, data and click-through stay null until their setters are called.
	 */
	private Type type;
	private String data;
	private String clickThroughUrl;
	private final ArrayList<String> trackingEvents = new ArrayList<String>();

	/** The Companion element's width and height attributes. */
	public TritonCompanion(String width, String height) {
		// Input is trimmed first, so " 300 " gives 300. A non-numeric value throws
		// NumberFormatException, and null throws NullPointerException.
		this.width = Integer.parseInt(width.trim());
		this.height = Integer.parseInt(height.trim());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public void setClickThroughUrl(String clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public ArrayList<String> getTrackingEvents() {
		return trackingEvents;
	}

	public void addTrackingEvent(String url) {
		trackingEvents.add(url);
	}
}
