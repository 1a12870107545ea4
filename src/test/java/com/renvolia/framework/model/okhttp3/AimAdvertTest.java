/*
 * Tests AimAdvert.isValid, which checks the advert's date range, time window, days of the week and
 * daily throttle against the clock. With true as its second argument, a valid result also records
 * a show in the given Settings. Shows recorded that way limit later checks, including ones made
 * through Settings loaded again under the same name.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvolia.framework.R;
import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AimAdvertTest {

	private static AimAdvert advert(String json) throws Exception {
		return new AimAdvert(new JSONObject(json));
	}

	@Test
	public void bundledAdvertIsShownThenWaitsOutItsGap() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The \A delimiter makes the whole resource one token, so next() returns the full JSON.
		String json = new Scanner(context.getResources().openRawResource(R.raw.aim_adverts), "UTF-8").useDelimiter("\\A").next();
		AimAdvertAdUnit unit = new AimAdvertAdUnit(new JSONObject(json).getJSONArray("adUnits").getJSONObject(0));
		AimAdvert ad = unit.getAdverts().get(0);
		assertEquals("https://ads.example/advert-1.mp3", ad.getAudioUrl());
		assertEquals("https://track.example/advert-1/companion", ad.getCompanion().getTrackingEvents().get(0).getUrl());

		Settings settings = new Settings();
		settings.load(context, "AimAdvertSettings");
		assertTrue(ad.isValid(settings, true));
		// The first check recorded a show, so the advert now waits out its gap and is refused.
		assertFalse(ad.isValid(settings, true));
		// the show was saved: settings loaded again hold it
		Settings reloaded = new Settings();
		reloaded.load(context, "AimAdvertSettings");
		// Passing false records nothing, yet the advert is still refused because the saved show is
		// read back.
		assertFalse(ad.isValid(reloaded, false));
	}

	@Test
	public void outsideItsDatesHoursOrDaysAnAdvertIsNotValid() throws Exception {
		Settings settings = new Settings();
		// The range 2000 to 2099 contains now. A start in 2098 is still ahead, and an end in 2000
		// is past.
		assertTrue(advert("{id:a,startDate:'2000-01-01T00:00:00Z',endDate:'2099-01-01T00:00:00Z'}").isValid(settings, false));
		assertFalse(advert("{id:b,startDate:'2098-01-01T00:00:00Z',endDate:'2099-01-01T00:00:00Z'}").isValid(settings, false));
		assertFalse(advert("{id:c,startDate:'2000-01-01T00:00:00Z',endDate:'2000-01-02T00:00:00Z'}").isValid(settings, false));
		// either date alone still bounds the advert
		assertFalse(advert("{id:c1,endDate:'2000-01-02T00:00:00Z'}").isValid(settings, false));
		assertFalse(advert("{id:c2,startDate:'2098-01-01T00:00:00Z'}").isValid(settings, false));

		// A window that starts and ends two hours from now leaves the current time outside it.
		String later = new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000));
		assertFalse(advert("{id:d,time:{start:'" + later + "',end:'" + later + "'}}").isValid(settings, false));
		assertTrue(advert("{id:e,time:{start:'00:00',end:'23:59'}}").isValid(settings, false));

		String today = new SimpleDateFormat("EEE", Locale.UK).format(new Date()).toLowerCase(Locale.UK);
		// Drops today's name from the list, e.g. "wed" leaves "sun,mon,tue,,thu,fri,sat".
		String otherDays = "sun,mon,tue,wed,thu,fri,sat".replace(today, "");
		assertFalse(advert("{id:f,days:'" + otherDays + "'}").isValid(settings, false));
		assertTrue(advert("{id:g,days:'" + today + "'}").isValid(settings, false));
	}

	@Test
	public void dailyThrottleCapsTheShowsAndChecksUseNone() throws Exception {
		Settings settings = new Settings();
		AimAdvert ad = advert("{id:t,dailyThrottle:'2'}");
		// Checks with false count nothing, so the next two recorded shows still fit under the
		// throttle of 2, and the third is refused.
		assertTrue(ad.isValid(settings, false));
		assertTrue(ad.isValid(settings, false));
		assertTrue(ad.isValid(settings, true));
		assertTrue(ad.isValid(settings, true));
		assertFalse(ad.isValid(settings, true));
		// Once the cap is reached, even a check that records nothing fails.
		assertFalse(ad.isValid(settings, false));

		// another advert's shows today leave the count of one last shown on an earlier day
		long today = System.currentTimeMillis() / 86400000L;
		settings.set("yNoOfDisplaysToday", 1L);
		settings.set("yLastDisplayDay", today - 1);
		// x is recorded today under its own id, which leaves y's stored count alone.
		assertTrue(advert("{id:x,dailyThrottle:'1'}").isValid(settings, true));
		// y's stored count of 1 is from an earlier day, so it no longer applies and the throttle
		// of 1 allows a show.
		assertTrue(advert("{id:y,dailyThrottle:'1'}").isValid(settings, true));
	}
}
