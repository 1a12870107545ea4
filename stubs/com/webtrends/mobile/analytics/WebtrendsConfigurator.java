// Stand-in for the Webtrends mobile analytics library's WebtrendsConfigurator, which no registry
// here serves: logs that the data collector was configured.
package com.webtrends.mobile.analytics;

import android.content.Context;
import android.util.Log;

public final class WebtrendsConfigurator {

	private WebtrendsConfigurator() {
	}

	public static void ConfigureDC(Context context) {
		Log.d("Webtrends", "ConfigureDC(" + context.getPackageName() + ")");
	}
}
