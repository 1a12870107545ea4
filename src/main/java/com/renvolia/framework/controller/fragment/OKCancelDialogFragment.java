package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OKCancelDialogFragment extends DialogFragment {

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface OKCancelDialogListener {
		public void onOK(DialogFragment dialog, int dialogId);

		public void onCancel(DialogFragment dialog, int dialogId);
	}

	/**
	 * These texts go to the builder as given; a null ok or cancel text leaves that button out.
	 */
	private String title, message, ok, cancel;
	/**
	 * The dialogId is returned with every callback so one listener can tell several dialogs apart.
	 */
	private int dialogId;

	/**
	 * -1 means no theme was given.
	 */
	private int themeResourceId = -1;

	private OKCancelDialogListener listener;

	public OKCancelDialogFragment() {
		// empty
	}

	public void init(int dialogId, String title, String message, String ok, String cancel) {
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.ok = ok;
		this.cancel = cancel;
	}

	public void init(int dialogId, String title, String message, String ok, String cancel, int themeResourceId) {
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.ok = ok;
		this.cancel = cancel;
		this.themeResourceId = themeResourceId;
	}

	public void setListener(OKCancelDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * A listener set through setListener before attaching takes priority over the host activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface or
		// has been set manually
		if (listener == null) {
			try {
				// Instantiate the OKCancelDialogListener so we can send events to
				// the host
				listener = (OKCancelDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement OKCancelDialogFragment");
			}
		}
	}

	/**
	 * Keeps what init was given, so a dialog made again with the screen shows the same.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogId", dialogId);
		outState.putStringArray("texts", new String[] { title, message, ok, cancel });
		outState.putInt("themeResourceId", themeResourceId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] texts = savedInstanceState.getStringArray("texts");
			init(savedInstanceState.getInt("dialogId"), texts[0], texts[1], texts[2], texts[3], savedInstanceState.getInt("themeResourceId"));
		}
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder;
		if (themeResourceId == -1) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), themeResourceId);
		}
		builder.setTitle(title).setMessage(message).setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the event the host
				listener.onOK(OKCancelDialogFragment.this, dialogId);
			}
		}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the event the host
				listener.onCancel(OKCancelDialogFragment.this, dialogId);
			}
		});
		// Create and return the AlertDialog object
		return builder.create();
	}

}
