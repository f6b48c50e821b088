package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the licensing library's policy. Keeps the last server answer, obfuscated, in
 * preferences; access is allowed only while a stored LICENSED answer is still valid. A value
 * that does not verify counts as NOT_LICENSED.
 */
public class ServerManagedPolicy implements Policy {

    public static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";

    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private static final String KEY_VALIDITY_TIMESTAMP = "validityTimestamp";

    /** How long a LICENSED answer counts without a new check. */
    public static final long VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    private final SharedPreferences preferences;

    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences(PREFS_FILE, 0);
        this.obfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int responseCode) {
        long validUntil = responseCode == LicenseServer.LICENSED
                ? System.currentTimeMillis() + VALIDITY_MILLIS : 0L;
        preferences.edit()
                .putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(responseCode)))
                .putString(KEY_VALIDITY_TIMESTAMP, obfuscator.obfuscate(Long.toString(validUntil)))
                .commit();
    }

    @Override
    public boolean allowAccess() {
        try {
            int response = Integer.parseInt(read(KEY_LAST_RESPONSE));
            long validUntil = Long.parseLong(read(KEY_VALIDITY_TIMESTAMP));
            return response == LicenseServer.LICENSED && System.currentTimeMillis() <= validUntil;
        } catch (ValidationException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String read(String key) throws ValidationException {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            throw new ValidationException("no stored " + key);
        }
        return obfuscator.unobfuscate(stored);
    }
}
