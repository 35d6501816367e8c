/*
 * Encrypts text with AES in CBC mode with PKCS5 padding under fixed key and IV bytes, and turns
 * byte arrays into lower-case hex. The hex helper is also used for the request token in Constant.
 */
package com.lorrovia.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the API's request payload: AES-128 in CBC mode with PKCS#5 padding, under the key
 * and IV that the API server shares, sent as lower-case hex.
 */
public class ColumnQty {

    private static final byte[] KEY = "lorroviaLiveKey1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "lorroviaLiveIv01".getBytes(StandardCharsets.UTF_8);

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // The text is encoded as UTF-8 and padded up to whole 16-byte blocks, so 16 bytes of input
        // give 32 bytes of output.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * %02x formats a negative byte as its unsigned value, so byte -1 becomes "ff". The result is
     * always twice as long as the input array.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
