package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AimFragmentActivity extends FrameworkActivity implements AIMFragmentTransaction.TransactionProtocol {
	/**
	 * Pending fragment changes are gathered in one transaction and committed together by
	 * commitTransactions.
	 */
	private static final String TRANSACTION_PENDING = "fragment_transaction_pending";
	protected String mCurrentFragmentTag;
	protected Fragment mCurrentFragment;
	private FragmentManager mFragmentManager = getSupportFragmentManager();
	private FragmentTransaction mFragmentTransaction;
	private boolean postponeFragmentTransactionUntilResume;
	/**
	 * True between onSaveInstanceState and onResume; commits are held back in that window and the
	 * pending transaction is kept.
	 */
	private boolean savedInstance;
	protected static int[] defaultAnim = { R.anim.fade_in_short, R.anim.fade_out_short };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	public void closeMenu() {};

	public void openMenu() {};

	/**
	 * Ensure that there is a transaction available.
	 * 
	 * @return FragmentTransaction
	 */
	protected FragmentTransaction ensureTransaction(int[] animation) {
		if (mFragmentTransaction == null) {
			if (animation != null) {
				// Add the default transitions if no others are provided
				if (animation.length < 4) animation = defaultAnim;
				if (animation.length > 3) mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(animation[0], animation[1], animation[2], animation[3]); // Animation has a push on entry and a pop on exit
				else mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(animation[0], animation[1]); // Animation is only needed on entry
			} else mFragmentTransaction = mFragmentManager.beginTransaction();
		}
		return mFragmentTransaction;
	}

	/**
	 * 
	 * Change the current fragment
	 * 
	 * @param tag
	 *           The new tag
	 * @param f
	 *           The new fragment
	 * @param addToBackStack
	 *           boolean should this be added to the overall back stack for the activity
	 * @param animation
	 *           int[] four animation resources (enter, exit, pop enter, pop exit); shorter arrays use the default animation, null uses none
	 * @param args
	 *           Arguments for a newly created instance of the current fragment
	 */
	@Override
	public boolean changeFragment(int lytContainer, final String tag, final Fragment f, boolean addToBackStack, int[] animation, final Bundle args, boolean detachExisting) {
		if (mCurrentFragmentTag != null) {
			// Selecting the fragment already shown does nothing apart from closing the menu.
			if (tag.equals(mCurrentFragmentTag)) {
				closeMenu();
				return false;
			} else if (detachExisting) detachFragment(getFragment(mCurrentFragmentTag, args), animation);
			else removeFragment(getFragment(mCurrentFragmentTag, args), animation);
		}

		// A container id of zero or less falls back to the main content frame.
		mCurrentFragment = attachFragment((lytContainer <= 0 ? R.id.lytContentFrame : lytContainer), f, tag, addToBackStack, animation);
		mCurrentFragmentTag = tag;
		commitTransactions();
		return true;
	}

	/**
	 * Retrieve a known fragment, be that from the manager or an instance of it.
	 * 
	 * @param tag
	 *           Load from the fragment manager, or the create a new instance based on name.
	 * @return Fragment
	 */
	@SuppressWarnings("unchecked")
	public Fragment getFragment(final String tag, final Bundle args) {
		Fragment f = mFragmentManager.findFragmentByTag(tag);
		if (f == null) {
			Class<?> clazz = null;
			try {
				// Tags may be a Class.toString() value, e.g. "class a.b.MyFragment", so the prefix
				// is stripped before lookup.
				clazz = Class.forName(tag.replace("class ", ""));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if (clazz != null && Fragment.class.isAssignableFrom(clazz)) {
				Constructor<?> ctor;
				try {
					ctor = clazz.getConstructor();
					// Needs a public no-argument constructor; otherwise the error is printed and
					// null is returned.
					f = (Fragment) ctor.newInstance(new Object[] {});
					f.setArguments(args);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else try {
				throw new FragmentNotFoundException("The requested fragment could not found within this application, Or does not extend fragment");
			} catch (FragmentNotFoundException e) {
				e.printStackTrace();
				f = null;
			}
		}
		return f;
	}

	/**
	 * Add an instance of a fragment
	 * 
	 * @param f
	 *           Instance of fragment
	 */
	protected Fragment attachFragment(int layout, Fragment f, final String tag, boolean addToBackStack, int[] animation) {
		if (f != null) {
			ensureTransaction(animation);
			if (addToBackStack) {
				// The back stack entry is named after the fragment being replaced, since the
				// current tag is not yet updated.
				mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
			}

			// A detached fragment is attached again rather than added a second time; a fragment
			// already added is left as it is.
			if (f.isDetached()) {
				mFragmentTransaction.attach(f);
				mCurrentFragmentTag = tag;
			} else if (!f.isAdded()) {
				mFragmentTransaction.add(layout, f, tag);
				mCurrentFragmentTag = tag;
			}
		}
		return f;
	}

	protected void detachFragment(Fragment f, int[] animation) {
		if (f != null && !f.isDetached()) {
			ensureTransaction(animation);
			mFragmentTransaction.detach(f);
		}
	}

	protected void removeFragment(Fragment f, int[] animation) {
		if (f != null && !f.isDetached()) {
			ensureTransaction(animation);
			mFragmentTransaction.remove(f);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		savedInstance = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		savedInstance = false;
		commitTransactions();
	}

	protected void commitTransactions() {
		if (mFragmentTransaction != null && mFragmentTransaction.isEmpty() == false && !savedInstance) {
			mFragmentTransaction.commit();
			// Cleared only after a commit, so a transaction held back while state is saved is kept
			// and reused by later calls.
			mFragmentTransaction = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the last back stack entry of the root task exits the whole app, not just this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mFragmentManager.getBackStackEntryCount() - 1 <= 0 && isTaskRoot()) {
			app.exit();
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCurrentFragment = null;
		getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
		backStackListener = null;
		mFragmentManager = null;
	}

	private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		public void onBackStackChanged() {
			final Fragment fr = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
			if (fr != null) {
				mCurrentFragment = fr;
				// The tag is taken from the class name, matching the form getFragment can turn
				// back into a class.
				mCurrentFragmentTag = mCurrentFragment.getClass().toString();
			}

		}
	};

	class FragmentNotFoundException extends Exception {

		public FragmentNotFoundException() {
			super();
		}

		public FragmentNotFoundException(String message) {
			super(message);
		}
	}

}
