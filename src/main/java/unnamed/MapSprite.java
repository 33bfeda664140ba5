/*
 * A map Sprite that drags the camera along by changing MainCanvas2's scroll offsets 4 pixels at a
 * time. This happens when the sprite comes within half a screen of an edge and the map still
 * extends past it. It can also find which point of a coordinate list it stands on. The
 * constructors differ only in frame layout and collision box, and a static scene id is shared by
 * all instances.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapSprite extends Sprite
{

    /**
     * Expects a 3-column by 4-row sheet. The 16×11 collision box starts 21 pixels above the
     * frame's bottom, e.g. at y 11 for 32-pixel frames.
     */
    public MapSprite(Image image, MapScreen game)
    {
        super(image, image.getWidth() / 3, image.getHeight() / 4);
        int h = image.getHeight();
        h /= 4;
        this.game = game;
        defineCollisionRectangle(0, h - 21, 16, 11);
    }

    public MapSprite(Image image, MapScreen game, int columns, int rows)
    {
        super(image, image.getWidth() / columns, image.getHeight() / rows);
        this.game = game;
        defineCollisionRectangle(0, 0, 16, 16);
    }

    /**
     * Centres a 16×16 collision box on the frame's bottom edge. For example, a 24×32 frame gives a
     * box at (4,16).
     */
    public MapSprite(Image image, int dw, int dh, MapScreen game)
    {
        super(image, dw, dh);
        this.game = game;
        defineCollisionRectangle((dw - 16) / 2, dh - 16, 16, 16);
    }

    public static void setSceneId(int id)
    {
        sceneId = id;
    }

    public static int getSceneId()
    {
        return sceneId;
    }

    /**
     * Scrolls up only while the camera is below the map top and the sprite is within 160 pixels
     * (half the 320 view height) of the view's top.
     */
    public final void scrollCameraUp()
    {
        if(MainCanvas2.scrollY <= 0)
            return;
        if(getY() - MainCanvas2.scrollY > 160)
        {
            return;
        } else
        {
            MainCanvas2.scroll(0, -4);
            return;
        }
    }

    public final void scrollCameraDown()
    {
        // The lowest camera position is the map's bottom minus the 320-pixel view height.
        if(MainCanvas2.scrollY >= game.mapLayer.getY() + game.mapLayer.getHeight() - 320)
            return;
        if(getY() - MainCanvas2.scrollY < 160)
        {
            return;
        } else
        {
            MainCanvas2.scroll(0, 4);
            return;
        }
    }

    /**
     * The horizontal methods mirror the vertical ones, using 120, half of the 240-pixel view
     * width.
     */
    public final void scrollCameraLeft()
    {
        if(MainCanvas2.scrollX <= 0)
            return;
        if(getX() - MainCanvas2.scrollX > 120)
        {
            return;
        } else
        {
            MainCanvas2.scroll(-4, 0);
            return;
        }
    }

    public final void scrollCameraRight()
    {
        if(MainCanvas2.scrollX >= game.mapLayer.getX() + game.mapLayer.getWidth() - 240)
            return;
        if(getX() - MainCanvas2.scrollX < 120)
        {
            return;
        } else
        {
            MainCanvas2.scroll(4, 0);
            return;
        }
    }

    /**
     * path holds x,y pairs, and a trailing odd element is ignored. The method returns the 1-based
     * number of the first point within 12 pixels of the sprite on both axes, or -1. For example, a
     * sprite at (100,50) with path {0,0,110,45} returns 2.
     */
    public final int findTouchedZone(int path[])
    {
        int numZones = path.length >> 1;
        int i = 1;
        do
        {
            if(i > numZones)
                break;
            if(getX() + 12 >= path[2 * (i - 1)] && getX() - 12 <= path[2 * (i - 1)] && getY() + 12 >= path[2 * (i - 1) + 1] && getY() - 12 <= path[2 * (i - 1) + 1])
                return i;
            i++;
        } while(true);
        return -1;
    }

    public static int sceneId;
    public MapScreen game;
}
