package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A named, persistent key/value store over SharedPreferences. Values set or deleted are kept in
 * memory until save() writes them.
 */
public class Settings {

	private SharedPreferences preferences;
	/**
	 * The current view: the loaded values plus unsaved sets, minus unsaved deletes. Every read is
	 * served from here.
	 */
	private final HashMap<String, Object> values = new HashMap<String, Object>();
	/**
	 * Holds keys set since the last load or save. Save writes only these.
	 */
	private final HashMap<String, Object> changed = new HashMap<String, Object>();
	/**
	 * Holds keys deleted since the last load or save. A later set of the same key takes it back
	 * out.
	 */
	private final HashSet<String> deleted = new HashSet<String>();

	public Settings() {
	}

	public void load(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		values.clear();
		// This is a snapshot. Changes made to the preferences elsewhere are not seen until the
		// next load.
		values.putAll(preferences.getAll());
		changed.clear();
		deleted.clear();
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	/** The value as text, or null when absent. */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/** The value as a number, or -1 when absent or not a number. */
	public int getInt(String key) {
		// This is a narrowing cast, so a stored long beyond int range wraps instead of giving -1:
		// 4294967297L gives 1.
		return (int) getLong(key);
	}

	/** The value as a number, or -1 when absent or not a number. */
	public long getLong(String key) {
		Object value = values.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Text such as "42" parses to 42. An absent key becomes "null" and gives -1. A stored
			// 3.7 took the Number branch above and gave 3.
			return Long.parseLong(String.valueOf(value));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A copy of every value: changing it leaves the store alone. */
	public Map<String, ?> getAll() {
		return new HashMap<String, Object>(values);
	}

	public void set(String key, String value) {
		put(key, value);
	}

	public void set(String key, int value) {
		put(key, value);
	}

	public void set(String key, long value) {
		put(key, value);
	}

	public void set(String key, boolean value) {
		put(key, value);
	}

	private void put(String key, Object value) {
		values.put(key, value);
		changed.put(key, value);
		deleted.remove(key);
	}

	public void delete(String key) {
		values.remove(key);
		changed.remove(key);
		deleted.add(key);
	}

	/** Writes what was set and deleted since the last load or save. */
	public void save() {
		// Before any load there is nowhere to write, and pending changes stay pending.
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		// A key is never both deleted and changed, because put and delete each take the key out of
		// the other set.
		for (String key : deleted) {
			editor.remove(key);
		}
		for (Map.Entry<String, Object> entry : changed.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else {
				// Strings, and any other type, are written as text.
				editor.putString(entry.getKey(), String.valueOf(value));
			}
		}
		// commit writes synchronously and blocks the calling thread.
		editor.commit();
		changed.clear();
		deleted.clear();
	}
}
