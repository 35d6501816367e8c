/*
 * Holds the API address, read once from a system property when the class loads, and derives a
 * request token by hashing a time string together with a fixed salt.
 */
package com.lorrovia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Constant {

    /**
     * The API server. The system property "lorrovia.api_url" points it elsewhere; by default it is
     * the API stand-in on this machine.
     */
    public static final String API_URL = System.getProperty("lorrovia.api_url", "http://localhost:8765/api.php");

    private static final String TOKEN_SALT = "lorrovia-live-tv";

    /**
     * The request token for a time string: the hex SHA-256 of the time and the salt that the API
     * server shares. The server recomputes it to check a payload.
     */
    public static String generator(String time) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The time comes before the salt, and the server must join them in the same order.
            // SHA-256 always gives 32 bytes, so the token is always 64 hex characters long.
            return ColumnQty.bytesToHex(digest.digest((time + TOKEN_SALT).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked rather than declared by callers.
            throw new IllegalStateException(e);
        }
    }
}
