package com.renvolia.framework.controller.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.APKDownloadManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameworkActivity extends AppCompatActivity implements Observer,
		MessageDialogFragment.MessageDialogListener {

	// Request codes
	protected static final int NETWORK_SETTINGS_ACTIVITY_RESULT_CODE = 1234;
	protected static final int ADVERT_ACTIVITY_REQUEST_CODE = 1235;
	protected static final int ADVERT_BROWSER_ACTIVITY_REQUEST_CODE = 1236;

	// Main application singleton
	protected MainApplication app;

	protected FrameworkActivity thisActivity = null;
	protected Handler handler = new Handler();

	// Volume
	protected int currentVolume;
	protected int maxVolume = 0;

	// Common UI elements
	protected ImageButton btnPlayerPlayStop = null;
	protected int playButtonResourceId = R.drawable.play_button;
	protected int stopButtonResourceId = R.drawable.stop_button;
	protected int blankButtonResourceId = R.drawable.blank_button;
	protected int pauseButtonResourceId = R.drawable.pause_button;
	protected View prgBuffering = null;
	protected int currentStationIdx = 0;
	protected String selectedTrackName = null;
	protected String selectedTrackArtist = null;
	protected PlayoutItem nowPlayingItem = null;

	// Dialogs
	protected static final int DIALOG_NETWORK_ERROR_ID = 0;
	protected static final int DIALOG_EXIT_ID = 1;

	// Back button navigation
	protected static boolean back = false;
	protected boolean showExitDialog = false;

	// Action bar enabling
	protected boolean showActionBar = false;

	// Activity has been destroyed and the base class knows this has occurred
	public boolean destroyed = false;

	// Seek bar for setting the volume
	private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
            // Read the stored volume before it is overwritten below. The comparison decides
            // whether an up or a down event is sent, and an unchanged volume sends neither.
            final int previousVolume = app.settings.getInt("volume");
			if (app.analytics != null
                    && app.analytics.getStandardEventsEnabled()) {
                if (previousVolume < currentVolume) {
                    // Reported as a fraction of the stream maximum. For example, volume 7 with a
                    // maximum of 15 sends about 0.467.
                    app.analytics.sendVolumeUp((float) currentVolume / (float) maxVolume);
                } else if (previousVolume > currentVolume) {
                    app.analytics.sendVolumeDown((float) currentVolume / (float) maxVolume);
                }
			}
            // Saved only when the drag ends, not on every progress step.
            app.settings.set("volume", currentVolume);
			app.settings.save();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags change the stream. The setProgress calls in updateDisplay and
			// onKeyUp also fire this listener, but they must not write the volume back.
			if (fromUser) {
				currentVolume = progress;
				app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		}
	};
	private SeekBar skVolume = null;

	// Analytics
	protected Date startTime = null;
	private String pageName = null;

	/**
	 * Set the volume of the music stream
	 * 
	 * @param volume
	 */
	public void setVolume(int volume) {
		app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * Function to return the maximum volume for the music stream
	 * 
	 * @return
	 */
	public int getMaxVolume() {
		return app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Return the current volume
	 * 
	 * @return
	 */
	public int getCurrentVolume() {
		return app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// Atomic integer containing the next generated ID
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generates a value suitable for use in setId(int). This value will not
	 * collide with ID values generated at build time by aapt for R.id.
	 * 
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// Lock-free ID allocator: read the counter, compute its successor, and publish it only if
		// no other thread moved the counter in between. Otherwise loop and retry. The value
		// returned is the one read, so IDs run 1, 2, 3 and so on, and are never 0.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			// IDs stay within 1..0x00FFFFFF, below the range whose high byte is nonzero. For
			// example, a counter of 0x00FFFFFF returns 0x00FFFFFF and stores 1 for the next
			// caller.
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			// Fails when another thread won the race. The loop then rereads, so no ID is handed
			// out twice within one cycle of the range.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	private ProgressDialog dlDialog;

	private APKDownloadManager apkDownloadManager;

	/**
	 * Free up resources in an activity by clearing drawable callbacks and
	 * removing child views recursively
	 * 
	 * @param view
	 */
	private void unbindDrawables(View view) {
		// Children are unbound depth-first before their parent removes them, so getChildCount
		// stays valid throughout the loop.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				// Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
				// removeAllViews. That exception is swallowed below.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				// Ignore exception for views that do not support removing children
				try {
					// Remove all children from this view
					((ViewGroup) view).removeAllViews();
				} catch (UnsupportedOperationException e) {

				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!showActionBar && Build.VERSION.SDK_INT < 11) {
		}

		// Get a global reference to the singleton application class
		app = MainApplication.getInstance();

		thisActivity = this;

		// Set the activity to control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get the maximum volume for the music stream
		maxVolume = app.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Set the current volume for the music stream
		currentVolume = app.audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// back is static and shared by every activity of this class. It is cleared on each create
		// and set only in onKeyBack, just before finish().
		back = false;

		// Default page name for analytics. setPageName can replace it before onResume reports it.
		this.pageName = getClass().getSimpleName();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after the subclass's onCreate has set its content view, so the view lookups in
		// updateDisplay can succeed. onStart calls it too.
		updateDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set the play/stop/buffering state
		PlayerState currentState = app.getPlayerState();
		// IDLE is shown like STOPPED here. PAUSED and any other state leave the button image
		// unchanged.
		if (prgBuffering != null && btnPlayerPlayStop != null) {
			if (currentState == PlayerState.STOPPED
					|| currentState == PlayerState.IDLE) {
				btnPlayerPlayStop.setImageResource(playButtonResourceId);
				prgBuffering.setVisibility(View.INVISIBLE);
			} else if (currentState == PlayerState.BUFFERING) {
				btnPlayerPlayStop.setImageResource(blankButtonResourceId);
				prgBuffering.setVisibility(View.VISIBLE);
			} else if (currentState == PlayerState.PLAYING) {
				btnPlayerPlayStop.setImageResource(stopButtonResourceId);
				prgBuffering.setVisibility(View.INVISIBLE);
			}
		}

		// Add this class as an observer
		if (app.monitor != null) {
			app.monitor.addObserver(this);
		}
		if (app.playoutFeed != null) {
			app.playoutFeed.addObserver(this);
		}
		if (app.epgFeed != null) {
			app.epgFeed.addObserver(this);
		}
		AimChromecast.getInstance().addObserver(this);

		app.setForeground(true);

		if (app.analytics != null && app.analytics.aimAnalytics != null) {
			app.analytics.aimAnalytics.pageDidAppear(this.pageName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remove this class as an observer
		if (app.monitor != null) {
			app.monitor.deleteObserver(this);
		}
		if (app.playoutFeed != null) {
			app.playoutFeed.deleteObserver(this);
		}
		if (app.epgFeed != null) {
			app.epgFeed.deleteObserver(this);
		}
		AimChromecast.getInstance().deleteObserver(this);

		if (app.analytics != null && app.analytics.aimAnalytics != null) {
			app.analytics.aimAnalytics.pageWillDisappear(this.pageName);
		}
	}

	@Override
	protected void onDestroy() {
		// Fields are cleared so the activity holds no views or app reference. Late callbacks guard
		// on app being null or destroyed being set.
		super.onDestroy();

		// Tidy up
		unbindDrawables(findViewById(R.id.lytRoot));
		app = null;
		thisActivity = null;
		skVolume = null;
		btnPlayerPlayStop = null;
		prgBuffering = null;
		selectedTrackName = null;
		selectedTrackArtist = null;
		nowPlayingItem = null;
		seekBarOnChangeListener = null;
		handler = null;

		// Inform the base class that this activity has been destroyed
		this.destroyed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Page-view timing runs from onStart to onStop. analyticsPageViewEnd reports the span
		// between them.
		analyticsPageViewStart();
		updateDisplay();
	}

	/**
	 * Start an analytics page view
	 */
	protected void analyticsPageViewStart() {
		startTime = new Date();
		if (app.analytics != null
				&& app.analytics.getStandardEventsEnabled() == true) {
			app.analytics.sendAnalyticsStartActivity(this);
			app.analytics.sendAnalyticsPageView(this, this.getPackageName()
					+ "." + this.getClass().getSimpleName(), null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		analyticsPageViewEnd();
	}

	/**
	 * End an analytics page view
	 */
	protected void analyticsPageViewEnd() {
		// app is checked because onDestroy sets it to null.
		if (app != null && app.analytics != null
				&& app.analytics.getStandardEventsEnabled() == true) {
			if (startTime != null) {
				Date endTime = new Date();
				// Milliseconds are converted to whole seconds with truncation. For example, 125400
				// ms is reported as 125.
				long duration = endTime.getTime() - startTime.getTime();
				app.analytics.sendAnalyticsEvent("page",
						"page view duration", this.getClass().getSimpleName(),
						duration / 1000);
				// Cleared so a second end without a new start sends no duration.
				startTime = null;
			}
			app.analytics.sendAnalyticsStopActivity(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * On back button press key event
	 */
	public void onKeyBack() {
		// Start the previous activity if initialised
		if (app.activityHistory.hasPreviousActivity()) {
			// Set before finish() so the flag is already true while the previous activity is
			// brought back.
			back = true;
			app.activityHistory.setPreviousActivity(thisActivity);
			finish();
		} else if (!showExitDialog) {
			// Finish if playing, otherwise exit the app
			if (app.isPlaying()) {
				finish();
			} else {
				app.exit();
			}
		}
	}

	/**
	 * Update the display to show the status of streaming,player buttons, volume
	 * slider etc.
	 */
	protected void updateDisplay() {
		// Every view lookup may return null because subclass layouts need not contain these IDs.
		// Any failure is swallowed so the display update never throws.
		try {
			// Stream control buttons
			btnPlayerPlayStop = (ImageButton) findViewById(R.id.btnPlayerPlayStop);
			prgBuffering = findViewById(R.id.prgBuffering);

			// Set the play/stop/buffering state
			PlayerState currentState = app.getPlayerState();
			if (prgBuffering != null && btnPlayerPlayStop != null) {
				if (currentState == PlayerState.STOPPED) {
					btnPlayerPlayStop.setImageResource(playButtonResourceId);
					prgBuffering.setVisibility(View.GONE);
				} else if (currentState == PlayerState.BUFFERING) {
					btnPlayerPlayStop.setImageResource(blankButtonResourceId);
					prgBuffering.setVisibility(View.VISIBLE);
				} else if (currentState == PlayerState.PLAYING) {
					btnPlayerPlayStop.setImageResource(stopButtonResourceId);
					prgBuffering.setVisibility(View.GONE);
				}
			}

			// Volume slider bar
			skVolume = (SeekBar) findViewById(R.id.skVolume);
			if (skVolume != null) {
				skVolume.setOnSeekBarChangeListener(seekBarOnChangeListener);
				// Set the maximum before the progress. SeekBar clamps progress to the current max
				// (100 by default), so the reverse order could cut off a larger value.
				skVolume.setMax(maxVolume);
				skVolume.setProgress(currentVolume);
				skVolume.setContentDescription(getString(R.string.talkback_volume_control)+ " " +currentVolume);
			}
		} catch (NoSuchFieldError e) {

		} catch (Exception e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean selected = false;

		if (item.getItemId() == R.id.option_exit) {
			app.exit();
			selected = true;
		}
		return selected;
	}

	/**
	 * Standard Android key event for key up
	 * 
	 * @param keyCode
	 * @param event
	 * @return True if no further processing of the key press is desired
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// By key-up, the key-down handling has already changed the music stream, because of
		// setVolumeControlStream. The new level is read back here, stored, and mirrored on the
		// slider.
		if (app != null && app.audioManager != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Update the volume and volume seek bar
				if (app != null) {
					currentVolume = app.audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					app.settings.set("volume", currentVolume);
					app.settings.save();
					if (skVolume != null) {
						skVolume.setProgress(currentVolume);
						skVolume.setContentDescription(getString(R.string.talkback_volume_control)+ " " +currentVolume);
					}
					
					if (app.analytics != null
							&& app.analytics.getStandardEventsEnabled() == true) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							app.analytics.sendVolumeUp((float) currentVolume
									/ (float) maxVolume);
						} else {
							app.analytics.sendVolumeDown((float) currentVolume
									/ (float) maxVolume);
						}
					}

				}
			}
		}

		// The key is never consumed here, so default handling still runs.
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Play or stop streaming when button is pressed
	 * 
	 * @param v
	 *            View from the calling UI element
	 */
	public void onPlayStopButtonListener(View v) {
		// Any of the three playback sources counts as playing, so the same button stops local,
		// Chromecast or pre-roll playback.
		if (app.isPlaying() || AimChromecast.getInstance().isLivePlaying() || app.isPreRollPlaying()) {
			stopStreaming();
		} else {
			startStreaming();
		}
	}

	/**
	 * Start streaming
	 */
	public void startStreaming() {
		if (btnPlayerPlayStop != null && prgBuffering != null) {
			// Posted to the UI thread because this may be called from elsewhere. The buffering
			// state is shown before streaming is requested.
			runOnUiThread(new Runnable() {
				public void run() {
					btnPlayerPlayStop.setImageResource(blankButtonResourceId);
					prgBuffering.setVisibility(View.VISIBLE);
				}
			});
		}
		if (app != null) {
			app.startStreaming();
		}
	}

	/**
	 * Stop streaming
	 */
	public void stopStreaming() {
		if (btnPlayerPlayStop != null && prgBuffering != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					btnPlayerPlayStop.setImageResource(playButtonResourceId);
					prgBuffering.setVisibility(View.GONE);
				}
			});
		}
		if (app != null) {
			app.stopStreaming();
		}
	}

	// Blank methods for derived classes
	protected void hidePlayoutFeed() {
	};

	protected void hideEPGFeed() {
	};

	protected void updatePlayoutItemDisplay(PlayoutItem playoutItem) {
	};

	protected void updateEPGItemDisplay(EPGItem epgItem) {
	};

	/**
	 * Update method for Observable
	 * 
	 * @param observable
	 *            The Observable class
	 * @param data
	 *            Additional data. For example, it is used to return a newly
	 *            received title for display.
	 */
	@Override
	public void update(Observable observable, final Object data) {

		// Check that we still have a container activity
		if (app == null || isFinishing() || destroyed) {
			// Observables can notify after finish or onDestroy. Nothing is touched once the
			// activity is on its way out.
			return;
		}

		if (observable == app.playoutFeed || observable == app.epgFeed) {
			// PlayoutItem or EPGItem feed has started/stopped
			if (data != null && data.getClass() == Boolean.class) {
				boolean feedStarted = (Boolean) data;
				// Only a stopped feed hides the display, for both feeds. A started feed changes
				// nothing here.
				if (!feedStarted) {
					hidePlayoutFeed();
				}
			} else if (data != null && data.getClass() == PlayoutItem.class) {
				// Update the now playing display with the PlayoutItem
				PlayoutItem playoutItem = (PlayoutItem) data;
				updatePlayoutItemDisplay(playoutItem);
			} else if (data != null && data.getClass() == EPGItem.class) {
				// Update the now playing display with the EPGItem
				EPGItem epgItem = (EPGItem) data;
				updateEPGItemDisplay(epgItem);
			}
		} else if (observable == app.monitor) {
			if (data != null && data.getClass() == PlayerState.class) {
				// Audio Monitor/Player state
				final PlayerState playerState = (PlayerState) data;
				if (prgBuffering != null && btnPlayerPlayStop != null) {
					// The runnable may run after onDestroy, so destroyed is checked again inside
					// it.
					runOnUiThread(new Runnable() {
						public void run() {
							// The activity may have been destroyed since this was posted
							if (destroyed) {
								return;
							}
							if (playerState == PlayerState.STOPPED
									|| playerState == PlayerState.IDLE || playerState == PlayerState.PAUSED) {
								Log.d("Set Play Button");
								btnPlayerPlayStop
										.setImageResource(playButtonResourceId);
								btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_play_button));
								prgBuffering.setVisibility(View.INVISIBLE);
							} else if (playerState == PlayerState.BUFFERING) {
								Log.d("Set Buffering");
								btnPlayerPlayStop
										.setImageResource(blankButtonResourceId);
								btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
								prgBuffering.setVisibility(View.VISIBLE);
							} else if (playerState == PlayerState.PLAYING) {
								// On-demand content pauses, so it shows a pause button. Live
								// playback shows stop.
								if (app.isOnDemandPlaying()) {
									Log.d("Set Pause Button");
									btnPlayerPlayStop
											.setImageResource(pauseButtonResourceId);
									btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
								} else {
									Log.d("Set Stop Button");
									btnPlayerPlayStop
											.setImageResource(stopButtonResourceId);
									btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_stop_button));
								}
								prgBuffering.setVisibility(View.INVISIBLE);

								// Update the buffer time on the playout feed
								if (app.playoutFeed != null) {
									// The buffer time is passed on only when playback reaches
									// PLAYING.
									app.playoutFeed.setBufferTime(app.getBufferTime());
								}
							}
						}
					});
				}
			} else if (data != null && data.getClass() == Exception.class) {
				if (app.analytics != null
						&& app.analytics.getStandardEventsEnabled() == true) {
					// An error while connected is reported as a connection error. An error without
					// connectivity is reported as a dropout.
					if (Utils.isNetworkConnected(thisActivity)) {
						app.analytics
								.sendAnalyticsStreamError("networkConnectionError");
					} else {
						app.analytics
								.sendAnalyticsStreamError("networkDropout");
					}
				}
			}
		} else if (observable == apkDownloadManager) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Download updates carry an Integer byte count, a String path when finished,
					// or otherwise an Exception. For example, 51200 bytes shows "Downloaded 50Kb",
					// using integer division.
					if (data.getClass() == Integer.class) {
						int downloaded = (Integer) data;

						dlDialog.setMessage("Downloaded " + downloaded / 1024
								+ "Kb");
					} else if (data.getClass() == String.class) {
						dlDialog.dismiss();

						Intent intent = new Intent(Intent.ACTION_VIEW);
						String apkFilePath = (String) data;

						// Only the file name is kept and re-rooted in the app's files directory.
						// For example, "a/b/app.apk" becomes getFilesDir() + "/app.apk". With no
						// '/', the index is -1 and the whole string is kept.
						int fileNameIndex = ((String) data).lastIndexOf('/');
						apkFilePath = getFilesDir()
								+ "/"
								+ ((String) data).substring(fileNameIndex + 1);

						intent.setDataAndType(Uri.fromFile(new File(
								apkFilePath)),
								"application/vnd.android.package-archive");
						startActivity(intent);
						finish();
					} else {
						Log.e("Exception: "
								+ ((Exception) data).getMessage());
						dlDialog.dismiss();
					}
				}
			});

		}
	}

	/**
	 * Returns true if the channel list collection 'subset' is a subset of the
	 * channel list collection 'superset'
	 * 
	 * @param subset
	 * @param superset
	 * @return
	 */
	protected boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		// An empty subset returns true. Duplicates in the subset do not matter.
		for (String p : subset) {
			if (!superset.contains(p)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Download an updated APK
	 * 
	 * @param jsonObject
	 */
	public void downloadUpdatedApk(final JSONObject jsonObject) {
		// The observer is registered before the download starts, so this activity receives its
		// progress, completion and errors.
		apkDownloadManager = new APKDownloadManager(this, null);
		apkDownloadManager.addObserver(this);
		apkDownloadManager.setUpdateProgress(true);
		apkDownloadManager.setOverwriteExisting(true);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A missing "DownloadUrl" throws before anything starts, and no dialog is
					// shown.
					final String downloadUrl = jsonObject
							.getString("DownloadUrl");
					apkDownloadManager.startDownload(downloadUrl);
					dlDialog = new ProgressDialog(thisActivity);
					dlDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dlDialog.setIndeterminate(true);
					dlDialog.setTitle("Downloading new version...");
					dlDialog.setMessage("Connecting...");
					// Cancelling stops the download and exits the app, not just the dialog.
					dlDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							"Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									apkDownloadManager
											.cancelDownload(downloadUrl);
									dialog.dismiss();
									app.exit();
								}
							});
					dlDialog.show();

					// getString throws when "Notes" is missing. The download and dialog are
					// already running by then, so only the toast is skipped.
					String otaInfo = jsonObject.getString("Notes");
					if (otaInfo != null) {
						Toast.makeText(thisActivity,
								"Update info: \n" + otaInfo, Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * Only records the flag. Nothing else here reads it after onCreate.
	 */
	protected void showActionBar(boolean show) {
		showActionBar = show;
	}

	/**
	 * Show an error dialog on the assumption that the network could not be
	 * reached
	 */
	protected void showNetworkErrorDialog() {
		// show() throws once the activity has saved its state or been torn down. The dialog is
		// then dropped.
		try {
			MessageDialogFragment noNetworkDialogFragment = new MessageDialogFragment();
			noNetworkDialogFragment.init(
					getString(R.string.fatal_network_error_title_text),
					getString(R.string.fatal_network_error_text), true);
			noNetworkDialogFragment
					.setButtonText(
							getString(R.string.fatal_network_error_settings_button_text),
							getString(R.string.fatal_network_error_exit_button_text));
			noNetworkDialogFragment.setCancelable(false);
			noNetworkDialogFragment.show(getSupportFragmentManager(), "NoNetwork");
		} catch (Exception e) {
			// Activity has been destroyed so no need to display
		}
	}

	/**
	 * Show a force update message dialog
	 */
	protected void showForceUpdateDialog() {
		try {
			MessageDialogFragment dialog = new MessageDialogFragment();
            // Configured text is used only when both title and message exist. Otherwise both come
            // from resources, so a title is never mixed with the other source's message.
            if (app.config.hasValue("app", "forceUpdateMessageTitle") &&
                    app.config.hasValue("app", "forceUpdateMessage")) {
                dialog.init(app.config.getValue("app", "forceUpdateMessageTitle"),
					app.config.getValue("app", "forceUpdateMessage"), true);
            } else {
                dialog.init(
                    getString(R.string.update_title_text),
                    getString(R.string.update_message_text), true);
			}
			dialog.setButtonText(getString(R.string.update_update_button_text),
					getString(R.string.update_cancel_button_text));
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "ForceUpdateDialogFragment");
		} catch (Exception e) {
			// Activity has been destroyed so no need to display
		}
	}

	/**
	 * Show an app disabled message dialog
	 */
	protected void showDisabledDialog() {
		try {
			MessageDialogFragment dialog = new MessageDialogFragment();
            if (app.config.hasValue("app", "disableAppMessageTitle") &&
                    app.config.hasValue("app", "disableAppMessage")) {
                // The third argument is true only when a disable URL is configured. The negative
                // button opens that URL.
                dialog.init(app.config.getValue("app", "disableAppMessageTitle"),
					app.config.getValue("app", "disableAppMessage"), app.config
							.hasValue("app", "disableAppUrl"));
            } else {
                dialog.init(
					getString(R.string.disable_title_text),
					getString(R.string.disable_message_text), app.config
							.hasValue("app", "disableAppUrl"));
			}
			dialog.setButtonText(getString(R.string.disable_cancel_button_text),
					getString(R.string.disable_info_button_text));
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "DisableDialogFragment");
		} catch (Exception e) {
			// Activity has been destroyed so no need to display
		}
	}

	/**
	 * Show an app timeout message dialog
	 */
	protected void showTimeoutDialog() {
		try {
			MessageDialogFragment dialog = new MessageDialogFragment();
            if (app.config.hasValue("app", "timeoutAppMessageTitle") &&
                    app.config.hasValue("app", "timeoutAppMessage")) {
                dialog.init(app.config.getValue("app", "timeoutAppMessageTitle"),
					app.config.getValue("app", "timeoutAppMessage"), false);
            } else {
                dialog.init(
					getString(R.string.timeout_title_text),
					getString(R.string.timeout_message_text), false);
			}
			// Only one button: the second label is null.
			dialog.setButtonText(getString(R.string.timeout_exit_button_text),
					null);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "TimeoutDialogFragment");
		} catch (Exception e) {
			// Activity has been destroyed so no need to display
		}
	}

	/**
	 * Positive button has been pressed on a MessageDialogFragment
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Tags must match those passed to show(), compared ignoring case. An unknown tag does
		// nothing.
		if (dialog.getTag().equalsIgnoreCase("NoNetwork")) {
			// The settings screen is launched, then the app exits, so the result code never comes
			// back here.
			startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
							NETWORK_SETTINGS_ACTIVITY_RESULT_CODE);
			app.exit();
			finish();
		} else if (dialog.getTag().equalsIgnoreCase(
				"ForceUpdateDialogFragment")) {
			// Update selected
            Toast.makeText(thisActivity,Build.MANUFACTURER,Toast.LENGTH_LONG).show();
			if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
				Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+ thisActivity.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(thisActivity,"Couldn't launch the Amazon App Store", Toast.LENGTH_LONG).show();
				}
			}else{
				Uri uri = Uri.parse("market://details?id=" + thisActivity.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(thisActivity,"Couldn't launch the Google Play", Toast.LENGTH_LONG).show();
				}
			}
			// Tidy up in the Application class
			app.clean();
			finish();
		} else if (dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
			// Tidy up in the Application class
			app.clean();
			finish();
		} else if (dialog.getTag().equalsIgnoreCase("TimeoutDialogFragment")) {
			// Exit selected
			app.exit();
			finish();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (dialog.getTag().equalsIgnoreCase("NoNetwork")) {
			// Exit selected
			app.exit();
			finish();
		} else if (dialog.getTag().equalsIgnoreCase(
				"ForceUpdateDialogFragment")) {
			// Later selected

			// Tidy up in the Application class
			app.clean();
			finish();
		} else if (dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
			// Open the disable URL if one is set
			String disableUrl = app.config.getValue("app", "disableAppUrl");
			// Only URLs starting with "http" are opened, which covers https. A failed launch is
			// ignored and cleanup still runs.
			if (disableUrl != null && disableUrl.startsWith("http")) {
				Uri uri = Uri.parse(disableUrl);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (Exception e) {

				}
			}

			// Tidy up in the Application class
			app.clean();
			finish();
		}
	}

	/**
	 * Set the name of the page to use when carrying out Analytics reporting
	 * 
	 * @param pageName
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

}
