package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.renvolia.framework.R;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface MessageDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private String title = null;
	private String message = null;
	/**
	 * When false, only the OK button is shown.
	 */
	private boolean cancel = false;
	private String okText = null;
	private String cancelText = null;
	/**
	 * Kept here instead of calling DialogFragment.setCancelable, and applied to the dialog itself
	 * in onCreateDialog.
	 */
	private boolean cancelable = true;
	/**
	 * -1 means no theme was given.
	 */
	private int themeResourceId = -1;

	public MessageDialogListener mListener;

	public MessageDialogFragment() {
		// empty
	}

	/**
	 * This overload keeps any theme set earlier.
	 */
	public void init(String title, String message, boolean cancelButton) {
		this.title = title;
		this.message = message;
		this.cancel = cancelButton;
	}

	public void init(String title, String message, boolean cancelButton, int themeResourceId) {
		this.title = title;
		this.message = message;
		this.cancel = cancelButton;
		this.themeResourceId = themeResourceId;
	}

	public void setListener(MessageDialogListener listener) {
		this.mListener = listener;
	}

	public void setButtonText(String okText, String cancelText) {
		this.okText = okText;
		this.cancelText = cancelText;
	}

	/**
	 * Overrides the DialogFragment method without calling super, so the setting only reaches the
	 * dialog through onCreateDialog.
	 */
	@Override
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface or
		// has been set manually
		if (mListener == null) {
			try {
				// Instantiate the MessageDialogListener so we can send events to
				// the host
				mListener = (MessageDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement MessageDialogListener");
			}
		}
	}

	/**
	 * Keeps what init, setButtonText and setCancelable were given, so a dialog made again with the
	 * screen shows the same.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("texts", new String[] { title, message, okText, cancelText });
		outState.putBooleanArray("flags", new boolean[] { cancel, cancelable });
		outState.putInt("themeResourceId", themeResourceId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] texts = savedInstanceState.getStringArray("texts");
			boolean[] flags = savedInstanceState.getBooleanArray("flags");
			init(texts[0], texts[1], flags[0], savedInstanceState.getInt("themeResourceId"));
			setButtonText(texts[2], texts[3]);
			cancelable = flags[1];
		}
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder;
		if (themeResourceId == -1) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), themeResourceId);
		}
		
		if (title != null) builder.setTitle(title);
		
		// A null okText falls back to the R.string.ok_text resource.
		builder.setMessage(message).setPositiveButton(okText != null ? okText : getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the event the host
				mListener.onDialogPositiveClick(MessageDialogFragment.this);
			}
		});
		
		if (cancel) {
			builder.setNegativeButton(cancelText != null ? cancelText : getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Send the event the host
					mListener.onDialogNegativeClick(MessageDialogFragment.this);
				}
			});
		}
		
		// Create and return the AlertDialog object
		Dialog dialog = builder.create();

		// A dialog that cannot be cancelled also ignores outside touches and consumes every key,
		// including back.
		if (!cancelable) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// returning true will prevent the default behaviour (which is exit the Dialog) from happening
					return true;
				}
			});
		}

		return dialog;
	}

}
