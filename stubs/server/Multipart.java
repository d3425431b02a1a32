/*
 * Part of the backend stand-in (see StubServer): reads a multipart/form-data body.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class Multipart {

    /**
     * Puts each file part into files by its field name and returns the "param" field's text.
     */
    static String parse(byte[] body, String contentType, Map<String, byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String param = null;
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int headStart = at + boundary.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf(boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = text.substring(headStart, headEnd);
            String name = between(head, "name=\"", "\"");
            String value = text.substring(headEnd + 4, next - 2);
            if (head.contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else if ("param".equals(name)) {
                param = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            at = next;
        }
        return param;
    }

    private static String between(String s, String from, String to) {
        int i = s.indexOf(from);
        if (i < 0) {
            return null;
        }
        i += from.length();
        return s.substring(i, s.indexOf(to, i));
    }
}
