/*
 * Guards a single in-flight license request with the checking flag, under the object's lock.
 * checkAccess sets the flag before starting a worker thread, and the main-thread result runnable
 * clears it before calling back. The early answers (bad key, a policy that already allows, a check
 * in progress) call the callback synchronously on the caller's thread.
 */
package com.lorsavia.android.EasyEats.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseServer;
import com.android.vending.licensing.Policy;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Asks the license server whether this package is licensed and reports through a
 * LicenseCheckerCallback. A policy that already allows access answers without asking the server;
 * otherwise the server is asked on a background thread, its answer goes to the policy, and the
 * callback runs on the main thread.
 */
public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    /**
     * One shared SecureRandom supplies a fresh nonce for every request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private final Policy policy;

    /** Null when the key given was not a Base64 X.509 RSA public key. */
    private final PublicKey publicKey;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean checking;

    public LicenseChecker(Context context, Policy policy, String base64PublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = parseKey(base64PublicKey);
    }

    private static PublicKey parseKey(String base64PublicKey) {
        if (base64PublicKey == null || base64PublicKey.length() == 0) {
            return null;
        }
        try {
            // Any decode or key-spec failure is caught below and yields null, which checkAccess
            // then reports as INVALID_PUBLIC_KEY on every call.
            byte[] encoded = Base64.getDecoder().decode(base64PublicKey);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Log.w(TAG, "invalid public key", e);
            return null;
        }
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (publicKey == null) {
            callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.INVALID_PUBLIC_KEY);
            return;
        }
        // A policy that already grants access answers at once, with no network request and no
        // thread.
        if (policy.allowAccess()) {
            callback.allow();
            return;
        }
        if (checking) {
            callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.CHECK_IN_PROGRESS);
            return;
        }
        // The flag is set while the lock is still held, so a concurrent second call sees it and
        // gets CHECK_IN_PROGRESS instead of starting a second request.
        checking = true;

        final String packageName = context.getPackageName();
        final long nonce = RANDOM.nextLong();

        new Thread("LicenseChecker") {
            @Override
            public void run() {
                boolean result;
                try {
                    int response = LicenseServer.checkLicense(packageName, nonce);
                    policy.processServerResponse(response);
                    // The answer comes from the policy after it has taken in the server's
                    // response, not from the raw response code.
                    result = policy.allowAccess();
                } catch (RuntimeException e) {
                    // A runtime failure while asking the server counts as not allowed, and the
                    // policy is not told about it.
                    Log.w(TAG, "license check failed", e);
                    result = false;
                }
                final boolean allowed = result;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // checking is cleared before the callback runs, so a callback that calls
                        // checkAccess again can start a new request.
                        synchronized (LicenseChecker.this) {
                            checking = false;
                        }
                        if (allowed) {
                            callback.allow();
                        } else {
                            callback.dontAllow();
                        }
                    }
                });
            }
        }.start();
    }
}
