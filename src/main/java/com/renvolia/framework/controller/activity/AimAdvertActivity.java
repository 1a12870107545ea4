/*
 * Shows one advert passed in the launching intent's "ad" extra, as either an image (optionally
 * with audio) or a video, and finishes only when the display timer and any audio or video playback
 * have both ended. The timer runs on the inherited handler and posts onAdvertTimerTask; audio
 * comes from app.aimAdverts, which hands back a cached file path through update(); the media
 * listeners clear or set avFinished. Every path that can end the advert (timer, playback end,
 * playback error, return from the link browser) goes through finishOnCompletion, which checks both
 * flags. Opening the link pauses the timer and counts the display time as done.
 */
package com.renvolia.framework.controller.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.model.okhttp3.AimAdvert;
import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Observable;

public class AimAdvertActivity extends AimFragmentActivity implements MessageDialogFragment.MessageDialogListener {

	private static final int DEFAULT_DISPLAY_TIME_SECS = 30;
	private MainApplication app = MainApplication.getInstance();
	private String linkUrl = null;
	private String advertId = null;
	private boolean displayTimeFinished = false; // used to keep track of whether or not the advert display time has finished
	/**
	 * Starts true so an image-only advert closes on the timer alone; audio or video sets it false
	 * once prepared, so the activity then waits for playback to end.
	 */
	private boolean avFinished = true; // used to keep track of whether or not audio / video completed
	private MediaPlayer mediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert);
		final Bundle b = getIntent().getExtras();
		// Without an "ad" extra nothing is shown and no timer is posted.
		if (b != null && b.containsKey("ad")) {
			final AimAdvert ad = (AimAdvert) b.getParcelable("ad");
			// An image takes precedence: audio is requested only alongside an image, and video
			// plays only when there is no image.
			if (ad.hasImage()) {
				displayImage(ad);
				if (ad.hasAudio()) requestAudio(ad);
			} else if (ad.hasVideo()) {
				playVideo(ad);
			}
			// The display time is a string parsed as whole seconds, so "15" gives a 15000 ms
			// timer; a non-numeric string throws NumberFormatException here, and a negative value
			// posts no timer, leaving displayTimeFinished to be set only by stopAdvertTimer.
			setAdvertTimer(ad.getDisplayTime() != null ? Integer.valueOf(ad.getDisplayTime()) : DEFAULT_DISPLAY_TIME_SECS);
			linkUrl = ad.getLinkUrl();
			advertId = ad.getId();
			app.analytics.sendAnalyticsAdvertAppear(advertId);
		}
	}

	@Override
	public void onDestroy() {
		// The timer, the audio and any pending audio path request end with the screen
		handler.removeCallbacks(onAdvertTimerTask);
		if (app.aimAdverts != null) app.aimAdverts.deleteObserver(this);
		if (mediaPlayer != null) mediaPlayer.release();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// displayTimeFinished is already true from the link click, so the advert closes here
		// unless audio or video is still playing.
		case ADVERT_BROWSER_ACTIVITY_REQUEST_CODE:
			finishOnCompletion();
			break;
		}
	}

	// ***************************************************************
	// Action Bar Methods *
	// ***************************************************************

	protected void initActionBar() { // Intentionally empty
	}

	// ***************************************************************
	// Overridden Activity Methods *
	// ***************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu and returning true shows an empty options menu on this screen.
		menu.clear();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, back included, so the advert cannot be dismissed from
		// the keyboard.
		return true;
	}

	// ***************************************************************
	// ClickListener Methods *
	// ***************************************************************

	public void onLinkButtonClickListener(View v) {
		Log.d("onLinkButtonClickListener ()");
		// stopAdvertTimer also marks the display time finished, so the activity can close when the
		// browser returns.
		stopAdvertTimer(); // clear the advert timer while the link is open
		if (app.currentStation != null) {
			// The click is reported with the current station's id, or "-1" when no station is
			// selected.
			app.analytics.sendAnalyticsAdvertClick(advertId, app.currentStation.getValue("id"));
		} else { // No selected station
			app.analytics.sendAnalyticsAdvertClick(advertId, "-1");
		}
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
		startActivityForResult(browserIntent, ADVERT_BROWSER_ACTIVITY_REQUEST_CODE);
	}

	// ***************************************************************
	// Utility Methods *
	// ***************************************************************

	protected void setAdvertTimer(long delaySecs) {
		Log.d("setAdvertTimer(" + delaySecs + ")");
		// Removing first keeps at most one pending timer task.
		handler.removeCallbacks(onAdvertTimerTask);
		// The delay is in seconds: 30 becomes 30000 ms.
		if (delaySecs >= 0) handler.postDelayed(onAdvertTimerTask, 1000 * delaySecs);
	}

	protected void stopAdvertTimer() {
		Log.d("stopAdvertTimer()");
		// Stopping early counts as the display time having ended, so finishOnCompletion then
		// depends only on avFinished.
		displayTimeFinished = true;
		handler.removeCallbacks(onAdvertTimerTask);
	}

	// ***************************************************************
	// Image Methods *
	// ***************************************************************

	private void displayImage(AimAdvert ad) {
		Log.d("displayImage(" + ad.getImageUrl() + ")");
		final ImageView imgAd = (ImageView) findViewById(R.id.imgAd);
		imgAd.setVisibility(View.VISIBLE);
		// The image downloads off the main thread and is set on the view once decoded.
		new DownloadImageTask((ImageView) findViewById(R.id.imgAd)).execute(ad.getImageUrl());
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error: " + e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	// ***************************************************************
	// Audio Methods *
	// ***************************************************************

	private void requestAudio(AimAdvert ad) {
		Log.d("requestAudio(" + ad.getAudioUrl() + ")");
		// The observer is registered before the request so a path delivered at any point after the
		// request is still seen by update().
		app.aimAdverts.addObserver(this);
		app.aimAdverts.requestAudio(ad.getAudioUrl());
	}

	private void playAudio(String cacheFilePath) {
		try {
			Log.d("playAudio(" + cacheFilePath + ")");
			// Each call builds a new player with the listeners from createMediaPlayer, and the
			// field keeps it so onDestroy can release it.
			mediaPlayer = createMediaPlayer();
			// set data source and prepare media player
			mediaPlayer.setDataSource(cacheFilePath);
			// Preparation is asynchronous; playback starts in the onPrepared listener.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ***************************************************************
	// Video Methods
	// ***************************************************************

	private void playVideo(AimAdvert ad) {
		Log.d("playVideo(" + ad.getVideoUrl() + ")");
		final VideoView vidBackgroundView = (VideoView) findViewById(R.id.vidBackground);
		if (vidBackgroundView != null && ad.hasVideo()) {
			findViewById(R.id.lytVideoBackground).setVisibility(View.VISIBLE);
			final Uri uri = Uri.parse(ad.getVideoUrl());
			vidBackgroundView.setVideoURI(uri);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			vidBackgroundView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("onError()");
					// A video error counts as playback finished; the advert still waits for the
					// display timer.
					avFinished = true;
					finishOnCompletion();
					return true;
				}
			});
			vidBackgroundView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("onPrepared()");
					// Only a prepared video holds the activity open; until then avFinished stays
					// true and the timer alone can close it.
					avFinished = false;
				}
			});
			vidBackgroundView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("onCompletion()");
					avFinished = true;
					// Ending the video also ends the display time, so the advert closes at the end
					// of the video even if time remains on the timer.
					stopAdvertTimer();
					finishOnCompletion();
				}
			});

			vidBackgroundView.start();
		}
	}

	// ***************************************************************
	// MediaPlayer Methods *
	// ***************************************************************

	private MediaPlayer createMediaPlayer() {
		Log.d("createMediaPlayer ()");
		MediaPlayer mPlayer = new MediaPlayer();

		// set media player event listeners
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("onError [" + what + "] with extra [" + extra + "]");
				avFinished = true;
				finishOnCompletion();
				// Returning false makes MediaPlayer also call the completion listener, which
				// releases the player and stops the timer.
				return false;
			}
		});
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.d("onInfo [" + what + "] with extra [" + extra + "]");
				return false;
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d("onBufferingUpdate (" + percent + "%)");
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d("onPrepared ()");
				// Cleared only once audio is ready, so a 30 second image with 45 seconds of audio
				// stays open after the timer fires at 30 s and closes when the audio completes at
				// 45 s.
				avFinished = false;
				mp.start();
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d("onCompletion ()");
				avFinished = true;
				mp.reset();
				mp.release();
				stopAdvertTimer();
				finishOnCompletion();
			}
		});

		return mPlayer;
	}

	// ***************************************************************
	// Observer methods *
	// ***************************************************************

	@Override
	public void update(Observable observable, Object data) {
		// Only notifications from app.aimAdverts are handled, and the observer is removed after
		// the first one, so each request plays at most one path.
		if (observable == app.aimAdverts) {
			Log.d("observable == app.aimAdverts");
			app.aimAdverts.deleteObserver(this);
			// Any non-String result means no audio plays and avFinished stays true, so the timer
			// alone ends the advert.
			if (data instanceof String) {
				final String path = (String) data;
				Log.d("Audio path: " + path);
				playAudio(path);
			} else Log.e("Failed to get audio path from cached file...");
		}
	}

	// ***************************************************************
	// Handler Methods *
	// ***************************************************************

	private Runnable onAdvertTimerTask = new Runnable() {
		public void run() {
			Log.d("onAdvertTimerTask()");
			displayTimeFinished = true;
			finishOnCompletion();
		}
	};

	private void finishOnCompletion() {
		// Both flags must be set; whichever event arrives second actually closes the screen.
		if (avFinished && displayTimeFinished) {
			overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
			finish();
		}
	}

}
