package com.fc.tjlib.crypto;

import java.security.MessageDigest;

/**
 * The key that ParamCodec and the backend share: the SHA-256 of the seed, as 64 hex characters.
 */
public class KeyUtils {

    public static String derive(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
