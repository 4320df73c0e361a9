/*
 * Gives a string's MD5 as 32 lower-case hex digits.
 */
package com.zalrezo.codepush.Util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * Returns the lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps a high first bit from making the number negative, and %032x keeps
            // leading zero digits, so the result always has 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch only satisfies the checked
            // signature.
            throw new IllegalStateException(e);
        }
    }
}
