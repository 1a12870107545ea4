package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvolia.framework.R;

public class ExitDialogFragment extends DialogFragment {

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 */
	public interface ExitDialogListener {
		public void onExit();

		public void onMinimise();
	}

	/**
	 * -1 means no theme was given, and the builder uses the activity's default.
	 */
	private int themeResourceId = -1;

	private ExitDialogListener listener;

	public ExitDialogFragment() {
		// empty
	}

	/**
	 * A listener set here takes priority; otherwise onAttach requires the host activity to
	 * implement ExitDialogListener.
	 */
	public void setListener(ExitDialogListener listener) {
		this.listener = listener;
	}

	public void init(int themeResourceId) {
		this.themeResourceId = themeResourceId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface or
		// has been set manually
		if (listener == null) {
			try {
				// Instantiate the ExitDialogListener so we can send events to
				// the host
				listener = (ExitDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement ExitDialogListener");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder;
		if (themeResourceId == -1) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), themeResourceId);
		}
		
		// There are three buttons: exit and minimise are passed to the listener, and cancel only
		// dismisses the dialog.
		builder.setTitle(R.string.exit_title_text).setMessage(R.string.exit_message_text).setPositiveButton(R.string.exit_exit_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the event the host
				listener.onExit();
			}
		}).setNeutralButton(R.string.exit_minimise_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the event the host
				listener.onMinimise();
			}
		}).setNegativeButton(R.string.exit_cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		// Create and return the AlertDialog object
		return builder.create();
	}

}
