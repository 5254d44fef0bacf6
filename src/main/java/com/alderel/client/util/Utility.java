/*
 * Gives a static MD5 helper that hashes a byte array and renders the 16-byte digest as 32
 * lowercase hex characters.
 */
package com.alderel.client.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {

    /**
     * The MD5 digest of data as 32 lowercase hex digits.
     */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so the byte -1 prints as "ff" instead
                // of a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
