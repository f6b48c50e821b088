/*
 * Produces the phoneId string for this install. It prefers the platform's ANDROID_ID setting; when
 * that is missing or empty, it falls back to a random UUID that is generated once and kept in a
 * private preferences file, so later calls return the same value.
 */
package com.lorsavia.android.EasyEats.auth;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.lorsavia.android.EasyEats.LorsaviaApplication;

import java.util.UUID;

/**
 * A stable id for this install, sent to the service as phoneId.
 */
public class DeviceIdentity {

    private static final String PREFS_NAME = "deviceIdentity";

    private static final String KEY_PHONE_ID = "phoneId";

    /**
     * The device's ANDROID_ID when there is one, else a random UUID made once and kept in
     * preferences.
     */
    public static synchronized String getPhoneId() {
        // The method is synchronized so that two threads which both find no stored id cannot each
        // generate and save a different UUID.
        LorsaviaApplication app = LorsaviaApplication.getInstance();
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences preferences = app.getSharedPreferences(PREFS_NAME, 0);
            id = preferences.getString(KEY_PHONE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the new id is on disk before it is returned.
                preferences.edit().putString(KEY_PHONE_ID, id).commit();
            }
        }
        return id;
    }
}
