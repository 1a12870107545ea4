// Stand-in for the Cast companion library's CastConfiguration, which no registry here serves: the
// receiver application id and options the VideoCastManager stand-in is set up with.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

	private final String applicationId;
	private final boolean debugEnabled;
	private final boolean lockScreenEnabled;
	private final boolean notificationEnabled;

	/**
	 * Debug, lock screen and notification flags are kept but never read here.
	 */
	private CastConfiguration(Builder builder) {
		applicationId = builder.applicationId;
		debugEnabled = builder.debugEnabled;
		lockScreenEnabled = builder.lockScreenEnabled;
		notificationEnabled = builder.notificationEnabled;
	}

	String getApplicationId() {
		return applicationId;
	}

	public static class Builder {
		private final String applicationId;
		private boolean debugEnabled;
		private boolean lockScreenEnabled;
		private boolean notificationEnabled;

		public Builder(String applicationId) {
			this.applicationId = applicationId;
		}

		public Builder enableDebug() {
			debugEnabled = true;
			return this;
		}

		public Builder enableLockScreen() {
			lockScreenEnabled = true;
			return this;
		}

		public Builder enableNotification() {
			notificationEnabled = true;
			return this;
		}

		public CastConfiguration build() {
			return new CastConfiguration(this);
		}
	}
}
