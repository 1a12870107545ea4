/*
 * Robolectric tests that drive the app's start from the splash activity. The first run leads to an
 * on-boarding pager whose last page opens home, a later run goes straight to home, and home's
 * buttons act on its WebView. Every test calls start(), which sets the device id, builds the
 * splash, waits for the framework, then advances the main looper until the splash finishes, so the
 * next started intent can be read. withText finds buttons and labels by their visible text.
 */
package com.zensario.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvolia.framework.controller.MainApplication;
import com.zensario.predictor.controller.activity.TSPredictorHomeActivity;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;
import com.zensario.predictor.controller.activity.TSPredictorOnBoardingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Written as ANDROID_ID by device(). HOME_URL ends with it, so every URL assertion holds only
	 * when device() runs before the splash builds its URL.
	 */
	static final String DEVICE_ID = "5f2a9c0e7b1d4e63";
	/** The bundled config's predictorUrl followed by the device's ANDROID_ID. */
	static final String HOME_URL = "https://predictor.example/?uid=" + DEVICE_ID;

	/**
	 * Each test reads the application's frameworkInitialised and settings fields through this
	 * cast.
	 */
	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** The device's id, which Android gives every device and Robolectric leaves unset. */
	static void device() {
		// Must run before the splash is built, which is why start() calls it first.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	/** Opens the splash as the launcher does and waits for the framework and the splash's pause. */
	static Activity start(Class<? extends Activity> splash) throws Exception {
		device();
		AppHost.bindPlayerServices();
		Activity intro = Robolectric.buildActivity(splash).setup().get();
		// The splash is built before this wait, so the framework's initialisation is awaited only
		// after the activity exists.
		assertTrue(AppHost.waitFor(() -> app().frameworkInitialised, 60));
		assertTrue(AppHost.waitFor(() -> {
			// Each poll moves the main looper clock on by 500 ms so the splash's delayed work can
			// run. The splash finishing marks that it has started the next activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return intro.isFinishing();
		}, 10));
		return intro;
	}

	/** The first view under root showing that text. */
	static View withText(View root, String text) {
		// contentEquals compares CharSequence content, so styled text matches too. The root is
		// checked before its children, making this a pre-order depth-first search.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		// The instanceof test sits in the loop condition, so a plain view ends the loop at once
		// and the method returns null. Callers dereference the result, so a missing text fails the
		// test with a NullPointerException.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void firstRunOpensOnBoardingWhosePagesLeadHome() throws Exception {
		// Nothing has set FIRST_USE_SETTING_KEY yet, so the splash picks on-boarding.
		Intent next = shadowOf(start(TSPredictorIntroActivity.class)).getNextStartedActivity();
		assertEquals(TSPredictorOnBoardingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(HOME_URL, next.getStringExtra("url"));

		TSPredictorOnBoardingActivity onBoarding = Robolectric.buildActivity(TSPredictorOnBoardingActivity.class, next).setup().get();
		// Creating on-boarding stores the first-use flag in the preferences named after app_name.
		// That flag is what sends a later start straight home.
		assertTrue(app().getSharedPreferences(app().getString(R.string.app_name), 0).getBoolean(Constants.FIRST_USE_SETTING_KEY, false));
		ViewPager pager = (ViewPager) onBoarding.findViewById(R.id.viewPager);
		View left = onBoarding.findViewById(R.id.imgButLeft), right = onBoarding.findViewById(R.id.imgButRight);
		assertEquals(5, pager.getAdapter().getCount());
		// On page 0 the left button is hidden, and clicking it anyway leaves the pager on page 0.
		assertEquals(View.INVISIBLE, left.getVisibility());
		left.performClick();
		assertEquals(0, pager.getCurrentItem());
		// Pages 1 to 4: the left button shows on each, and the right one shows until page 4, the
		// last of five, where it turns INVISIBLE.
		for (int page = 1; page < 5; page++) {
			right.performClick();
			// A second of looper time lets the page change settle before the current item is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(page, pager.getCurrentItem());
			assertEquals(View.VISIBLE, left.getVisibility());
			assertEquals(page < 4 ? View.VISIBLE : View.INVISIBLE, right.getVisibility());
		}
		// performClick fires the listener even on an invisible view, so this checks that the
		// activity itself stops at page 4.
		right.performClick();
		assertEquals(4, pager.getCurrentItem());
		assertTrue(withText(pager, "5 / 5").isShown());
		left.performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		// Returns to the last page and lets it settle so its go_to_app button is laid out and
		// clickable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		withText(pager, onBoarding.getString(R.string.go_to_app)).performClick();
		next = shadowOf(onBoarding).getNextStartedActivity();
		assertEquals(TSPredictorHomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(HOME_URL, next.getStringExtra("url"));
		assertTrue(onBoarding.isFinishing());
	}

	@Test
	public void laterRunOpensHomeWhichLoadsThePredictorUrl() throws Exception {
		// Setting the flag stands for an earlier run, so the splash skips on-boarding.
		app().settings.set(Constants.FIRST_USE_SETTING_KEY, true);
		Intent next = shadowOf(start(TSPredictorIntroActivity.class)).getNextStartedActivity();
		assertEquals(TSPredictorHomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(HOME_URL, next.getStringExtra("url"));

		TSPredictorHomeActivity home = Robolectric.buildActivity(TSPredictorHomeActivity.class, next).setup().get();
		// Home loads the intent's url extra into webPage.
		assertEquals(HOME_URL, shadowOf((WebView) home.findViewById(R.id.webPage)).getLastLoadedUrl());
	}

	@Test
	public void homeButtonsActOnTheWebViewAndOtherLinksGoOut() throws Exception {
		app().settings.set(Constants.FIRST_USE_SETTING_KEY, true);
		Intent next = shadowOf(start(TSPredictorIntroActivity.class)).getNextStartedActivity();
		ActivityController<TSPredictorHomeActivity> controller = Robolectric.buildActivity(TSPredictorHomeActivity.class, next).setup();
		TSPredictorHomeActivity home = controller.get();
		// The content root is searched because the bar buttons are found by their text.
		View bar = home.findViewById(android.R.id.content);
		WebView web = (WebView) home.findViewById(R.id.webPage);
		ShadowWebView engine = shadowOf(web);
		String table = "https://predictor.example/table";
		// ShadowWebView keeps history only as pushed, so entries are added by hand to give back
		// and forward something to move between.
		engine.pushEntryToHistory(HOME_URL);
		// Returning true means the client handled the link itself by loading it into the same
		// WebView, which getLastLoadedUrl confirms.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, table));
		assertEquals(table, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(table);
		// the user leaves the app and comes back to the page they were on
		controller.pause().stop().restart().start().resume();
		// After restarting, the page the user was on is kept instead of reloading HOME_URL.
		assertEquals(table, engine.getLastLoadedUrl());

		home.findViewById(R.id.btnWebBack).performClick();
		assertEquals(HOME_URL, web.getUrl());
		withText(bar, "Forward").performClick();
		assertEquals(table, web.getUrl());
		withText(bar, "Refresh").performClick();
		// Refresh reloads exactly once.
		assertEquals(1, engine.getReloadInvocations());
		// Open hands the current page, table, to another app as ACTION_VIEW.
		withText(bar, "Open").performClick();
		Intent out = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(table, out.getDataString());
		withText(bar, "Home").performClick();
		// Home clears the history and loads HOME_URL again.
		assertTrue(engine.wasClearHistoryCalled());
		assertEquals(HOME_URL, engine.getLastLoadedUrl());

		// A mailto link is also handled by the client, but as an ACTION_SEND with the address as
		// the first EXTRA_EMAIL entry. The WebView stays on HOME_URL.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:tips@predictor.example"));
		out = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, out.getAction());
		assertEquals("tips@predictor.example", out.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(HOME_URL, engine.getLastLoadedUrl());
	}
}
