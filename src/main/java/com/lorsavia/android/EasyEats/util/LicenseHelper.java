/*
 * Decides whether the app is licensed, first from a pair of values stored in shared preferences
 * and otherwise by asking the Android licensing server. startLicenseCheck builds the validator
 * from the package name and the device's ANDROID_ID. It then either reports success at once or
 * starts a server check whose answer arrives in LicenseResultHandler. A server allow stores a
 * random name and its encoded form. Later checks decode the stored form and compare it with the
 * name, so the pair only passes with a validator built from the same package and device id.
 */
package com.lorsavia.android.EasyEats.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.lorsavia.android.EasyEats.util.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

public class LicenseHelper {

    /**
     * Preference file and keys holding the stored name and its encoded form.
     */
    public static final String PREFS_NAME = "articleName";

    public static final String KEY_COLLECTION_NAME = "collectionName";

    public static final String KEY_ISSUE_IDENTIFIER = "issueIdentifier";

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgcp/VYGbGH8rX8XGFM/vd0XNv3/feg96cDFvg8OMRK9pkRnMQN/yfBmGTktH/vXzaD2YQhMV+sq2jqLiNwe79qSF1YumTS0FTsu8nw7j6aP9lNmAQHVuCrcz3G02lKLQB1RuCo68/YG/2CK+Xif4ZYZe18mUbDKwrJ5vLDv5ny+HXt3bPeI5W0aFut0Utpdn2lkKuMcBporJTUZaEzogikhj+C2OHcFtageclnxMXGr9tnJjOuUOpTwO7n6z4YB1JgZch+noqCJ2vQFvFLHDSq/RSlj4SOEKc6eP7bJJFeO8qXTl1Zw+gbUa7D0J5sXUETG17rv6TNcH6H4twMiieQIDAQAB";

    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final String TAG = "GLH";

    public interface LicenseCallback {
        public void onLicensed();

        public void onNotLicensed();
    }

    private LicenseCheckerCallback policy;

    private Activity activity;

    private LicenseCallback callback;

    /**
     * Built in startLicenseCheck and used by isLicensed and the handler, so that call has to have
     * run first.
     */
    private Obfuscator validator;

    public LicenseHelper(Activity activity, LicenseCallback callback) {

        this.activity = activity;
        this.callback = callback;
    }

    public void startLicenseCheck() {

        String deviceId = Settings.Secure
                .getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        validator = new AESObfuscator(SALT, activity.getPackageName(), deviceId);

        // A stored pair that still decodes lets the app skip the server check entirely.
        if (isLicensed()) {
            callback.onLicensed();
        } else {
            policy = new LicenseResultHandler();

            new LicenseChecker(activity,
                    new ServerManagedPolicy(activity, validator),
                    PUBLIC_KEY).checkAccess(policy);
        }
    }

    public boolean isLicensed() {

        boolean result = false;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, 0);

        if (preferences.contains(KEY_COLLECTION_NAME)
                && preferences.contains(KEY_ISSUE_IDENTIFIER)) {

            String storedName = preferences.getString(KEY_COLLECTION_NAME, "");
            String storedIdentifier = preferences.getString(KEY_ISSUE_IDENTIFIER, "");

            try {
                // A stored value the validator cannot decode raises ValidationException and leaves
                // the result false.
                String computedNameHash = validator.unobfuscate(storedIdentifier);
                result = storedName.equals(computedNameHash);
            } catch (ValidationException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    private class LicenseResultHandler implements LicenseCheckerCallback {

        @Override
        public void allow() {

            SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = preferences.edit();

            // A fresh random name is made on each call, but it is written only if no name is
            // stored yet.
            String collectionName = UUID.randomUUID().toString();

            if (!preferences.contains(LicenseHelper.KEY_COLLECTION_NAME)) {

                // Create the collection name
                editor.putString(LicenseHelper.KEY_COLLECTION_NAME, collectionName);
                editor.commit();
            }

            if (!preferences.contains(LicenseHelper.KEY_ISSUE_IDENTIFIER)) {
                // Get the issue identifier based on our collectionName
                String issueIdentifier = validator.obfuscate(collectionName);
                editor.putString(LicenseHelper.KEY_ISSUE_IDENTIFIER, issueIdentifier);
                editor.commit();
            }

            callback.onLicensed();
        }

        @Override
        public void dontAllow() {

            // A server refusal still lets through a device that already holds a valid stored pair.
            if (isLicensed()) {
                callback.onLicensed();
            } else {
                callback.onNotLicensed();
            }
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            // Server or setup errors also fall back to the stored pair.
            if (isLicensed()) {
                callback.onLicensed();
            } else {
                Log.d(TAG, "Error from server " + errorCode);
                callback.onNotLicensed();
            }
        }

    }
}
