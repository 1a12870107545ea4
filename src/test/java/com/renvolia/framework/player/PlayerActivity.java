/*
 * Builds a small player screen on top of FrameworkActivity. onCreate lays out a play/stop button,
 * a buffering spinner and a volume slider under the framework's resource ids. The two display
 * hooks append each playout or EPG item they receive to shown, so a test can read back what the
 * activity was asked to display.
 */
package com.renvolia.framework.player;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A screen of the app with the framework's player controls, laid out as an app's layout would hold them. */
public class PlayerActivity extends FrameworkActivity {

	/**
	 * A copy-on-write list lets a test read or iterate it while the hooks append, without a
	 * ConcurrentModificationException. Entries keep the order of the calls.
	 */
	public final List<Object> shown = new CopyOnWriteArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		ImageButton playStop = new ImageButton(this);
		playStop.setId(R.id.btnPlayerPlayStop);
		// android:onClick="onPlayStopButtonListener"
		playStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayStopButtonListener(v);
			}
		});
		layout.addView(playStop);
		ProgressBar buffering = new ProgressBar(this);
		buffering.setId(R.id.prgBuffering);
		layout.addView(buffering);
		SeekBar volume = new SeekBar(this);
		volume.setId(R.id.skVolume);
		layout.addView(volume);
		setContentView(layout);
	}

	@Override
	protected void updatePlayoutItemDisplay(PlayoutItem playoutItem) {
		shown.add(playoutItem);
	}

	@Override
	protected void updateEPGItemDisplay(EPGItem epgItem) {
		shown.add(epgItem);
	}
}
