/*
 * Builds an OkHttp CertificatePinner for one domain from a JSON pinning entry. The constructor
 * reads the domain and mode and turns each listed key into a base64 SHA-256 pin with its expiry;
 * public keys are hashed first. getCertificatePinner then pins only entries not yet expired by the
 * server-adjusted clock. It returns null when no entries were loaded.
 */
package com.renvolia.framework.model.okhttp3;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.CertificatePinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinningConfigItem {
    protected class PinningInfo {

        private String data;
        private long expirationDate;

        public PinningInfo(JSONObject pinningDomain, boolean sha256Hash) {
            try {

                // Parsing in UTC keeps the device time zone from shifting the expiry, and a fixed
                // locale keeps digit parsing stable.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A missing or unparsable expiry jumps to the catch before data is set, so
                // expirationDate stays 0 and the entry never counts as valid.
                expirationDate = sdf.parse(pinningDomain.getString("expirationDate")).getTime();

                // publicKey entries (the base64 DER of the key) are hashed before use, while
                // publicKeyHash entries are taken as given.
                if(sha256Hash) {
                    data = getSha256(pinningDomain.getString("data"));
                } else {
                    data = pinningDomain.getString("data");
                }

            } catch (Exception e) {
                // The error is only printed and the half-built entry is still added to the list by
                // the caller.
                e.printStackTrace();
            }
        }

        public boolean isValid(int httpServerOffset) {
            // The offset is device time less server time in milliseconds, as Feed measures it. A
            // pin still counts on the exact expiry millisecond.
            long now = System.currentTimeMillis() - httpServerOffset;
            return now <= expirationDate;
        }

        public String getData() {
            return data;
        }

        /**
         * Hashes the decoded key bytes rather than the base64 text, then re-encodes without line
         * breaks to give the single-line value OkHttp expects after "sha256/".
         */
        private String getSha256(String value) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(Base64.decode(value, Base64.DEFAULT));
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch(Exception ex) {
                // Bad base64 or a missing digest surfaces here and is caught by the constructor's
                // catch.
                throw new RuntimeException(ex);
            }
        }

        private String bytesToHex(byte[] bytes) {
            StringBuffer result = new StringBuffer();
            // Adding 256 and dropping the first digit keeps a leading zero, e.g. 0x0a gives 266,
            // "10a", then "0a".
            for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) +256, 16).substring(1));
            return result.toString();
        }
    }

    private final static String TAG = PinningConfigItem.class.getSimpleName();

    private String domain;
    private String pinningMode;
    private ArrayList<PinningInfo> pinningInfoList = new ArrayList<>();
    /**
     * Stays 0 when parsing fails before the assignment at the end of the constructor.
     */
    private int httpServerOffset = 0;

    public PinningConfigItem(JSONObject pinningConfig, int httpServerOffset) {
        try {
            domain = pinningConfig.getString("domain");
            pinningMode = pinningConfig.getString("pinningMode");

            // Certificate modes load no pins, so the pinner comes back null; an unknown mode also
            // loads none but keeps its name.
            if(pinningMode.equals("certificate") || pinningMode.equals("certificateHash")) {
                pinningMode = "disabled";

            } else if(pinningMode.equals("publicKey")) {
                // getJSONArray throws when the key is absent, which the outer catch absorbs,
                // leaving no pins.
                JSONArray pinningDomainArray = pinningConfig.getJSONArray("publicKeys");
                if(pinningDomainArray != null) {
                    for (int idx = 0; idx < pinningDomainArray.length(); idx++) {
                        pinningInfoList.add(new PinningInfo(pinningDomainArray.getJSONObject(idx), true));
                    }
                }
            } else if(pinningMode.equals("publicKeyHash")) {
                JSONArray pinningDomainArray = pinningConfig.getJSONArray("publicKeyHashes");
                if(pinningDomainArray != null) {
                    for (int idx = 0; idx < pinningDomainArray.length(); idx++) {
                        pinningInfoList.add(new PinningInfo(pinningDomainArray.getJSONObject(idx), false));
                    }
                }
            }

            this.httpServerOffset = httpServerOffset;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDomain() {
        return domain;
    }

    public String getPinningMode() {
        return pinningMode;
    }

    /**
     * A null result means no pinning for this domain, so callers must handle it.
     */
    public CertificatePinner getCertificatePinner() {
        if(pinningInfoList == null || pinningInfoList.size() <= 0) {
            Log.e(TAG, "Pinning Disabled");
            return null;
        }
        CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();

        boolean validCertificateFound = false;
        // Every unexpired entry is added, and OkHttp accepts the connection when any one of them
        // matches the chain.
        for(PinningInfo pinningInfo : pinningInfoList) {
            Log.d(TAG, domain + ", sha265/" + pinningInfo.getData());

            if(pinningInfo.isValid(httpServerOffset)) {
                Log.d(TAG, "Valid");

                validCertificateFound = true;
                certificatePinnerBuilder.add(domain,  "sha256/" + pinningInfo.getData());
            }
        }

        if(!validCertificateFound) {
            //no valid pin left: add a placeholder hash that matches no certificate
            Log.e(TAG, "Expired");
            // This makes connections to the domain fail rather than fall back to unpinned.
            certificatePinnerBuilder.add(domain,  "sha256/XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX=");
        }

        return certificatePinnerBuilder.build();
    }
}
