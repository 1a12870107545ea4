/*
 * Checks that values saved by one Settings are read back by a new one loaded under the same name,
 * "Player". A key deleted and saved again is gone. A missing key gives null as a string and -1 as
 * a long.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void savedValuesSurviveANewLoadUnderTheSameName() {
		Context context = RuntimeEnvironment.getApplication();
		Settings settings = new Settings();
		settings.load(context, "Player");
		settings.set("station", "Radio One");
		settings.set("volume", 7);
		// 1700000000123 is beyond the int range, so it only reads back whole if all 64 bits are
		// stored.
		settings.set("lastPlayed", 1700000000123L);
		settings.set("gone", "soon");
		settings.save();
		settings.delete("gone");
		// A second save is needed, because the delete came after the first save.
		settings.save();

		Settings reloaded = new Settings();
		reloaded.load(context, "Player");
		assertEquals("Radio One", reloaded.getString("station"));
		assertEquals(7, reloaded.getInt("volume"));
		assertEquals(1700000000123L, reloaded.getLong("lastPlayed"));
		assertFalse(reloaded.contains("gone"));
		assertNull(reloaded.getString("gone"));
		assertEquals(-1, reloaded.getLong("gone"));
	}
}
