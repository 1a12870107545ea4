package com.zensario.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.renvolia.framework.controller.MainApplication;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;
import com.zensario.predictor.controller.activity.TSPredictorOnBoardingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstRunOpensOnBoarding() throws Exception {
		AppHost.bindPlayerServices();
		TSPredictorIntroActivity intro = Robolectric.buildActivity(TSPredictorIntroActivity.class).setup().get();
		final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		assertTrue(AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return app.frameworkInitialised;
			}
		}, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(TSPredictorOnBoardingActivity.class.getName(), next.getComponent().getClassName());
		String uid = Settings.Secure.getString(intro.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals("https://predictor.example/?uid=" + uid, next.getStringExtra("url"));
	}
}
