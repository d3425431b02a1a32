/*
 * Converts text to and from a list of comma-separated decimal numbers. Each character's low 8 bits
 * are written in reverse order. For the first 32 characters, encode also places a bit-reversed
 * character of the derived key after each one. Decode undoes the reversal and drops those
 * interleaved key characters again.
 */
package com.fc.tjlib.http.request;

import com.fc.tjlib.crypto.KeyUtils;

public class ParamCodec {

    public static String decode(String str) {
        String result = "";
        String keystr = "YOUR_PARAM_KEY";
        String key = KeyUtils.derive(keystr);
        // The trailing comma written by encode yields no empty last item, because String.split
        // drops trailing empty strings.
        String[] arr = str.split(",");
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            int sub = Integer.valueOf(arr[i]);
            // Reverses bits 0 to 7, so 1 becomes 128, and 97 (bits 6, 5, 0) becomes 134 (bits 1,
            // 2, 7). The operation is its own inverse, and bits above 7 are discarded.
            int newSub =
                    ((sub & 1) << 7) | ((sub & 2) << 5) | ((sub & 4) << 3) | ((sub & 8) << 1) |
                            ((sub & 16) >> 1) | ((sub & 32) >> 3) | ((sub & 64) >> 5) | ((sub & 128)
                            >> 7);
            // Odd indexes below 64 are where encode put key characters: index 1 holds
            // key.charAt(0), and index 63 holds key.charAt(31). Such an entry is skipped only if
            // it equals the expected key character.
            if (i >= 64 || (i + 1) % 2 != 0 || (newSub != key.charAt(i / 2))) {
                result = result + (char) (newSub);
            }
        }
        return result;
    }


    public static String encode(String params) {
        String keystr = "YOUR_PARAM_KEY";
        String key = KeyUtils.derive(keystr);
        String result = "";
        for (int i = 0; i < params.length(); i++) {
            char c = params.charAt(i);
            int newChar = ((c & 1) << 7) | ((c & 2) << 5) | ((c & 4) << 3) | ((c & 8) << 1) |
                    ((c & 16) >> 1) | ((c & 32) >> 3) | ((c & 64) >> 5) | ((c & 128) >> 7);
            // Only the low 8 bits of c survive, so a character above 255 does not come back
            // unchanged from decode.
            result = result + newChar + ",";
            // Key characters follow only the first 32 input characters. This matches decode's i <
            // 64 window, because every pair takes two slots.
            if (i < 32) {
                c = key.charAt(i);
                newChar = ((c & 1) << 7) | ((c & 2) << 5) | ((c & 4) << 3) | ((c & 8) << 1) |
                        ((c & 16) >> 1) | ((c & 32) >> 3) | ((c & 64) >> 5) | ((c & 128) >> 7);
                result = result + newChar + ",";
            }
        }
        return result;
    }
}
