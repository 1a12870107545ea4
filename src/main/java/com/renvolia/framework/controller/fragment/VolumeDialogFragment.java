package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.renvolia.framework.R;

/**
 * Dialog with a single seek bar bound to the music stream volume; the host receives each user-made
 * change through VolumeDialogListener.
 */
public class VolumeDialogFragment extends DialogFragment {

	/**
	 * -1 means no theme was set through init, so the default dialog theme is used.
	 */
	private int themeResourceId = -1;
	private AudioManager audioManager;

	public void init(int themeResourceId) {
		this.themeResourceId = themeResourceId;
	}

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface VolumeDialogListener {
		public void onVolumeChange(DialogFragment dialog, int volume);
	}

	// Use this instance of the interface to deliver action events
	public VolumeDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the
	// VolumeDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener assigned before attach is kept; the host activity is only required to
		// implement the interface when none was set.
		if (mListener == null) {
			try {
				// Instantiate the VolumeDialogListener so we can send events to
				// the host
				mListener = (VolumeDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString()
						+ " must implement VolumeDialogListener");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder;
		if (themeResourceId == -1) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), themeResourceId);
		}
		// Inflated with a null parent because the AlertDialog supplies the container once setView
		// is called.
		View v = inflater.inflate(R.layout.dialog_volume, null);
		builder.setView(v);
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		/*
		 * makes the volume buttons work
		 */
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// A layout without skVolume still gives a working dialog, just with no volume control.
		SeekBar skVolume = (SeekBar) v.findViewById(R.id.skVolume);
		if (skVolume != null) {
			skVolume.setOnSeekBarChangeListener(seekBarOnChangeListener);
			// The max is set before the progress so the current volume is not clamped to the old
			// range, for example 12 on a 0..15 stream.
			skVolume.setMax(maxVolume);
			skVolume.setProgress(currentVolume);
		}

		return dialog;
	}

	private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags change the volume, so setProgress during setup does not re-apply it
			// or notify the host.
			if (fromUser) {
				audioManager
						.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				// mListener is set during onAttach, so this is reached only after attach.
				mListener.onVolumeChange(VolumeDialogFragment.this, progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
}
