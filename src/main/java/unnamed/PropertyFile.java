/*
 * Loads colon-separated key and value pairs from a bundled text resource into a Hashtable and
 * reads them back as ints. The path constructor fills the table at once, while the no-argument one
 * leaves it empty. When a key appears on more than one line, the later line overwrites the earlier
 * one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertyFile {

    public PropertyFile() {
        properties = new Hashtable();
    }

    public PropertyFile(String path) {
        this();
        loadProperties(path);
    }

    public Hashtable properties;

    // Parses "key: value" lines; lines starting with '#' are skipped
    private boolean loadProperties(String fileName) {
        // Clearing first means that a reload replaces the table instead of merging into it.
        properties.clear();

        InputStream stream = null;
        int lineStart = 0;
        int commentFlag = 0;
        StringBuffer sb = new StringBuffer();

        stream = MainCanvas.openResource(getClass(), fileName);

        if (stream == null) {
            return false;
        }

        try {
            int ch = 0;
            // The end of the stream ends a last line that has no newline.
            for (ch = stream.read(); ch != -1 || sb.length() > 0; ch = stream.read()) {
                if (lineStart == 0) {
                    lineStart = 1;
                    // Only the first character of a line decides. In a line starting with '#',
                    // every character is dropped, so it never reaches the key parsing.
                    if (ch == '#') {
                        commentFlag = 1;
                    } else {
                        commentFlag = 0;
                    }
                }
                if (ch == '\n' || ch == -1) {
                    lineStart = 0;

                    if (sb.length() == 0) {
                        continue;
                    }

                    String line = sb.toString();
                    sb.delete(0, sb.length());

                    int colonIndex = line.indexOf(':');
                    // The value starts two characters after the colon, which skips one separator.
                    // So "hp: 40" stores key "hp" and value "40", while "hp:" is dropped.
                    if (colonIndex == -1 || colonIndex + 2 > line.length()) {
                        continue;
                    }

                    String k = line.substring(0, colonIndex);
                    String v = line.substring(colonIndex + 2, line.length());
                    properties.put(k, v);
                } else {
                    if (commentFlag != 0) {
                        continue;
                    }
                    if (ch == '\r') {
                        continue;
                    }
                    sb.append((char) ch);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public final int getInt(String key, int defaultValue) {
        String value = (String) properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        // A value that is not a plain integer, such as one with trailing spaces, throws
        // NumberFormatException instead of returning the default.
        return Integer.parseInt(value);
    }
}
