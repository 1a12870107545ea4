package com.renvolia.framework.player;

import com.renvolia.framework.R;

/**
 * Class to represent a media button item
 * <p>
 * Provides a default layout when none is given
 */
public class MediaButtonItem {

	/** The name. */
	private String name;

	/** The action. */
	private String action;

	/** The image resource id. */
	private int imageResourceId;

	/**
	 * Defaults to R.layout.media_button when no layout is given.
	 */
	private int layoutId;

	/**
	 * Instantiates a new media button item.
	 *
	 * @param name
	 *            the name
	 * @param action
	 *            the action
	 * @param imageResourceId
	 *            the image resource id
	 */
	public MediaButtonItem(final String name, final String action, final int imageResourceId) {
		super();
		this.name = name;
		this.action = action;
		this.imageResourceId = imageResourceId;
		this.layoutId = R.layout.media_button;
	}

	/**
	 * Instantiates a new media button item
	 * with layout resource id (for custom media session button layouts)
	 *
	 * @param name
	 *            the name
	 * @param action
	 *            the action
	 * @param imageResourceId
	 *            the image resource id
	 * @param layoutId
	 *            the layout resource id
	 */
	public MediaButtonItem(final String name, final String action, final int imageResourceId,
			final int layoutId) {
		// Runs the three-argument constructor first, so the default layout is set and then
		// replaced by the given one.
		this(name, action, imageResourceId);
		this.layoutId = layoutId;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the new name
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Gets the image resource id.
	 *
	 * @return the image resource id
	 */
	public int getImageResourceId() {
		return imageResourceId;
	}

	/**
	 * Sets the image resource id.
	 *
	 * @param imageResourceId
	 *            the new image resource id
	 */
	public void setImageResourceId(final int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

	/**
	 * Gets the action.
	 *
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Sets the action.
	 *
	 * @param action
	 *            the new action
	 */
	public void setAction(final String action) {
		this.action = action;
	}

	/**
	 * Set the layout id.
	 *
	 * @param layoutId layout id that should be used for this element. If no layout is set, default
	 *               layout will be used.
	 */
	public void setLayoutId(int layoutId) {
		// Any value is stored as given; the default is applied only in the constructor, not when a
		// layout is cleared.
		this.layoutId = layoutId;
	}

	/** Get layout id*/
	public int getLayoutId() {
		return this.layoutId;
	}
}
