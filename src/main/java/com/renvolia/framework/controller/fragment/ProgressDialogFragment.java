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

	private ProgressDialog p;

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
			p = new ProgressDialog(getActivity(), themeResourceId);
		} else {
			p = new ProgressDialog(getActivity());
		}
		if (indeterminate) {
			p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			p.setIndeterminate(true);
		} else {
			p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Adding 0 leaves progress as it was; the starting value comes from setMax and later
			// calls to incrementProgress.
			p.incrementProgressBy(0);
			p.setMax(noOfItems);
			p.setIndeterminate(false);
		}
		if (title != null)
			p.setTitle(title);
		if (message != null)
			p.setMessage(message);
		// The dialog cannot be closed by the user: outside touches are ignored and every key, back
		// included, is consumed. It only goes away when the code dismisses it.
		p.setCancelable(false);
		p.setCanceledOnTouchOutside(false);
		p.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int i, KeyEvent keyevent) {
				return true;
			}
		});
		return p;
	}

	/**
	 * Utility function for incrementing the progress bar
	 */
	public void incrementProgress() {
		// Does nothing while detached. It posts to the UI thread, so it can be called from worker
		// threads, but onCreateDialog must already have created p.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					int progress = p.getProgress();
					p.setProgress(progress + 1);
				}
			});
		}
	}
}
