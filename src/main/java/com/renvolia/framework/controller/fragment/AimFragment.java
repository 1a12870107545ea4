/*
 * Hosts child fragments in this fragment's own child fragment manager and shows one child at a
 * time, keyed by tag. changeFragment takes the current child out (detach or remove), puts the next
 * one in, records its tag and commits. All of those steps share one pending transaction, which
 * ensureTransaction opens on first use and commitTransactions commits and clears. getFragment
 * finds a child by tag, or builds one by reflection from the class name held in the tag. onStart
 * sends an analytics page view under the runtime class name.
 */
package com.renvolia.framework.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AimFragment extends Fragment implements AIMFragmentTransaction.TransactionProtocol {

	protected View rootView;

	/**
	 * Fallback animations: ensureTransaction uses these whenever the supplied array has three or
	 * fewer entries.
	 */
	protected static int[] defaultAnim = { R.anim.fade_in_short, R.anim.fade_out_short };

	/**
	 * True only between the start and end of an enter animation built in onCreateAnimation.
	 */
	protected boolean animating;

	private MainApplication app;

	private final Handler mDrawerHandler = new Handler();

	/**
	 * The current child and its tag; changeFragment compares the tag to skip a change to the same
	 * child.
	 */
	protected Fragment mCurrentFragment;
	protected String mCurrentFragmentTag;

	private FragmentManager mFragmentManager;

	/**
	 * Pending transaction shared by attach, detach and remove calls until commitTransactions
	 * commits it.
	 */
	private FragmentTransaction mFragmentTransaction;

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		// A nextAnim of 0 means no animation resource was given, so null is returned and no
		// listener is set.
		if (nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (enter) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animating = false;
						// Drops any messages still queued on mDrawerHandler before the
						// enterAnimationEnded hook runs.
						mDrawerHandler.removeCallbacksAndMessages(null);
						enterAnimationEnded();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}
		return anim;
	}

	/**
	 * Called when the entrance (enter) animation has completed
	 */
	protected void enterAnimationEnded() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		tv.setText(R.string.hello_blank_fragment);
		return tv;
	}

	@Override
	public void onStart() {
		super.onStart();
		analyticsPageViewStart();
	}

	/**
	 * Call the framework sendAnalyticsPageView function with this class name
	 */
	protected void analyticsPageViewStart() {
		// Initialise
		app = MainApplication.getInstance();
		// Send page view
		if (app.analytics != null && app.analytics.getStandardEventsEnabled()) app.analytics.sendAnalyticsPageView(getActivity(), getClass().getName(), null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mFragmentManager = getChildFragmentManager();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Animations are applied only when a new transaction is opened; later calls reuse the pending
	 * one and ignore their argument. Four entries set enter, exit, pop enter and pop exit; an
	 * array of two or three is replaced by defaultAnim; null sets none.
	 */
	protected FragmentTransaction ensureTransaction(int[] animation) {
		if (mFragmentTransaction == null) {
			if (animation != null) {
				animation = animation.length > 3 ? animation : defaultAnim;
				if (animation.length > 3) {
					mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(animation[0], animation[1], animation[2], animation[3]);
				} else {
					mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(animation[0], animation[1]);
				}
			} else {
				mFragmentTransaction = mFragmentManager.beginTransaction();
			}
		}
		return mFragmentTransaction;
	}

	@Override
	public boolean changeFragment(int lytContainer, String fragTag, Fragment nextFrag, boolean addToBackStack, int[] animation, Bundle args, boolean detach) {

		// On the first call the tag is null, so nothing is taken out. Requesting the current tag
		// returns false and changes nothing.
		if (mCurrentFragmentTag != null) {
			if (fragTag.equals(mCurrentFragmentTag)) {
				return false;
			}
			
			// Detach keeps the child in the manager so getFragment can find it again by tag;
			// remove drops it.
			if (detach) {
				detachFragment(getFragment(mCurrentFragmentTag, args), animation);
			} else {
				removeFragment(getFragment(mCurrentFragmentTag, args), animation);
			}
		}

		// A container id of 0 or below falls back to lytContentFrame.
		mCurrentFragment = attachFragment(lytContainer > 0 ? lytContainer : R.id.lytContentFrame, nextFrag, fragTag, addToBackStack, animation);
		mCurrentFragmentTag = fragTag;
		commitTransactions();

		return true;
	}

	@Override
	public Fragment getFragment(String fragTag, Bundle args) {

		// A child already in the manager is returned as is, so args only reach a newly built
		// instance.
		Fragment frag = mFragmentManager.findFragmentByTag(fragTag);

		if (frag == null) {
			Class<?> clazz = null;

			try {
				// Any "class " text is removed, so a tag such as "class com.example.Foo" becomes
				// "com.example.Foo".
				clazz = Class.forName(fragTag.replace("class ", ""));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			if (clazz != null && Fragment.class.isAssignableFrom(clazz)) {
				try {

					// Needs a public no-argument constructor; each failure below only prints a
					// stack trace and null is returned.
					Constructor<?> ctor = clazz.getConstructor();

					frag = (Fragment) ctor.newInstance();

					frag.setArguments(args);

				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else {
				// The exception is thrown and caught at once, so it is only logged and null is
				// returned.
				try {
					throw new FragmentNotFoundException("The requested fragment could not found within this application, Or does not extend fragment");
				} catch (FragmentNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return frag;
	}

	protected Fragment attachFragment(int layout, Fragment fragment, String fragTag, boolean addToBackStack, int[] animation) {
		if (fragment != null) {
			ensureTransaction(animation);
			// The back-stack entry is named with mCurrentFragmentTag, which at this point still
			// holds the previous child's tag when called from changeFragment.
			if (addToBackStack) mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
			// A child that is added and attached gets no operation and is returned unchanged.
			if (fragment.isDetached()) {
				mFragmentTransaction.attach(fragment);
				mCurrentFragmentTag = fragTag;
			} else if (!fragment.isAdded()) {
				mFragmentTransaction.add(layout, fragment, fragTag);
				mCurrentFragmentTag = fragTag;
			}
		}
		return fragment;
	}

	protected void detachFragment(Fragment frag, int[] animation) {
		if (frag != null && !frag.isDetached()) {
			ensureTransaction(animation);
			mFragmentTransaction.detach(frag);
		}
	}

	protected void removeFragment(Fragment frag, int[] animation) {
		if (frag != null && !frag.isDetached()) {
			ensureTransaction(animation);
			mFragmentTransaction.remove(frag);
		}
	}

	/**
	 * Empty transactions are never committed; clearing the field makes the next ensureTransaction
	 * open a fresh one.
	 */
	protected void commitTransactions() {
		if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
			mFragmentTransaction.commit();
			mFragmentTransaction = null;
		}
	}

	// class to define exception for requested fragment not being found
	class FragmentNotFoundException extends Exception {

		public FragmentNotFoundException() {
			super();
		}

		public FragmentNotFoundException(String msg) {
			super(msg);
		}
	}
}
