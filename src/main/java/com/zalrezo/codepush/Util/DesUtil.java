/*
 * Turns the update server's encrypted data field back into text; the key must match the server's,
 * since ECB decrypts every 8-byte block with it.
 */
package com.zalrezo.codepush.Util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {
    // The update server encrypts its "data" field with this key.
    private static final byte[] KEY = "kpRnUp16".getBytes(StandardCharsets.UTF_8);

    /**
     * Decrypts Base64 DES (ECB, PKCS5 padding) text from the update server into UTF-8 text.
     */
    public static String decode(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        // doFinal also removes the PKCS5 padding, so a wrong key or damaged text most often fails
        // there with an exception instead of returning text.
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
