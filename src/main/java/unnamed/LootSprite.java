/*
 * A sprite tagged with an integer kind that, when dropLoot runs, rolls one to three loot slots,
 * adds slot 0 to BattleState.score and queues each later slot as one item through
 * BattleState.effectQueue.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LootSprite extends Sprite {

    public int kind;
    public int[] loot;

    public LootSprite(Image image, int frameWidth, int frameHeight, int kind) {
        super(image, frameWidth, frameHeight);
        this.kind = kind;
    }

    public final void dropLoot(int[] baseTable) {
        try {
            // rollCount sets the size, so slot 0 always exists and holds a value between 50 and
            // MapScreen.mapId * 50; on map 4 that is 50 to 200.
            loot = new int[rollCount()];
            System.out.println(loot.length);
            if (loot.length == 1) {
                loot[0] = GameUtil.randomInRange(50, MapScreen.mapId * 50);
            }
            if (loot.length > 1) {
                loot[0] = GameUtil.randomInRange(50, MapScreen.mapId * 50);
                for (int i = 1; i < loot.length; i++) {
                    // Each item slot is drawn from baseTable on its own, so two slots may hold the
                    // same id.
                    int j = GameUtil.randomInRange(0, baseTable.length - 1);
                    loot[i] = baseTable[j];
                }
            }
            BattleState.score += loot[0];

            if (loot.length > 1) {
                for (int i = 1; i < loot.length; i++) {
                    BattleState.effectQueue.addItemById(loot[i], 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // helper: decide how many loot items to drop
    private static int rollCount() {
        int roll = GameUtil.randomInRange(0, 100);
        // Rolls 0 through 10 give three slots, 11 through 49 give two, and 50 or more give one; a
        // roll of 30 yields two.
        boolean isTriple = (roll >= 0) & (roll <= 10);
        if (isTriple) return 3;
        if (roll < 50) return 2;
        return 1;
    }
}
