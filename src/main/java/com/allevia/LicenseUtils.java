package com.allevia;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;

/** The application licence and the app's own trial, kept in the app's preferences. */
public class LicenseUtils {
    private static final String LICENSE = "license";
    private static final String TEMP_LICENSE = "tempLicense";
    /** The trial window License checks against: 29 days. */
    private static final long TRIAL_MS = 2505600000L;

    private final SharedPreferences preferences;

    public LicenseUtils(ReactApplicationContext reactContext) {
        preferences = reactContext.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** The stored application licence, "" when none. */
    public String getLicense() {
        return preferences.getString(LICENSE, "");
    }

    public void setLicense(String license) {
        preferences.edit().putString(LICENSE, license).commit();
    }

    /** The trial's end: set to now + 29 days on the first call, the stored value afterwards. */
    public synchronized long getTempLicense() {
        long end = preferences.getLong(TEMP_LICENSE, 0L);
        if (end == 0L) {
            end = System.currentTimeMillis() + TRIAL_MS;
            preferences.edit().putLong(TEMP_LICENSE, end).commit();
        }
        return end;
    }
}
