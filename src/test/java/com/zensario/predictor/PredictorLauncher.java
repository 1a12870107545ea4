package com.zensario.predictor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvolia.framework.controller.activity.IntroActivity;
import com.zensario.predictor.controller.activity.TSPredictorOnBoardingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host, Robolectric, starts it (not a test: surefire runs it only when asked by
 * name): the manifest's launcher activity opens, time passes on the main looper, each activity the app
 * starts is followed, and each screen is printed and pictured under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PredictorLauncher {

	private int screens;

	@Test
	public void start() throws Exception {
		Application app = AppStartTest.app();
		AppStartTest.device();
		AppHost.bindPlayerServices();
		// This asks the package manager for the manifest's launcher, so whatever activity the
		// manifest names is the one opened.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		// The loop ends once an activity starts nothing within its wait; after that, the last
		// dialog, if any is showing, is pictured.
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			show(activity.getClass().getName(), activity.getWindow().getDecorView());
			if (activity instanceof TSPredictorOnBoardingActivity) {
				View right = activity.findViewById(R.id.imgButRight);
				// This clicks until right hides on the last page; a pager whose right button never
				// hides would loop forever.
				while (right.getVisibility() == View.VISIBLE) {
					right.performClick();
					passTime(activity, 1);
					show(activity.getClass().getName(), activity.getWindow().getDecorView());
				}
				AppStartTest.withText(activity.getWindow().getDecorView(), activity.getString(R.string.go_to_app)).performClick();
			}
			// The splash gets 30 seconds for the framework and its pause; other screens get 3.
			intent = passTime(activity, activity instanceof IntroActivity ? 30 : 3);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			show("dialog", dialog.getWindow().getDecorView());
		}
	}

	/** Runs the main looper as time passes, for at most the given seconds; returns the activity started meanwhile. */
	private static Intent passTime(Activity activity, int seconds) throws Exception {
		// Fake time follows the wall clock. Each 50 ms sleep advances the looper by the real time
		// passed, about 20 rounds a second, and the loop stops at the first started activity.
		long last = System.currentTimeMillis(), end = last + seconds * 1000L;
		Intent next = null;
		while (next == null && last < end) {
			Thread.sleep(50);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	/** Saves the screen's picture (drawing it moves any scroll on) and prints its texts and the page a web view loads. */
	private void show(String name, View root) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// For example, the third screen of
		// com.zensario.predictor.controller.activity.TSPredictorHomeActivity is saved as
		// 03-TSPredictorHomeActivity.png. A name without a dot, like dialog, stays whole.
		File png = new File("target/screens", String.format("%02d-%s.png", ++screens, name.substring(name.lastIndexOf('.') + 1)));
		png.getParentFile().mkdirs();
		// createBitmap throws on a zero width or height, so the root must have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + screens + ": " + name);
		print(root);
		System.out.println("  picture: " + png);
	}

	private static void print(View view) {
		// This is checked before the visibility test, so a hidden web view still reports its page.
		if (view instanceof WebView) {
			System.out.println("  WebView loads: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		// Invisible, gone or off-screen views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
