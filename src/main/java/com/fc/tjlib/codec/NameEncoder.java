package com.fc.tjlib.codec;

import java.security.MessageDigest;

/**
 * The MD5 of a text as 32 hex characters: a url's file name, or a checksum of a text.
 */
public class NameEncoder {

    public static String encode(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }
}
