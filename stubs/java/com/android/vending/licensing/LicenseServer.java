package com.android.vending.licensing;

import android.util.Log;

/**
 * Stand-in for the store's licensing service. There is no store here, so no purchase can be
 * confirmed: every check is refused. Nothing can change that answer.
 */
public final class LicenseServer {

    public static final int LICENSED = 0;

    public static final int NOT_LICENSED = 1;

    private static final String TAG = "LicenseServer";

    private LicenseServer() {
    }

    /** Always NOT_LICENSED. */
    public static int checkLicense(String packageName, long nonce) {
        Log.d(TAG, "license check for " + packageName + " (nonce " + nonce + "): not licensed");
        return NOT_LICENSED;
    }
}
