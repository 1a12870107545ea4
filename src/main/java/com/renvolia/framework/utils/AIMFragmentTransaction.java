package com.renvolia.framework.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment navigation shared by AimFragmentActivity and AimFragment.
 */
public class AIMFragmentTransaction {

	public interface TransactionProtocol {

		/**
		 * Shows the fragment in the container (0 or less: the content frame), removing or detaching
		 * the one shown; false when it is already shown.
		 */
		public boolean changeFragment(int lytContainer, String tag, Fragment fragment, boolean addToBackStack, int[] animation, Bundle args,
				boolean detachExisting);

		/** The fragment with the tag, from the manager or made from the tag as a class name. */
		public Fragment getFragment(String tag, Bundle args);
	}
}
