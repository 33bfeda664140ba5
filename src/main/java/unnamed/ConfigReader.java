/*
 * Loads a text resource as UTF-8, keeps only the part between two marker strings, and answers
 * lookups of "key:value" lines in that part. The constructor reads the bytes through readText and
 * readBytes, cuts the text with extractBetween and stores it in a buffer. getValue and getValues
 * later rescan that buffer with findLineValue, and getValues also splits the value on commas. Read
 * errors are printed or swallowed rather than thrown to the caller.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ConfigReader {
    /**
     * Holds the extracted section; it is created and appended to only when the constructor gets a
     * non-null file name.
     */
    private StringBuffer buffer;

    public ConfigReader(String fileName, String startKey, String endKey) {
        if (fileName != null) {
            String content = null;

            this.buffer = new StringBuffer();
            try {
                content = readText(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With markers "[a]" and "[/a]", content "[a]x:1[/a]" leaves "x:1"; a null start
            // marker starts at index 0 and a null end marker takes the rest of the text.
            String result = extractBetween(content, startKey, endKey);
            this.buffer.append(result);
        }
    }

    public final String getValue(String key) {
        // The stored section is trimmed and rescanned on every call; no per-key result is cached.
        String line = findLineValue(this.buffer.toString().trim(), key);
        if (line == null) {
            return null;
        }
        return line;
    }

    public final String[] getValues(String key) {
        String line = findLineValue(this.buffer.toString().trim(), key);
        if (line == null) {
            return null;
        }
        // A value "a,b,,c" becomes {"a","b","c"} because split drops empty pieces.
        return splitList(line);
    }

    /**
     * Returns null for null or empty input, for a start marker that is not found, or for an end
     * marker not found at or after the start marker's position.
     */
    private static String extractBetween(String s, String startMarker, String endMarker) {
        if (s == null || s.equals("")) {
            return null;
        }
        int startIndex = 0;
        if (startMarker != null) {
            startIndex = s.indexOf(startMarker);
        }
        if (startIndex > -1) {
            if (endMarker == null) {
                if (startMarker != null) {
                    return s.substring(startIndex + startMarker.length());
                }
                return s;
            }
            int endIndex = s.indexOf(endMarker, startIndex);
            if (endIndex <= -1) {
                return null;
            }
            if (startMarker != null) {
                return s.substring(startIndex + startMarker.length(), endIndex);
            }
            return s.substring(0, endIndex);
        }
        return null;
    }

    private final String readText(String filePath) throws IOException {
        if (filePath == null || filePath.equals("")) {
            return null;
        }
        byte[] fileData = readBytes(filePath);
        if (fileData == null) {
            return null;
        }
        String text = null;
        // UTF-8 byte order mark
        if (fileData.length > 3 && fileData[0] == -17 && fileData[1] == -69 && fileData[2] == -65) {
            try {
                text = new String(fileData, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                text = new String(fileData, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    private final byte[] readBytes(String fileName) throws IOException {
        if (fileName == null || fileName.equals("")) {
            return null;
        }
        InputStream input = null;
        byte[] result = null;
        try {
            input = MainCanvas.openResource(getClass(), fileName);
            // available() can report 0 for a stream whose size is unknown; then the stream is read
            // to its end in 4096-byte chunks, otherwise exactly size bytes are read.
            int size = input.available();
            if (size <= 0) {
                // size unknown: read in chunks until end of stream
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = input.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                result = bos.toByteArray();
            } else {
                result = new byte[size];
                // An IOException from this read is swallowed by the catch below, and callers get
                // whatever result holds at that point.
                new DataInputStream(input).readFully(result);
            }
        } catch (IOException e) {
            // ignore
        } finally {
            // The stream is closed on every path, including after a read error.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String findLineValue(String text, String key) {
        if (text == null || key == null || text.equals("") || key.equals("")) {
            return null;
        }
        // Lines are split only on CRLF, so text with bare LF endings stays a single line and only
        // its start can match a key.
        String[] lines = split(text, "\r\n");
        for (int i = 0; lines != null && i < lines.length; i++) {
            // The first line that begins with the key directly followed by a colon wins; the rest
            // is returned untrimmed, so "name: Bob" gives " Bob" for key "name".
            if (lines[i] != null && !lines[i].equals("") && lines[i].startsWith(key + ":")) {
                return lines[i].substring((key + ":").length());
            }
        }
        return null;
    }

    private static String[] splitList(String line) {
        if (line != null) {
            return split(line, ",");
        }
        return null;
    }

    /**
     * Splits on each occurrence of the delimiter and drops empty pieces, so split(",a,,b", ",")
     * gives {"a","b"}. It returns null rather than an empty array when no piece remains, for
     * example split("", ","). The array is copied and grows by one slot for each piece.
     */
    public final static String[] split(String text, String delimiter) {
        if (text == null || delimiter == null) {
            return null;
        }
        String[] result = null;
        int pos = 0;
        int next = 0;
        int offset = delimiter.length();
        while (pos < text.length()) {
            next = text.indexOf(delimiter, pos);
            if (next == -1) {
                if (!text.substring(pos).equals("")) {
                    if (result == null) {
                        result = new String[1];
                    } else {
                        String[] temp = new String[result.length + 1];
                        System.arraycopy(result, 0, temp, 0, result.length);
                        result = temp;
                    }
                    result[result.length - 1] = text.substring(pos);
                }
                break;
            }
            if (!text.substring(pos, next).equals("")) {
                if (result == null) {
                    result = new String[1];
                } else {
                    String[] temp = new String[result.length + 1];
                    System.arraycopy(result, 0, temp, 0, result.length);
                    result = temp;
                }
                result[result.length - 1] = text.substring(pos, next);
            }
            // Advancing by the full delimiter length lets multi-character delimiters such as CRLF
            // be skipped whole.
            pos = next + offset;
        }
        return result;
    }
}
