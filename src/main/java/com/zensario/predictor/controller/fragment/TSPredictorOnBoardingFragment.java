/*
 * A fragment whose view is only the layout resource given to newInstance; the id travels in the
 * arguments bundle, so it is still there when the system recreates the fragment.
 */
package com.zensario.predictor.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One on-boarding page: inflates the layout it is made with.
 */
public class TSPredictorOnBoardingFragment extends Fragment {

	private static final String LAYOUT_RES_ID = "layoutResId";

	public static TSPredictorOnBoardingFragment newInstance(int layoutResId) {
		TSPredictorOnBoardingFragment fragment = new TSPredictorOnBoardingFragment();
		Bundle args = new Bundle();
		args.putInt(LAYOUT_RES_ID, layoutResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Works only for a fragment made by newInstance; the view is not attached to the container
		// here, since the fragment manager adds it.
		return inflater.inflate(getArguments().getInt(LAYOUT_RES_ID), container, false);
	}
}
