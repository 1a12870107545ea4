package com.zensario.predictor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the test: binding the app's services
 * creates them and hands their binders to the app, and the main looper runs while background
 * work finishes.
 */
public class AppHost {

	/** Creates the service and answers the app's bindService for it with the service's binder. */
	public static <T extends Service> T bind(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, serviceClass);
		// Created only; onBind is called here directly, since nothing binds it.
		T service = Robolectric.buildService(serviceClass, intent).create().get();
		IBinder binder = service.onBind(intent);
		// Without this Robolectric hands the app no binder, so the app's connection would never
		// receive the service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
		return service;
	}

	/** Binds the live and on-demand players' services. */
	public static void bindPlayerServices() {
		// Has to run before the app binds, or the binders are not yet registered.
		bind(StreamingService.class);
		bind(OnDemandService.class);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// The deadline is checked only after the condition fails, so a condition that holds is
		// never reported as a timeout.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Idling runs whatever background work has posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to progress between idles.
			Thread.sleep(20);
		}
		return true;
	}
}
