package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertTrue;

import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.controller.MainApplication;
import com.zensario.predictor.AppHost;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test glue for the advert tests: the framework started as the app starts it, the advert managers
 * made afresh for this app (they are process singletons), media players that know any source (the
 * app's own files ten seconds long, the rest an hour unless a test says otherwise), and the advert
 * calls reaching analytics recorded.
 */
public class AdvertTestApp {

	public static final List<String> analyticsCalls = new CopyOnWriteArrayList<>();
	/** The app's own files that media players were handed. */
	public static final List<File> filesPlayed = new CopyOnWriteArrayList<>();

	public static MainApplication start() throws Exception {
		// The managers are process singletons. Clearing "instance" makes getInstance build fresh
		// ones against the app started here.
		for (Class<?> c : new Class<?>[] {AimAdvertManager.class, TritonAdvertManager.class}) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		filesPlayed.clear();
		// The app's own files report 10000 ms and are recorded. Any other source reports 3600000
		// ms, one hour.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
				if (source.equals(DataSource.toDataSource(file.getPath()))) {
					filesPlayed.add(file);
					return new ShadowMediaPlayer.MediaInfo(10000, 0);
				}
			}
			return new ShadowMediaPlayer.MediaInfo(3600000, 0);
		});
		AppHost.bindPlayerServices();
		Robolectric.buildActivity(TSPredictorIntroActivity.class).setup();
		final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// Adverts need the framework's config and analytics, so wait until initialisation has
		// finished.
		assertTrue(AppHost.waitFor(() -> app.frameworkInitialised, 60));
		// the bundled config turns on AIM analytics; the recorder passes each call on to it
		final Analytics started = app.analytics;
		assertTrue(started.useAimAnalytics);
		analyticsCalls.clear();
		// The subclass records advert calls and still passes them on, because it reuses the
		// started instance's aimAnalytics. Its initializer sets the fields after the constructor
		// runs.
		app.analytics = new Analytics(app, app.config) {
			{
				useAimAnalytics = true;
				aimAnalytics = started.aimAnalytics;
			}

			@Override
			public void sendAnalyticsAdvertAppear(String id) {
				analyticsCalls.add("appear " + id);
				super.sendAnalyticsAdvertAppear(id);
			}

			@Override
			public void sendAnalyticsAdvertClick(String id, String stationId) {
				analyticsCalls.add("click " + id + " " + stationId);
				super.sendAnalyticsAdvertClick(id, stationId);
			}
		};
		return app;
	}
}
