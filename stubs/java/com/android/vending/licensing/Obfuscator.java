package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's interface: turns values into text that can be stored and
 * later read back only by the same obfuscator.
 */
public interface Obfuscator {

    public String obfuscate(String original);

    /** @throws ValidationException when the text was not made by an equal obfuscator or was altered. */
    public String unobfuscate(String obfuscated) throws ValidationException;
}
