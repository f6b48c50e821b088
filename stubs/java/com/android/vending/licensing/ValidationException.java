package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's exception: an obfuscated value did not verify (tampered,
 * made for another package or device, or not an obfuscated value at all).
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
