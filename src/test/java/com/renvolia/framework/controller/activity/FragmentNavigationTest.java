/*
 * Tests page navigation in AimFragmentActivity and AimFragment. changeFragment swaps pages in the
 * R.id.lytContentFrame container, either detaching or removing the previous page and optionally
 * adding a back-stack entry. The tests also cover back-key exit, a change made after state save,
 * page-view analytics, the exit menu item, and an ItemAdapter subclass. Fragment tags are
 * Class.toString values, the form getFragment takes to find or create a page. JUnit creates a new
 * test instance for each test, so every test gets its own Host.
 */
package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.list.ItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentNavigationTest {

	/** An app's activity: its layout holds the content frame. */
	public static class Host extends AimFragmentActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			frame.setId(R.id.lytContentFrame);
			setContentView(frame);
		}
	}

	/** A page with its own content frame for child pages. */
	public static class Section extends AimFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setId(R.id.lytContentFrame);
			return frame;
		}
	}

	public static class PageA extends AimFragment {
	}

	public static class PageB extends AimFragment {
	}

	/**
	 * Class.toString gives "class " plus the class name, the form getFragment is asked for below.
	 */
	private static final String A = PageA.class.toString(), B = PageB.class.toString(), SECTION = Section.class.toString();

	private final Host host = Robolectric.buildActivity(Host.class).setup().get();
	private final MainApplication app = MainApplication.getInstance();

	private void settle() {
		// Runs pending main-thread work so queued fragment transactions are committed before a
		// test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean show(AimFragmentActivity activity, String tag, boolean backStack, int[] animation) {
		// The last argument true makes the previous page detached rather than removed, as the
		// tests show.
		boolean changed = activity.changeFragment(0, tag, activity.getFragment(tag, null), backStack, animation, null, true);
		settle();
		return changed;
	}

	@Test
	public void activityShowsFragmentsInItsFrameAndBackOnTheRootExits() {
		Bundle args = new Bundle();
		args.putString("page", "a");
		// getFragment attaches the given arguments to the page it creates.
		Fragment a = host.getFragment(A, args);
		assertEquals("a", a.getArguments().getString("page"));
		assertTrue(host.changeFragment(0, A, a, true, null, args, true));
		settle();
		// Showing the tag already on screen reports no change.
		assertFalse(show(host, A, true, null));
		// An empty animation array is accepted.
		assertTrue(show(host, B, true, new int[0]));
		FragmentManager manager = host.getSupportFragmentManager();
		Fragment b = manager.findFragmentByTag(B);
		assertTrue(a.isDetached());
		assertSame(b, manager.findFragmentById(R.id.lytContentFrame));
		// getFragment returns the existing detached instance rather than a new one.
		assertSame(a, host.getFragment(A, null));
		// A class that isn't a fragment gives null.
		assertNull(host.getFragment("class java.lang.String", null));

		host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With a back-stack entry present, the back key doesn't exit the app.
		assertFalse(app.exiting);
		host.onBackPressed();
		settle();
		// Popping the back stack reattaches A, removes B and restores the current tag.
		assertTrue(a.isAdded() && !a.isDetached());
		assertFalse(b.isAdded());
		assertEquals(A, host.mCurrentFragmentTag);

		host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On the root page the back key sets exiting and finishes the activity.
		assertTrue(app.exiting);
		assertTrue(host.isFinishing());
	}

	@Test
	public void aChangeMadeAfterTheStateIsSavedIsShownOnResume() {
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		controller.pause().stop().saveInstanceState(new Bundle());
		// The change is accepted even though the state is already saved, and it is in place after
		// the activity resumes.
		assertTrue(show(controller.get(), A, false, null));
		controller.restart().start().resume();
		settle();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(A));
	}

	@Test
	public void fragmentShowsChildrenInItsFrameAndReportsPageViews() {
		final List<String> views = new ArrayList<String>();
		// Replaces analytics with one that records page-view names only.
		app.analytics = new Analytics(app, null) {
			@Override
			public void sendAnalyticsPageView(Activity context, String name, HashMap<String, String> params) {
				views.add(name);
			}
		};
		app.analytics.setStandardEvents(true);
		show(host, SECTION, false, null);
		AimFragment section = (AimFragment) host.getSupportFragmentManager().findFragmentByTag(SECTION);
		FragmentManager children = section.getChildFragmentManager();

		// The page goes into the section's own frame through its child fragment manager.
		assertTrue(section.changeFragment(0, A, section.getFragment(A, null), false, null, null, false));
		settle();
		Fragment a = children.findFragmentByTag(A);
		assertSame(a, section.getFragment(A, null));
		assertSame(section.getView(), a.getView().getParent());
		// Repeating the current page reports no change.
		assertFalse(section.changeFragment(0, A, a, false, null, null, false));
		// without detaching, the page shown is removed
		assertTrue(section.changeFragment(0, B, section.getFragment(B, null), false, null, null, false));
		settle();
		assertFalse(a.isAdded());
		assertTrue(children.findFragmentByTag(B).isVisible());

		// With back stack and detach both true, B is detached and one back-stack entry is added.
		assertTrue(section.changeFragment(0, A, section.getFragment(A, null), true, new int[0], null, true));
		settle();
		assertTrue(children.findFragmentByTag(B).isDetached());
		assertEquals(1, children.getBackStackEntryCount());
		// Page views use Class.getName, not the toString tags.
		assertTrue(views.containsAll(java.util.Arrays.asList(Section.class.getName(), PageA.class.getName(), PageB.class.getName())));
	}

	@Test
	public void exitMenuItemAndBackExitTheApp() {
		assertTrue(shadowOf(host).clickMenuItem(R.id.option_exit));
		assertTrue(app.exiting);

		app.exiting = false;
		// With no previous activity, onKeyBack sets exiting but doesn't finish the host.
		host.onKeyBack();
		assertTrue(app.exiting);
		assertFalse(host.isFinishing());

		// with an activity to go back to, back finishes this one instead
		app.exiting = false;
		app.activityHistory.setPreviousActivity(Robolectric.buildActivity(Host.class).setup().get());
		// With a previous activity recorded, onKeyBack finishes this one and doesn't set exiting.
		host.onKeyBack();
		assertTrue(host.isFinishing());
		assertFalse(app.exiting);
	}

	@Test
	public void itemAdapterSubclassListsItsItems() {
		ItemAdapter adapter = new ItemAdapter(host, 0, new Object[] { "news", "sport" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The subclass builds each row with the inflater the base class provides.
				TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				row.setText(app.getString(R.string.app_name) + ": " + getItem(position));
				return row;
			}
		};
		ListView list = new ListView(host);
		list.setAdapter(adapter);
		assertEquals(2, list.getCount());
		// Row 1 is "sport", prefixed with the app name.
		assertEquals(host.getString(R.string.app_name) + ": sport", ((TextView) adapter.getView(1, null, list)).getText().toString());
	}
}
