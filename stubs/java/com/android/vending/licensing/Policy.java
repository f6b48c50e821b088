package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's policy: decides, from the server's answers, whether the
 * application may run.
 */
public interface Policy {

    /** Takes one answer of the license server (LicenseServer.LICENSED, NOT_LICENSED, ...). */
    public void processServerResponse(int responseCode);

    public boolean allowAccess();
}
