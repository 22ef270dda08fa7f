/*
 * Encrypts UTF-8 text with AES in ECB mode and PKCS5 padding, and turns every checked crypto
 * exception into an unchecked IllegalStateException so callers need no try block.
 */
package com.tortatix.sdk.core.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoUtil() {
    }

    /**
     * AES (ECB, PKCS5 padding) of the UTF-8 text with the 16-character key.
     */
    public static byte[] encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes are used directly as the AES key, so the key must encode to
            // 16, 24 or 32 bytes or init throws.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"));
            return cipher.doFinal(content.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
