/*
 * Reads the box entries for one map from a section of /res/Box.txt and turns each into a
 * LootSprite with a pixel position. A box whose kind is not yet unlocked in BattleState is shown
 * on frame 1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BoxLoader
{

    public BoxLoader()
    {
        loader = null;
    }

    public final void loadBoxes(int mapId)
    {
        boxImage = GameUtil.loadImage("/res/box.png");
        // The section runs from "MAP_<id>" to "MAP_<id>END", e.g. "MAP_4" to "MAP_4END".
        loader = new ConfigReader("/res/Box.txt", (new StringBuffer()).append("MAP_").append(mapId).toString(), (new StringBuffer()).append("MAP_").append(mapId).append("END").toString());
        int n;
        // The count key is the id followed by "Num", e.g. "4Num". A count of 0 returns before
        // items, itemPositions or loader are replaced.
        if((n = Integer.parseInt(loader.getValue((new StringBuffer()).append(mapId).append("Num").toString()))) == 0)
            return;
        items = new LootSprite[n];
        itemPositions = new int[n][2];
        String line[] = null;

        for(int i = 0; i < n; i++)
        {
            // Each entry is keyed by its index: field 0 is the tile x, field 1 the tile y, and
            // field 2 the kind.
            line = loader.getValues(Integer.toString(i));
            items[i] = new LootSprite(boxImage, boxImage.getWidth() / 2, boxImage.getHeight(), Integer.parseInt(line[2]));
            // Tile to pixel conversion, e.g. tile 3 becomes 48.
            itemPositions[i][0] = Integer.parseInt(line[0]) * 16;
            itemPositions[i][1] = Integer.parseInt(line[1]) * 16;
            if(!BattleState.unlockedFlags[items[i].kind])
                items[i].setFrame(1);
        }

        loader = null;
        System.gc();
    }

    public Image boxImage;
    public LootSprite items[];
    public int itemPositions[][];
    public ConfigReader loader;
}
