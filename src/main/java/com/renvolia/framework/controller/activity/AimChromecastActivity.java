/*
 * Adds cast support to fragment activities when the "app" config value "chromecastEnabled" is
 * "true" in any letter case: it sets up the cast manager once the framework and AimChromecast are
 * initialised, adds the cast button to the menu, and keeps this activity registered with
 * AimChromecast from resume until pause or destroy.
 */
package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.Menu;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;

/**
 * Chromecast activity.
 */
public abstract class AimChromecastActivity extends AimFragmentActivity {
	protected VideoCastManager mCastManager;
	private boolean chromecastEnabled;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (app.frameworkInitialised) {
			chromecastEnabled = app.config.hasValue("app", "chromecastEnabled") && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");
			// mCastManager stays null unless both the config flag and AimChromecast are ready, and
			// the menu button is added only when it is set.
			if (chromecastEnabled && AimChromecast.getInstance().initialised) {
				mCastManager = VideoCastManager.getInstance();
				AimChromecast.getInstance().addObserver(this);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (chromecastEnabled) AimChromecast.getInstance().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike onCreate, this registers whenever the config flag is on, whether or not
		// AimChromecast reported itself initialised.
		if (chromecastEnabled) AimChromecast.getInstance().addObserver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chromecastEnabled) AimChromecast.getInstance().deleteObserver(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The flag is read again here so the menu follows the current config.
		chromecastEnabled = app.config.hasValue("app", "chromecastEnabled") && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");
		// Add the cast button to the menu
		if (chromecastEnabled && menu.findItem(R.id.media_route_menu_item) != null && mCastManager != null) mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);

		return true;
	}
}
