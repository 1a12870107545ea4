/*
 * Holds one process-wide settings feed and answers lookups against it. load fills the feed from a
 * URL, a cache or a bundled resource. The getters read named string values from it, and
 * getCertificatePinner picks a certificate pinner for a URL's host from the feed's pinning
 * entries.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.CertificatePinner;

/**
 * <p>
 * <b>SharedSettingsManager</b> for Android.<br>
 * </p>
 */

public class SharedSettingsManager {

    private static final String TAG = "SharedSettingsManager";

    // PROPERTIES
    private static SharedSettingsManager instance = null;
    private SharedSettingsFeed sharedSettingsFeed = new SharedSettingsFeed();
    /**
     * Result of the most recent load call, as reported by the feed.
     */
    private boolean latestSharedSettingsLoaded = false;

    // CONSTRUCTOR
    protected SharedSettingsManager() {
        // hidden constructor to enforce Singleton pattern
    }

    // GETTERS & SETTERS
    public static SharedSettingsManager getInstance() {
        // Lazily creates the single instance on the first call; later calls return the same
        // object.
        if (instance == null)
            instance = new SharedSettingsManager();
        return instance;
    }

    // PUBLIC METHODS
    public void setHTTPAuthorization(String httpBasicAuthUsername, String httpBasicAuthPassword) {
        sharedSettingsFeed.setHTTPAuthorization(httpBasicAuthUsername, httpBasicAuthPassword);
    }

    public void load(Context context, String sharedSettingsURL, int sharedSettingsCacheResourceId, boolean networkConnected) {
        latestSharedSettingsLoaded = sharedSettingsFeed.load(context, sharedSettingsURL, sharedSettingsCacheResourceId, networkConnected);
    }

    public String getValue(String name) {
        return sharedSettingsFeed.getValue(name);
    }

    public String getConfigUsername() {
        return sharedSettingsFeed.getValue("configUserName");
    }

    public String getConfigPassword() {
        return sharedSettingsFeed.getValue("configPassword");
    }

    public String getAimAnalyticsAccessKey() {
        return sharedSettingsFeed.getValue("aimAnalyticsAccessKey");
    }

    public String getAimAnalyticsSecretKey() {
        return sharedSettingsFeed.getValue("aimAnalyticsSecretKey");
    }

    public CertificatePinner getCertificatePinner(String urlText) {

        try {

            // Only the host part is compared, so the scheme, port and path of the URL do not
            // affect the match; a malformed URL lands in the first catch and yields null.
            String domain = new URL(urlText).getHost();

            ArrayList<PinningConfigItem> pinningConfigs = sharedSettingsFeed.getPinningConfigs();

            if (pinningConfigs.size() > 0) {
                for (PinningConfigItem pinningConfig : pinningConfigs) {

                    // Entries with pinning mode "disabled" are skipped; the first remaining entry
                    // whose domain matches wins, in list order.
                    if (!pinningConfig.getPinningMode().equals("disabled")) {

                        // A leading '*' turns the rest into a suffix: "*.example.com" becomes
                        // ".example.com", which matches host "api.example.com" but not
                        // "example.com" itself.
                        String pinningConfigDomain = pinningConfig.getDomain();

                        // exact match, or wildcard match on the domain suffix
                        if (domain.equals(pinningConfigDomain) ||
                                (pinningConfigDomain.charAt(0) == '*' &&
                                        domain.endsWith(pinningConfigDomain.substring(1, pinningConfigDomain.length())))) {
                            return pinningConfig.getCertificatePinner();
                        }

                    }

                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure while matching, such as an entry with an empty domain string
            // failing at charAt(0), is logged here and also ends in null.
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Null means no enabled entry matched or the lookup failed.
        return null;
    }

}
