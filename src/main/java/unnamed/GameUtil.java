/*
 * Static helpers for the game: a bounded random number source, a small font, integer tables, and
 * loaders that turn bundled resources into images or a two-dimensional int grid. loadMap builds
 * its grid through readInt, which assembles each 32-bit value from four bytes, lowest first.
 * drawWrappedText breaks a string into lines of a fixed character count and then resets the clip
 * to the full 240 by 320 area. The only state is in the static fields, which are set when the
 * class loads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    // Game constants
    public static int mapSize = 12;
    private static Random random = new Random();
    public static int[] offsets = {0, 3, 6, 9};
    /**
     * Created once when the class loads. getFont returns this same instance, so reassigning this
     * public field changes what getFont returns.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Layout constant arrays
    public static final int[] layoutB = {100, 136, 0, 0, 84, 124, 0, 0, 88, 412, 0, 160};
    public static final int[] layoutC = {148, 260, 0, 0};
    public static final int[] layoutD = {236, 22, 100, 0, 660, 710, 480, 552};
    public static final int[] layoutE = {118, 15, 0, 0, 182, 72, 64, 0, 126, 208, 8, 0, 111, 272, 0, 0, 444, 206, 252, 0, 433, 48, 312, 0, 498, 222, 380, 0, 598, 76, 400, 0, 254, 100, 140, 0};
    public static final int[] layoutF = {292, 502, 176, 256, 96, 350, 0, 188, 80, 130, 0, 0, 472, 102, 348, 0, 528, 414, 404, 252};
    public static final int[] layoutG = {144, 256, 20, 0, 376, 20, 160, 0};
    public static final int[] layoutH = {216, 236, 0, 0};
    public static final int[] layoutI = {144, 268, 0, 0};
    public static final int[] layoutJ = {136, 264, 0, 0, 184, 140, 0, 0};
    public static final int[] layoutK = {436, 186, 240, 0, 28, 188, 0, 0};
    public static final int[] layoutL = {674, 392, 480, 160, 36, 28, 0, 0};
    public static final int[] layoutM = {108, 266, 0, 0, 304, 186, 128, 0, 20, 158, 0, 0};
    public static final int[] layoutN = {246, 656, 124, 400, 570, 470, 452, 256};
    public static final int[] layoutO = {342, 494, 224, 256, 562, 470, 444, 256, 134, 326, 12, 164, 118, 58, 0, 0, 454, 98, 336, 0};
    public static final int[] layoutP = {70, 48, 0, 0, 898, 448, 720, 256};
    public static final int[] layoutQ = {20, 204, 0, 0};
    public static final int[] layoutR = {192, 128, 0, 0};
    public static final int[] layoutS = {192, 128, 0, 0};
    public static final int[] layoutT = {112, 240, 0, 0};
    public static final int[] layoutU = {470, 366, 348, 112};
    public static final int[] layoutV = {34, 46, 0, 0};
    public static final int[] layoutW = {34, 294, 0, 136, 990, 18, 800, 0};
    public static final int[] layoutX = {20, 630, 0, 430, 408, 62, 240, 0};
    public static final int[] layoutY = {20, 120, 0, 0};
    public static final int[] layoutZ = {112, 184, 0, 0};
    public static final int[] layoutAa = {152, 32, 46, 0};
    public static final int[] layoutAb = {84, 96, 92, 440};
    public static final int[] layoutAc = {144, 276, 92, 76};
    public static final int[] layoutAd = {236, -2, 688, 718, 450, 600};
    public static final int[] layoutAe = {96, 36, 190, 48, 118, 184, 82, 264, 382, 245, 354, 16, 574, 204, 590, 32, 286, 94};
    public static final int[] layoutAf = {292, 545, 80, 350, 84, 110, 472, 74, 528, 394};
    public static final int[] layoutAg = {144, 280, 376, 0, 180, 40};
    public static final int[] layoutAh = {216, 284};
    public static final int[] layoutAi = {144, 288, 36, 40};
    public static final int[] layoutAj = {136, 284, 204, 140};
    public static final int[] layoutAk = {464, 172, 0, 192};
    public static final int[] layoutAl = {704, 392, 8, 4};
    public static final int[] layoutAm = {104, 286, 325, 182, 0, 138};
    public static final int[] layoutAn = {246, 688};
    public static final int[] layoutAo = {342, 516, 590, 470, 114, 326, 98, 55, 454, 62};
    public static final int[] layoutAp = {34, 0, 946, 448};
    public static final int[] layoutAq = {0, 204};
    public static final int[] layoutAr = {220, 128};
    public static final int[] layoutAs = {220, 128};
    public static final int[] layoutAt = {112, 280};
    public static final int[] layoutAu = {486, 394};
    public static final int[] layoutAv = {586, 0};
    public static final int[] layoutAw = {1024, 388, 1008, 340, 990, -2};
    public static final int[] layoutAx = {0, 630, 408, 45};
    public static final int[] layoutAy = {0, 100};
    public static final int[] layoutAz = {112, 204};
    public static final int[] layoutBa = {144, 0};


    private GameUtil() {
    }

    /**
     * Counts how many powers of ten from 1 to 10^9 leave a quotient above 10. For 500, 500/1 and
     * 500/10 pass but 500/100 is 5, so the result is 2. Any value of 10 or less, including
     * negatives, gives 0.
     */
    public static final int countDigits(int value) {
        int count = 0;
        int magnitude = 1;
        for (int i = 0; i < 10; i++) {
            int divided = value / magnitude;
            if (divided > 10) {
                count++;
            }
            magnitude *= 10;
        }
        return count;
    }

    public static int nextRandom(int bound) {
        // Clearing the sign bit makes the value non-negative before the modulo, so the result lies
        // in 0 to bound-1. A zero bound throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static int randomInRange(int min, int max) {
        // Both ends are inclusive. For min 3 and max 5 this is nextRandom(3) + 3, which is one of
        // 3, 4 or 5.
        return nextRandom(max - min + 1) + min;
    }

    public static Font getFont() {
        return font;
    }

    // Reads a little-endian 32-bit integer
    private static int readInt(InputStream stream) {
        // The first byte read is the lowest, so bytes 01 02 00 00 give 0x0201, which is 513. On
        // IOException, whatever bytes were already merged are returned.
        int result = 0;
        try {
            int b0 = stream.read() & 0xFF;
            result |= b0;
            int b1 = stream.read() & 0xFF;
            result |= b1 << 8;
            int b2 = stream.read() & 0xFF;
            result |= b2 << 16;
            int b3 = stream.read() & 0xFF;
            result |= b3 << 24;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int[][] loadMap(String path) {
        // Any class can anchor the resource lookup. A path starting with '/' is resolved from the
        // root of the classpath.
        Class cls = "".getClass();

        InputStream stream = cls.getResourceAsStream(path);
        if (stream == null) {
            System.out.println("can't load map " + path);
            return null;
        }

        // The header gives the column count first and the row count second. The cells then follow
        // row by row, so the result is indexed map[row][column].
        int columns = readInt(stream);
        int rows = readInt(stream);
        int[][] map = new int[rows][columns];

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                map[r][c] = readInt(stream);
            }
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static Image loadImage(String path) {
        Image img = null;
        try {
            // Any failure, including a missing resource, is printed and null is returned, so
            // callers must check the result.
            img = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    public static void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, Font font, int color) {
        g.setColor(color);
        g.setFont(font);

        // Every character is treated as being as wide as this one, so a line holds a fixed count
        // of characters rather than a measured width.
        int charWidth = font.charWidth('\u4f60');
        int lineHeight = font.getHeight();
        int totalLength = text.length();

        // With maxWidth 100 and a character width of 12, 8 characters fit per line. A text shorter
        // than that is drawn as one line of its own length.
        int charsPerLine = maxWidth / charWidth;
        if (charsPerLine >= totalLength) {
            charsPerLine = totalLength;
        }

        // Full lines are drawn first. For 20 characters at 8 per line, that gives 2 full lines,
        // and the remaining 4 go on a third line below.
        int lines = totalLength / charsPerLine;
        if (lines <= 0) {
            lines = 1;
        }

        for (int i = 0; i < lines; i++) {
            int offset = charsPerLine * i;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of each line.
            g.drawSubstring(text, offset, charsPerLine, x, y + lineHeight * i, 20);
        }

        int remaining = totalLength - charsPerLine * lines;
        if (remaining > 0) {
            int offset = charsPerLine * lines;
            g.drawSubstring(text, offset, remaining, x, y + lineHeight * lines, 20);
        }

        // Drawing that follows this call is limited only by the full 240 by 320 area, whatever
        // clip was set before.
        g.setClip(0, 0, 240, 320);
    }
}
