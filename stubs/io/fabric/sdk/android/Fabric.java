// Stand-in for Fabric (io.fabric.sdk.android), the crash reporting service's start-up, which no
// registry here serves: Fabric.with just keeps the kits it is given (no API key or build id, no
// network).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

	private static final String TAG = "Fabric";

	private static volatile Fabric singleton;

	private final List<Kit> kits;
	private final boolean debuggable;

	private Fabric(List<Kit> kits, boolean debuggable) {
		this.kits = kits;
		this.debuggable = debuggable;
	}

	public static Fabric with(Fabric fabric) {
		// Each call replaces the instance; Fabric keeps the first and returns it.
		singleton = fabric;
		Log.d(TAG, "with(" + fabric.kits + ", debuggable " + fabric.debuggable + ")");
		return fabric;
	}

	public static class Builder {
		private List<Kit> kits = Collections.emptyList();
		private boolean debuggable;

		public Builder(Context context) {
		}

		public Builder kits(Kit... kits) {
			this.kits = Collections.unmodifiableList(Arrays.asList(kits));
			return this;
		}

		public Builder debuggable(boolean debuggable) {
			this.debuggable = debuggable;
			return this;
		}

		public Fabric build() {
			return new Fabric(kits, debuggable);
		}
	}
}
