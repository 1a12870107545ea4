package com.zensario.predictor;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Google Play services as a device with them installed answers: available. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		// Every context gets SUCCESS, so availability checks always take their services-present
		// path.
		return ConnectionResult.SUCCESS;
	}
}
