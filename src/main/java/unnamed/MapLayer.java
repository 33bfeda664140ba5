/*
 * Builds a tile layer from a grid indexed row first, so tiles[r][c] fills column c of row r, and
 * tiles needs rows arrays of at least columns entries each.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/*
 * 继承 TiledLayer（二维瓦片图层），在构造时把二维整数数组中的瓦片索引
 * 按行列逐格通过 setCell 写入图层。
 */
public final class MapLayer extends TiledLayer {
    public MapLayer(int columns, int rows, Image image, int tileWidth, int tileHeight, int[][] tiles) {
        super(columns, rows, image, tileWidth, tileHeight);
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < columns; ++c) {
                setCell(c, r, tiles[r][c]);
            }
        }
    }
}
