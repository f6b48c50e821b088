package com.android.vending.licensing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licensing library's obfuscator. AES-GCM with a key derived (PBKDF2) from salt,
 * package name and device id; the plaintext carries a marker and the package name, and the
 * authentication tag rejects any altered text. Output is Base64 of iv + ciphertext.
 */
public class AESObfuscator implements Obfuscator {

    private static final String MARKER = "com.android.vending.licensing.AESObfuscator-1|";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final int ITERATIONS = 1024;

    private final SecretKey key;

    private final String header;

    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        String pkg = packageName == null ? "" : packageName;
        String device = deviceId == null ? "" : deviceId;
        header = MARKER + pkg + "|";
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((pkg + "\u0000" + device).toCharArray(),
                    salt == null || salt.length == 0 ? new byte[1] : salt, ITERATIONS, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot derive obfuscation key", e);
        }
    }

    @Override
    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal((header + original).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot obfuscate", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            throw new ValidationException("nothing to unobfuscate");
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(obfuscated);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("not Base64", e);
        }
        if (raw.length <= IV_LENGTH + TAG_BITS / 8) {
            throw new ValidationException("too short");
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, raw, 0, IV_LENGTH));
            plain = new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new ValidationException("altered or foreign value", e);
        }
        if (!plain.startsWith(header)) {
            throw new ValidationException("header mismatch");
        }
        return plain.substring(header.length());
    }
}
