/*
 * Pumps bytes from an input stream to an output stream, optionally through a javax.crypto Cipher
 * wrapped around one side. encrypt wraps the output in a CipherOutputStream, decrypt wraps the
 * input in a CipherInputStream, and both hand the byte loop to copy. The cipher must already be
 * initialised in the matching mode before either call.
 */
package com.lorsavia.android.EasyEats.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Streams data through an initialised Cipher. Both methods close the output stream; the caller
 * still owns the input stream.
 */
public class CipherUtils {

    private static final int BUFFER_SIZE = 8192;

    /** Writes in, encrypted with cipher (in ENCRYPT_MODE), to out. */
    public static void encrypt(InputStream in, OutputStream out, Cipher cipher) throws IOException {
        OutputStream cipherOut = new CipherOutputStream(out, cipher);
        try {
            copy(in, cipherOut);
        } finally {
            // Closing the cipher stream writes the final block and closes out.
            cipherOut.close();
        }
    }

    /** Writes in, decrypted with cipher (in DECRYPT_MODE), to out. */
    public static void decrypt(InputStream in, OutputStream out, Cipher cipher) throws IOException {
        InputStream cipherIn = new CipherInputStream(in, cipher);
        try {
            copy(cipherIn, out);
        } finally {
            // Only out is closed here. cipherIn stays open, because closing it would also close
            // in, which the caller owns.
            out.close();
        }
    }

    /** Writes all of in to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream, and a read of 0 bytes just writes nothing and
        // loops again. Each chunk is at most 8192 bytes, so memory use does not grow with the
        // stream's length.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
