package com.renvolia.framework.player;

import java.util.ArrayList;

/**
 * Class to represent Media Button Config
 */
public class MediaButtonConfig {

	/** The buttons. */
	private ArrayList<MediaButtonItem> buttons;

	/** the buttons to show in compact view. */
	private int[] compactViewButtonIndexes = {
			0
	};

	/**
	 * Instantiates a new media button config.
	 */
	public MediaButtonConfig() {
		// Buttons keep insertion order, which fixes the indexes used by the compact view.
		buttons = new ArrayList<MediaButtonItem>();
	}

	/**
	 * Adds a button.
	 *
	 * @param name
	 *            the name
	 * @param action
	 *            the action
	 * @param imageResourceId
	 *            the image resource id
	 */
	@Deprecated
	public void addButton(
			final String name,
			final String action,
			final int imageResourceId) {
		buttons.add(new MediaButtonItem(name, action, imageResourceId));
	}

	public void addButton(
			final String name,
			final String action,
			final int imageResourceId,
			final int layoutId) {
		buttons.add(new MediaButtonItem(name, action, imageResourceId, layoutId));
	}

	/**
	 * Sets the buttons to show in compact view indexes.
	 *
	 * @param buttonIndexes
	 *            the new button index in compact view
	 */
	public void setCompactViewButtonIndexes(final int[] buttonIndexes) {
		// The array is stored as given, not copied, and is not checked against the number of
		// buttons.
		compactViewButtonIndexes = buttonIndexes;
	}

	/**
	 * Gets the compact view buttons indexes.
	 *
	 * @return the buttons
	 */
	public int[] getCompactViewButtonIndexes() {
		return compactViewButtonIndexes;
	}

	/**
	 * Clear buttons.
	 */
	public void clearButtons() {
		buttons.clear();
	}

	/**
	 * Gets the buttons.
	 *
	 * @return the buttons
	 */
	public ArrayList<MediaButtonItem> getButtons() {
		// Returns the live list, so changes by the caller alter this configuration.
		return buttons;
	}
}
