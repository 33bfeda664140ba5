/*
 * Prepares enemy encounters for a battle screen. The static configureStage reads MapScreen.mapId
 * and picks a background index (stage) and a list of sprite ids (zdIds), and hands a spawn pool to
 * BattleController. An instance bound to a BattleScreen then reads those statics: loadStageImage
 * sets the background, and loadBattleSprites builds one or two Units from a random zdIds entry.
 * setZdParams is the other path: it fixes one id and level for loadSingleSprite. All instances
 * share the statics, so configureStage or setZdParams must run before the matching load method.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BattleSetup
{

    /**
     * Stores the screen and a fixed table of thirteen names. indexA and indexB stay 0 until
     * loadBattleSprites draws them.
     */
    public BattleSetup(BattleScreen screen)
    {

        monsterNames = (new String[] {
            "\u9ED1\u8863\u4EBA", "\u91CE\u72FC", "\u5C0F\u86C7", "\u571F\u72FC", "\u91CE\u9E7F", "\u874E\u5B50", "\u96EA\u72FC", "\u9A6C\u8D3C", "\u957F\u4FE1\u5175", "\u957F\u4FE1\u7EDF\u9886",
            "\u9C7C\u7CBE", "\u8718\u86DB\u738B", "\u91CE\u732A"
        });
        indexA = 0;
        indexB = 0;
        this.screen = screen;
    }

    /**
     * Clears this instance's references and the shared static stage. zdIds, zdId, zdLevel and
     * scripted keep their values. Since screen becomes null, the load methods need a new instance
     * after this call.
     */
    public final void reset()
    {
        monsterNames = null;
        screen = null;
        indexA = 0;
        indexB = 0;
        stage = 0;
        // Only a hint to the VM, asking it to reclaim the arrays just released.
        System.gc();
    }

    /**
     * Only stages 0 to 5 have a background; any other value leaves screen.background as it was.
     */
    public final void loadStageImage()
    {
        // Every value this class assigns to stage (0 through 5, plus 0 from reset and the
        // initializer) has a case here.
        switch(stage)
        {
        case 0:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_senl.png");
            return;

        case 1:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_jt.png");
            return;

        case 2:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_dt.png");
            return;

        case 3:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_pb.png");
            return;

        case 4:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_sm.png");
            return;

        case 5:
            screen.background = GameUtil.loadImage("/res/ActionUI/zd_xs.png");
            return;
        }
    }

    private static void setStage(int id)
    {
        stage = id;
    }

    /**
     * Keeps the array reference itself, so zdIds is the literal built in configureStage for the
     * current map.
     */
    private static void setZdIds(int ids[])
    {
        zdIds = ids;
    }

    /**
     * Needs zdIds to be set by a configureStage call that matched a map with a list. enemyImages
     * and labels are parallel to zdIds, with entry i built from zdIds[i].
     */
    public final void loadBattleSprites()
    {
        screen.enemyImages = new Image[zdIds.length];
        screen.labels = new String[zdIds.length];

        for(int i = 0; i < zdIds.length; i++)
        {
            // Builds a resource path from the id, e.g. id 12 gives "/res/ZD/12.png".
            screen.enemyImages[i] = GameUtil.loadImage((new StringBuffer()).append("/res/ZD/").append(Integer.toString(zdIds[i])).append(".png").toString());
            // The label is a second resource path built from the same id with another extension,
            // and it is later passed to the Unit constructor.
            screen.labels[i] = (new StringBuffer()).append("/res/ZD/").append(Integer.toString(zdIds[i])).append(".janedoe").toString();
        }

        // indexA and indexB come from separate calls over the same bounds, so nothing here keeps
        // them different, and both units can use the same sprite.
        indexA = GameUtil.randomInRange(0, zdIds.length - 1);
        indexB = GameUtil.randomInRange(0, zdIds.length - 1);

        // Side 1 builds one unit and side 2 builds two; any other value leaves actorArray as they
        // were. Each unit's level comes from randomNear applied to the first combatant's
        // level.
        switch(screen.ptn())
        {
   
        case 1:
            screen.actorArray = new Unit[1];
            screen.actorArray[0] = new Unit(screen.labels[indexA], screen.enemyImages[indexA], BattleScreen.randomNear(BattleState.combatants[0].level));
            // Side 1 places its single unit at the solo x,y pair. twoEnemies is not touched here,
            // so a true value from an earlier two-unit battle remains.
            screen.actorArray[0].setPosition(BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
            break;

        case 2:
            // Only this branch sets twoEnemies to true. loadSingleSprite is the only method in
            // this class that sets it back to false.
            screen.twoEnemies = true;
            screen.actorArray = new Unit[2];
            screen.actorArray[0] = new Unit(screen.labels[indexA], screen.enemyImages[indexA], BattleScreen.randomNear(BattleState.combatants[0].level));
            screen.actorArray[1] = new Unit(screen.labels[indexB], screen.enemyImages[indexB], BattleScreen.randomNear(BattleState.combatants[0].level));
            // Each position array holds an x,y pair, and the two units take separate slots.
            screen.actorArray[0].setPosition(BattleScreen.ENEMY_POS_1[0], BattleScreen.ENEMY_POS_1[1]);
            screen.actorArray[1].setPosition(BattleScreen.ENEMY_POS_2[0], BattleScreen.ENEMY_POS_2[1]);
            break;
       
        }
    }

    /**
     * Stores a fixed sprite id and level for loadSingleSprite and raises scripted; nothing in this
     * class clears scripted.
     */
    public static void setZdParams(int id, int level)
    {
        zdId = id;
        zdLevel = level;
        scripted = true;
    }

    /**
     * Builds exactly one unit from zdId, with zdLevel as its level. It clears twoEnemies so a
     * previous two-unit battle does not carry over.
     */
    public final void loadSingleSprite()
    {
        screen.enemyImages = new Image[1];
        screen.labels = new String[1];
        // Uses the same path scheme as loadBattleSprites, appending the int directly instead of
        // converting it first.
        screen.enemyImages[0] = GameUtil.loadImage((new StringBuffer()).append("/res/ZD/").append(zdId).append(".png").toString());
        screen.labels[0] = (new StringBuffer()).append("/res/ZD/").append(zdId).append(".janedoe").toString();
        screen.actorArray = new Unit[1];
        // The level is taken as zdLevel itself, with no randomNear spread, unlike units from
        // loadBattleSprites.
        screen.actorArray[0] = new Unit(screen.labels[0], screen.enemyImages[0], zdLevel);
        screen.actorArray[0].setPosition(BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
        screen.twoEnemies = false;
    }

    /**
     * Static and reads only MapScreen.mapId. A map with no case here (for example 25, 26 or 5)
     * changes nothing, so stage, zdIds and the spawn pool keep the values of the last map that
     * matched.
     */
    public static void configureStage()
    {
        switch(MapScreen.mapId)
        {
        case 3:
            setStage(0);
            setZdIds(new int[] {
                1, 2, 12, 4
            });
            // The pool literal goes to BattleController as written. Several maps list identical
            // values, but each case builds its own new array.
            BattleController.setSpawnPool(new int[] {
                0, 0, 0, 1, 1, 1, 2, 6, 6, 6, 
                7, 7, 16, 17, 24, 66, 67, 66, 67, 66, 
                67, 66, 67
            });
            break;

        case 4:
            setStage(0);
            setZdIds(new int[] {
                1, 2, 3, 4, 5
            });
            BattleController.setSpawnPool(new int[] {
                0, 0, 0, 1, 1, 1, 2, 6, 6, 6, 
                7, 7, 16, 17, 24, 66, 67, 66, 67, 66, 
                67
            });
            break;

        case 10:
            setStage(0);
            setZdIds(new int[] {
                9, 8, 1
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 11:
            setStage(2);
            setZdIds(new int[] {
                2, 10, 11
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 12:
            setStage(0);
            setZdIds(new int[] {
                9, 8, 1
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 3, 3, 3, 9, 19, 18, 
                26, 38, 32, 43
            });
            break;

        // Map 13 changes only the background index. zdIds and the spawn pool stay as the previous
        // matching map left them.
        case 13:
            setStage(3);
            break;

        case 14:
            setStage(3);
            setZdIds(new int[] {
                9, 8
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 15:
            setStage(2);
            setZdIds(new int[] {
                5, 11, 8, 9
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 16:
            setStage(3);
            setZdIds(new int[] {
                9, 8
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 17:
            setStage(3);
            setZdIds(new int[] {
                9, 8
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 18:
            setStage(3);
            setZdIds(new int[] {
                9, 8
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 19:
            setStage(3);
            setZdIds(new int[] {
                9, 8
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42
            });
            break;

        case 20:
            setStage(2);
            // Both entries are 5, so either random index gives the same sprite.
            setZdIds(new int[] {
                5, 5
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42, 69, 69, 69, 69, 69, 69, 69
            });
            break;

        case 21:
            setStage(1);
            setZdIds(new int[] {
                5, 7, 3, 12
            });
            BattleController.setSpawnPool(new int[] {
                3, 3, 3, 5, 5, 5, 20, 27, 33, 39, 
                44, 73, 73, 68, 68, 73, 73, 68, 68, 73, 
                73, 68, 68
            });
            break;

        case 22:
            setStage(4);
            setZdIds(new int[] {
                5, 7, 3
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 3, 3, 3, 9, 19, 18, 
                26, 38, 32, 43
            });
            break;

        case 23:
            setStage(5);
            setZdIds(new int[] {
                6, 8, 12
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42, 70, 71, 72, 70, 71, 72, 45, 41, 35, 
                31, 70, 71, 72, 70, 71
            });
            break;

        case 24:
            setStage(0);
            setZdIds(new int[] {
                12, 10, 1, 2
            });
            BattleController.setSpawnPool(new int[] {
                2, 2, 2, 2, 8, 8, 8, 18, 25, 37, 
                42, 45, 41, 35, 31
            });
            break;

        case 27:
            setStage(0);
            setZdIds(new int[] {
                1, 2, 12
            });
            BattleController.setSpawnPool(new int[] {
                0, 0, 0, 1, 1, 1, 2, 6, 6, 6, 
                7, 7, 16, 17, 24, 66, 67, 66, 67, 66, 
                67, 66, 67
            });
            break;

        // 25 and 26 fall through to default and deliberately leave all stage data unchanged.
        case 25:
        case 26:
        default:
            break;
        }
    }

    /**
     * Instance state. screen is the BattleScreen whose fields the load methods overwrite.
     */
    public BattleScreen screen;
    public String monsterNames[];
    public int indexA;
    public int indexB;
    /**
     * Shared by every instance. It is set by configureStage and returned to 0 by reset.
     */
    public static int stage = 0;
    /**
     * Null until configureStage matches a map that supplies a list. loadBattleSprites reads its
     * length directly.
     */
    public static int zdIds[];
    public static int zdLevel = 0;
    public static int zdId;
    public static boolean scripted = false;

}
