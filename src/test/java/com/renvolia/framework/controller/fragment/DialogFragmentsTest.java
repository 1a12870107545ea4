/*
 * Robolectric tests that show each dialog fragment in a real FragmentActivity and check its title,
 * message and button texts, the callbacks its buttons fire, that it keeps what it shows when the
 * activity is made again, progress counting, and the volume slider. The test class listens to
 * every fragment handed to setListener and records each callback in heard, in order. Host records
 * into its own list for fragments that were given no listener and come back with a recreated
 * activity. Dialogs are shown through show(), and buttons are pressed through click(), so each
 * assert sees finished work.
 */
package com.renvolia.framework.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renvolia.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest implements OKCancelDialogFragment.OKCancelDialogListener, ExitDialogFragment.ExitDialogListener,
		MessageDialogFragment.MessageDialogListener, VolumeDialogFragment.VolumeDialogListener {

	/** The screen: the dialogs' listener once they are made again with it. */
	public static class Host extends FragmentActivity implements OKCancelDialogFragment.OKCancelDialogListener, MessageDialogFragment.MessageDialogListener {
		/**
		 * Static because recreate() swaps in a new Host instance, and the test must still read
		 * what that instance heard.
		 */
		static final List<String> heard = new ArrayList<String>();
		public void onOK(DialogFragment dialog, int dialogId) { heard.add("ok " + dialogId); }
		public void onCancel(DialogFragment dialog, int dialogId) { heard.add("cancel " + dialogId); }
		public void onDialogPositiveClick(DialogFragment dialog) { heard.add("positive"); }
		public void onDialogNegativeClick(DialogFragment dialog) { heard.add("negative"); }
	}

	/**
	 * setup() takes the activity through create, start and resume, so its fragment manager can
	 * commit dialogs at once. JUnit makes a new test object per test, so each test gets its own
	 * activity.
	 */
	private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
	/**
	 * Only the first activity. After controller.recreate() the live one comes from
	 * controller.get().
	 */
	private final FragmentActivity host = controller.get();
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Each callback appends a tag to heard. The OK/Cancel tags carry the dialog id, so a click on
	 * dialog 7 records "ok 7".
	 */
	public void onOK(DialogFragment dialog, int dialogId) { heard.add("ok " + dialogId); }
	public void onCancel(DialogFragment dialog, int dialogId) { heard.add("cancel " + dialogId); }
	public void onExit() { heard.add("exit"); }
	public void onMinimise() { heard.add("minimise"); }
	public void onDialogPositiveClick(DialogFragment dialog) { heard.add("positive"); }
	public void onDialogNegativeClick(DialogFragment dialog) { heard.add("negative"); }
	public void onVolumeChange(DialogFragment dialog, int volume) { heard.add("volume " + volume); }

	/**
	 * executePendingTransactions runs the show commit now rather than later, so onCreateDialog has
	 * run and getDialog returns the dialog instead of nothing.
	 */
	private Dialog show(DialogFragment fragment) {
		fragment.show(host.getSupportFragmentManager(), null);
		host.getSupportFragmentManager().executePendingTransactions();
		return fragment.getDialog();
	}

	/**
	 * AlertDialog buttons deliver their click through a message on the main looper. Idling it runs
	 * the listener before the caller asserts.
	 */
	private void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonDialogsReportTheirClicks() {
		OKCancelDialogFragment okCancel = new OKCancelDialogFragment();
		// Dialog id 7 comes back in both callbacks: positive gives "ok 7" and negative gives
		// "cancel 7".
		okCancel.init(7, "Delete", "Sure?", "Yes", "No");
		okCancel.setListener(this);
		Dialog dialog = show(okCancel);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);

		// Each button gets its own Exit fragment. Positive maps to onExit and neutral to
		// onMinimise, in that order.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			ExitDialogFragment exit = new ExitDialogFragment();
			exit.setListener(this);
			click(show(exit), button);
		}

		MessageDialogFragment message = new MessageDialogFragment();
		// The third argument true gives the message dialog both buttons, with the default texts OK
		// and Cancel. Positive and negative then map to onDialogPositiveClick and
		// onDialogNegativeClick.
		message.init("News", "Starting soon", true);
		message.setListener(this);
		message.setCancelable(false);
		dialog = show(message);
		assertEquals("News", shadowOf((AlertDialog) dialog).getTitle());
		assertEquals("Starting soon", shadowOf((AlertDialog) dialog).getMessage());
		assertEquals("OK", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// setCancelable(false) on the fragment also stops a touch outside the dialog from closing
		// it.
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);

		MessageDialogFragment alone = new MessageDialogFragment();
		// With false and no title, only the positive button is used. Its text comes from
		// setButtonText, and the negative button is hidden (GONE). Nothing is clicked here, so it
		// adds nothing to heard.
		alone.init(null, "Done", false);
		alone.setListener(this);
		alone.setButtonText("Got it", null);
		dialog = show(alone);
		assertEquals("Got it", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("[ok 7, cancel 7, exit, minimise, positive, negative]", heard.toString());
	}

	@Test
	public void dialogsKeepWhatTheyShowWhenTheScreenIsMadeAgain() {
		OKCancelDialogFragment okCancel = new OKCancelDialogFragment();
		okCancel.init(7, "Delete", "Sure?", "Yes", "No");
		// This dialog gets no listener, so after recreation its clicks can only reach the Host
		// activity.
		okCancel.show(host.getSupportFragmentManager(), "okCancel");
		MessageDialogFragment message = new MessageDialogFragment();
		message.init("News", "Starting soon", true);
		message.setButtonText("Go", "Later");
		message.setCancelable(false);
		message.show(host.getSupportFragmentManager(), "message");
		host.getSupportFragmentManager().executePendingTransactions();
		// Destroys the activity and builds a new one. The fragments are restored by tag in the new
		// activity's fragment manager.
		controller.recreate();

		FragmentManager manager = controller.get().getSupportFragmentManager();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("message")).getDialog();
		assertEquals("News", shadowOf(dialog).getTitle());
		assertEquals("Starting soon", shadowOf(dialog).getMessage());
		// The custom negative text "Later" survives, as do the title, the message and
		// non-cancelability.
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		dialog = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("okCancel")).getDialog();
		assertEquals("Delete", shadowOf(dialog).getTitle());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The click reaches the new Host with id 7, so the dialog id was kept across recreation
		// too.
		assertEquals("[cancel 7]", Host.heard.toString());
	}

	@Test
	public void progressCountsUp() {
		ProgressDialogFragment progress = new ProgressDialogFragment();
		// Max is 5; each incrementProgress adds one, so two calls leave progress at 2 of 5.
		progress.init("Loading", "Stations", 5);
		ProgressDialog dialog = (ProgressDialog) show(progress);
		progress.incrementProgress();
		progress.incrementProgress();
		assertEquals(2, dialog.getProgress());
		assertEquals(5, dialog.getMax());
	}

	@Test
	public void volumeSliderSetsTheMusicVolume() {
		AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		// Starts the music stream at 3, so the slider's first position can be checked against it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		VolumeDialogFragment volume = new VolumeDialogFragment();
		// Set straight on the field; the other fragments use setListener.
		volume.mListener = this;
		SeekBar slider = (SeekBar) show(volume).findViewById(R.id.skVolume);
		assertEquals(3, slider.getProgress());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
		// One right-key press moves the slider up from 3 to 4. The fragment writes that to the
		// music stream and reports "volume 4".
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("[volume 4]", heard.toString());
	}
}
