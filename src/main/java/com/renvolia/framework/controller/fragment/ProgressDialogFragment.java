package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * A class that represents a progress dialog, can be either a progress increment bar or a looping progress spinner
 * Progress wheel can be stopped using the standard <progress_dialog>.dismiss(); method
 * Pressing the back button will stop this dialog from hiding
 */
public class ProgressDialogFragment extends DialogFragment {

	private String title = null, message = null;
	/**
	 * Used as the bar's maximum when the dialog is not indeterminate.
	 */
	private int noOfItems = 0;
	private boolean indeterminate = false;

	private int themeResourceId = -1;

	private ProgressDialog progressDialog;

	public ProgressDialogFragment() {
		// empty
	}

	public void init(String title, String message, int noOfItems) {
		this.title = title;
		this.message = message;
		this.noOfItems = noOfItems;
	}

	public void init(String title, String message, int noOfItems, int themeResourceId) {
		this.title = title;
		this.message = message;
		this.noOfItems = noOfItems;
		this.themeResourceId = themeResourceId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNoOfItems(int noOfItems) {
		this.noOfItems = noOfItems;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog
		if (themeResourceId != -1) {
			progressDialog = new ProgressDialog(getActivity(), themeResourceId);
		} else {
			progressDialog = new ProgressDialog(getActivity());
		}
		if (indeterminate) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Adding 0 leaves progress as it was; the starting value comes from setMax and later
			// calls to incrementProgress.
			progressDialog.incrementProgressBy(0);
			progressDialog.setMax(noOfItems);
			progressDialog.setIndeterminate(false);
		}
		if (title != null)
			progressDialog.setTitle(title);
		if (message != null)
			progressDialog.setMessage(message);
		// The dialog cannot be closed by the user: outside touches are ignored and every key, back
		// included, is consumed. It only goes away when the code dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int i, KeyEvent keyevent) {
				return true;
			}
		});
		return progressDialog;
	}

	/**
	 * Utility function for incrementing the progress bar
	 */
	public void incrementProgress() {
		// Does nothing while detached. It posts to the UI thread, so it can be called from worker
		// threads, but onCreateDialog must already have created progressDialog.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					int progress = progressDialog.getProgress();
					progressDialog.setProgress(progress + 1);
				}
			});
		}
	}
}
