package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback: the answer of one license check.
 */
public interface LicenseCheckerCallback {

    /** Why a check could not be made at all. */
    public enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }

    /** The application may run. */
    public void allow();

    /** The application is not licensed for this user. */
    public void dontAllow();

    /** The check itself failed; says nothing about the license. */
    public void applicationError(ApplicationErrorCode errorCode);
}
