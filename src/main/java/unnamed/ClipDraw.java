/*
 * Draws single frames cut from strip images. Each helper clips the Graphics to one frame's
 * rectangle and then offsets the whole image so the wanted frame falls inside that clip. The clip
 * is then set to the full 240×320 screen. The border and number routines are built only from these
 * helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipDraw
{

    /**
     * Frames are stacked top to bottom, so frame index sits index*height pixels down. For example,
     * index 2 with height 10 draws the image at screenY-20. Anchor 20 is TOP|LEFT.
     */
    public static void drawVerticalFrame(Graphics g, Image image, int index, int width, int height, int screenX, int screenY)
    {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(image, screenX, screenY - index * height, 20);
        // Resets to the whole screen, not to the clip that was set before the call, so a caller's
        // own clip is not kept.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawHorizontalFrame(Graphics g, Image image, int index, int width, int height, int screenX, int screenY)
    {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(image, screenX - index * width, screenY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The pivot is the frame's bottom centre. For example, width 20 and height 30 at pivot
     * (100,200) clip to (90,170,20,30).
     */
    public static void drawCenteredFrame(Graphics g, Image image, int index, int width, int height, int pivotX, int pivotY)
    {
        g.setClip(pivotX - (width >> 1), pivotY - height, width, height);
        g.drawImage(image, pivotX - (width >> 1) - index * width, pivotY - height, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * edges[0] and [1] tile the top and bottom edges, and [2] and [3] the left and right edges.
     * Integer division drops any remainder narrower than one tile. The four equal frames of
     * cornerStrip go into the corners last, so they overlap the edge tiles.
     */
    public static void drawBorderPanel(Graphics g, Image edges[], Image cornerStrip, int x, int y, int width, int height)
    {
        int verticalTiles = width / edges[0].getWidth();
        int horizontalTiles = height / edges[2].getHeight();

        for(int i = 0; i < verticalTiles; i++)
        {
            g.drawImage(edges[0], x + edges[0].getWidth() * i, y, 0x14);
            // Both rows are placed using the size of edges[0], and the columns below use the size
            // of edges[2]. edges[1] and edges[3] therefore need to match those sizes to line up.
            g.drawImage(edges[1], x + edges[0].getWidth() * i, y + height - edges[0].getHeight(), 0x14);
        }

        for(int i = 0; i < horizontalTiles; i++)
        {
            g.drawImage(edges[2], x, y + edges[2].getHeight() * i, 0x14);
            g.drawImage(edges[3], x + width - edges[2].getWidth(), y + edges[2].getHeight() * i, 0x14);
        }

        // Each corner is a quarter of the strip's width, e.g. a 32-pixel strip gives 8-pixel
        // corners. Frames 0 to 3 go top-left, top-right, bottom-left and bottom-right.
        drawHorizontalFrame(g, cornerStrip, 0, cornerStrip.getWidth() >> 2, cornerStrip.getHeight(), x, y);
        drawHorizontalFrame(g, cornerStrip, 1, cornerStrip.getWidth() >> 2, cornerStrip.getHeight(), x + width - (cornerStrip.getWidth() >> 2), y);
        drawHorizontalFrame(g, cornerStrip, 2, cornerStrip.getWidth() >> 2, cornerStrip.getHeight(), x, y + height - cornerStrip.getHeight());
        drawHorizontalFrame(g, cornerStrip, 3, cornerStrip.getWidth() >> 2, cornerStrip.getHeight(), x + width - (cornerStrip.getWidth() >> 2), y + height - cornerStrip.getHeight());
    }

    /**
     * Draws value in six fixed slots, with slot k at x-5+2+k*frameWidth and frameWidth equal to
     * image width / columns. Leading zeros are skipped but zeros between digits are kept. For
     * example, 305 with frameWidth 10 and x 50 draws 3 at 77, 0 at 87 and 5 at 97.
     */
    public static final void drawNumber(Graphics g, Image image, int value, int x, int y, int columns)
    {
        x -= 5;

        // Zero and negative values both draw a single 0 in the units slot.
        if(value <= 0)
        {
            drawHorizontalFrame(g, image, 0, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 5 + x, y);
        } else
        {
            // Splits the value by place, e.g. 305 gives hundreds 3, tens 0 and units 5, with the
            // higher places 0.
            int hundredThousands = value / 100000; int tenThousands = value % 100000 / 10000; int thousands = value % 10000 / 1000; int hundreds = value % 1000 / 100; 
            int tens = value % 100 / 10; int units = value % 10;

            // The cascade starts with the highest nonzero place and draws every lower place from
            // there. The units digit is always drawn after the cascade.
            if(hundredThousands > 0)
            {
                drawHorizontalFrame(g, image, hundredThousands, image.getWidth() / columns, image.getHeight(), 2 + x, y);
                drawHorizontalFrame(g, image, tenThousands, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns + x, y);
                drawHorizontalFrame(g, image, thousands, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 2 + x, y);
                drawHorizontalFrame(g, image, hundreds, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 3 + x, y);
                drawHorizontalFrame(g, image, tens, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 4 + x, y);
            } else
            {
                if(tenThousands > 0)
                {
                    drawHorizontalFrame(g, image, tenThousands, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns + x, y);
                    drawHorizontalFrame(g, image, thousands, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 2 + x, y);
                    drawHorizontalFrame(g, image, hundreds, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 3 + x, y);
                    drawHorizontalFrame(g, image, tens, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 4 + x, y);
                } else
                {
                    if(thousands > 0)
                    {
                        drawHorizontalFrame(g, image, thousands, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 2 + x, y);
                        drawHorizontalFrame(g, image, hundreds, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 3 + x, y);
                        drawHorizontalFrame(g, image, tens, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 4 + x, y);
                    } else
                    {
                        if(hundreds > 0)
                        {
                            drawHorizontalFrame(g, image, hundreds, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 3 + x, y);
                            drawHorizontalFrame(g, image, tens, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 4 + x, y);
                        } else
                        {
                            if(tens > 0)
                                drawHorizontalFrame(g, image, tens, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 4 + x, y);
                        }
                    }
                }
            }

            drawHorizontalFrame(g, image, units, image.getWidth() / columns, image.getHeight(), 2 + image.getWidth() / columns * 5 + x, y);
        }
    }

    /**
     * Draws value right-aligned, ending at anchorX and growing left one frame per digit. It
     * returns the pivot x of the leftmost digit.
     */
    public static final int drawDigits(Graphics g, Image image, int frameW, int frameH, int anchorX, int y, int value)
    {
        int i = 0, weight = 0;

        // A value of zero or below draws one 0 frame at anchorX and returns anchorX.
        if(value <= 0)
        {
            drawCenteredFrame(g, image, 0, frameW, frameH, anchorX, y);
            return anchorX;
        }

        // For example, 305 with frameW 8 and anchorX 100 draws 5 at 100, 0 at 92 and 3 at 84. The
        // loop stops at i=1000, leaving weight 3, and returns 84.
        for(i = 1; i <= value; i *= 10)
        {
            drawCenteredFrame(g, image, value / i % 10, frameW, frameH, anchorX - weight * frameW, y);
            weight++;
        }

        return anchorX - (weight - 1) * frameW;
    }
}
