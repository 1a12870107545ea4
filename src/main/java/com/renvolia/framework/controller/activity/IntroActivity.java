/*
 * Splash screen that starts framework initialisation and routes on its outcome. A subclass fills
 * in the config and stations locations and the app name in initConfig, which runs before they are
 * handed to the application; initFramework then reports an InitStatus to the listener, which
 * starts the main activity, shows an update, network, disabled or timeout dialog, or shows an
 * error toast and finishes. When the framework is already initialised the main activity starts
 * immediately and this screen finishes.
 */
package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Utils;

import org.json.JSONObject;

public class IntroActivity extends FrameworkActivity {
	protected String appName = "";
	protected String configUrl;
	protected int configResId;
	protected String stationsUrl;
	protected int stationsResId;
	private MainApplication.FrameworkInitialisedListener frameworkInitialisedListener = new MainApplication.FrameworkInitialisedListener() {
		@Override
		public void onFrameworkInitialised(MainApplication.InitStatus initStatus, Object data) {
			switch (initStatus) {
			case STATUS_INITIALISED:
				// The intro screen is not finished here, unlike the already-initialised path.
				startMainActivity(false);
				break;
			case STATUS_OTA_UPDATE_AVAILABLE:
				downloadUpdatedApk((JSONObject) data);
				break;
			case STATUS_NO_NETWORK:
				showNetworkErrorDialog();
				break;
			case STATUS_FORCE_UPDATE:
				showForceUpdateDialog();
				break;
			case STATUS_DISABLED:
				showDisabledDialog();
				break;
			case STATUS_TIMEOUT:
				showTimeoutDialog();
				break;
			case STATUS_UNEXPECTED_ERROR:
				// Show toast to let the user know the error
				try {
					// The toast goes through runOnUiThread so it shows whichever thread delivers
					// the status.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(IntroActivity.this, R.string.error_during_startup, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}

				finish();
				break;
			}
		}
	};

	private ProgressBar prgLoading;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			// Must run before the framework is configured below, since it supplies configUrl,
			// stationsUrl and their resource ids.
			initConfig();
			setContentView(R.layout.activity_intro);

			try {
				final TextView buildVersion = (TextView) findViewById(R.id.txtVersion);
				final String version = "v" + Utils.getVersionName(getApplicationContext(), getClass());
				buildVersion.setText(version);
				prgLoading = (ProgressBar) findViewById(android.R.id.progress);
				prgLoading.setVisibility(View.VISIBLE);
				final ViewFlipper flipperList = (ViewFlipper) findViewById(R.id.flipperList);
				// Any missing view or field in the layout is caught below, and setup continues
				// without the version label or progress bar.
				flipperList.showNext();
			} catch (NoSuchFieldError | Exception e) {
				// There is no flipper list available
			}

			try {
				if (!app.frameworkInitialised) {
					app.setConfigLocation(configUrl, configResId);
					app.setStationsLocation(stationsUrl, stationsResId);
					app.appName = appName;
					// The concrete subclass is recorded, not IntroActivity itself.
					app.setIntroActivityClass(getClass());
					app.initFramework(frameworkInitialisedListener);
				} else onFrameworkAlreadyInitialised();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}

		}
	}

	protected void onFrameworkAlreadyInitialised() {
		startMainActivity(true);
		finish();
	}

	// Called once the framework has been initialised
	protected void startMainActivity(boolean alreadyInitialised) {
		// Sub-classes should override this method to start the main Activity etc.
	}

	protected void initConfig() {
		// Sub-classes should override this method to init the config locations etc.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		frameworkInitialisedListener = null;
	}

}
