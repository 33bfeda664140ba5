/*
 * Drives the hero on the overworld map while the scene id is 3. Each tick reads one held
 * direction, steps the hero 4 pixels, undoes the step on a collision, and records a position trail
 * that the partner sprite replays in dual mode. Touching an NPC may open talk or quest dialog and
 * pay a mission reward, and touching an unopened box starts a loot sequence that checkPickupDone
 * advances and drawMessage displays. These contacts and a successful encounter roll in
 * checkTrigger set the scene id to 2, so tick stops moving the hero until something sets it back
 * to 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoveController {
    /**
     * Walk cycle read as frameTable[frameIndex % 8], which yields 0,0,1,1,0,0,2,2, so each pose
     * holds for two steps. The move methods add a direction base of 0 (moveDown), 3 (moveUp), 6
     * (moveLeft) or 9 (moveRight); for example the fifth step left uses frameTable[4] = 0, plus 6,
     * giving frame 6.
     */
    public static final int[] frameTable = new int[]{0, 0, 1, 1, 0, 0, 2, 2, 3, 3, 4, 4, 3, 3, 5, 5, 6, 6, 7, 7, 6, 6, 8, 8, 9, 9, 10, 10, 9, 9, 11, 11};

    /**
     * Step counter shared by all four move methods, so the walk cycle carries on rather than
     * restarting when the direction changes.
     */
    private int frameIndex;

    /**
     * Edge images passed, together with borderImage, to ClipDraw.drawBorderPanel to frame the loot
     * and reward boxes.
     */
    public Image[] arrowImages;

    public Image borderImage;

    /**
     * True while a direction key was held at the last updatePlayer call. It gates partner
     * following and rollChance, so encounters are rolled only while walking; while it is false,
     * updatePlayer swaps the hero to a standing frame.
     */
    public boolean active;

    /**
     * Mission key (the NPC's pattern) whose prezi rewards drawReward shows; handleHit sets it when
     * a reward is paid.
     */
    public int rewardId;

    /**
     * Picks the drawReward line: 0 is money prezi[0], 1 is experience prezi[1], and 2 is the first
     * item prezi[2] with its count prezi[3]. Other values keep the previous message.
     */
    public int rewardType = 0;

    /**
     * Static, like mode below. classifyMode sets both to 4 on map 27, and dispose does not reset
     * them.
     */
    public static int level = 1;

    public static int mode = 1;

    /**
     * Rolls since the last encounter. It is static, so the count carries across instances, and
     * rollChance resets it to 0 on a hit.
     */
    private static int tickCount = 0;

    /**
     * Time of the last roll. rollChance re-rolls chance only when more than 300 ms have passed, so
     * calls in between reuse the same chance value.
     */
    private long lastTime;

    private int chance = 0;

    /**
     * Trail of the last four hero positions, oldest at index 0 and newest at the end. placePartner
     * puts the partner at index 0, three recorded steps behind the newest sample.
     */
    public int[] xHistory = new int[4];

    public int[] yHistory = new int[4];

    /**
     * Previous and current hero frames. The partner takes index 0, so its frame lags one recorded
     * step while its position lags three.
     */
    public int[] frameHistory = new int[2];

    public static boolean rewardShown = false;

    public static boolean avoidMonsters;

    /**
     * Shared text buffer that drawMessage and drawReward overwrite before drawing.
     */
    public String message = "";

    /**
     * Index in boxLoader.items of the box being looted. It is meaningful only while pickupPending
     * is true and is reset to 0 when the pickup ends.
     */
    public int itemIndex;

    /**
     * Set when the hero walks into an unopened box; while it is true, checkPickupDone advances
     * pickupStep on confirm.
     */
    public boolean pickupPending = false;

    /**
     * Which loot entry drawMessage shows: 0 is money (loot[0]), and 1 and 2 are item ids looked up
     * in the goods table.
     */
    public int pickupStep;

    public MapScreen game;

    /**
     * Keeps game, whose hero, partner, layers, npcs and boxLoader the other methods read, and
     * loads the images used to frame the message boxes.
     */
    public MoveController(MapScreen game) {
        this.game = game;
        this.arrowImages = new Image[]{GameUtil.loadImage("/res/UI/shang4.png"), GameUtil.loadImage("/res/UI/xia4.png"), GameUtil.loadImage("/res/UI/you4.png"), GameUtil.loadImage("/res/UI/zuo4.png")};
        this.borderImage = GameUtil.loadImage("/res/UI/jiao4.png");
    }

    /**
     * Moves the hero only in scene 3. Dialogs, pickups and encounters switch the scene id to 2,
     * which freezes movement here.
     */
    public final void tick(MapSprite sprite) {
        if (MapSprite.getSceneId() == 3) {
            this.updatePlayer(sprite);
        }
    }

    /**
     * Drops every reference this instance holds. Afterwards tick and the draw methods would throw
     * on the nulled fields, so this must be the last call. Static fields such as level, mode,
     * tickCount and avoidMonsters keep their values.
     */
    public final void dispose() {
        this.frameHistory = null;
        this.xHistory = null;
        this.yHistory = null;
        this.game = null;
        this.arrowImages = null;
        this.borderImage = null;
        this.message = null;
        System.gc();
    }

    /**
     * Nothing happens while a story scene is busy, outside scene 3, on maps 1, 2 and 5 to 9, or
     * while monsters are avoided.
     */
    public final void checkTrigger() {
        if (!StoryScene.busy) {
            if (MapSprite.getSceneId() != 3) {
                return;
            }

            boolean noEncounterMap = MapScreen.mapId == 1 | MapScreen.mapId == 5 | MapScreen.mapId == 2 | MapScreen.mapId == 6 | MapScreen.mapId == 7 | MapScreen.mapId == 8 | MapScreen.mapId == 9;
            if (noEncounterMap) {
                return;
            }

            if (avoidMonsters) {
                return;
            }

            // On a hit, entryMode becomes 1 and saveState runs before the scene id turns to 2 and
            // screen 6 is shown.
            if (rollChance(this.classifyMode())) {
                MapScreen.entryMode = 1;
                this.game.saveState();
                MapSprite.setSceneId(2);
                this.game.keyHandler.switchScreen(6);
            }
        }

    }

    /**
     * Maps 3, 4, 10 to 12 and 14 to 23 give class 3. Map 27 gives class 1 and, on every call, also
     * sets level and mode to 4. Every other map, 13 included, gives 0, which rollChance always
     * turns down.
     */
    private int classifyMode() {
        boolean encounterMap = MapScreen.mapId == 3 | MapScreen.mapId == 4 | MapScreen.mapId == 15 | MapScreen.mapId == 11 | MapScreen.mapId == 12 | MapScreen.mapId == 21 | MapScreen.mapId == 22 | MapScreen.mapId == 10 | MapScreen.mapId == 14 | MapScreen.mapId == 16 | MapScreen.mapId == 17 | MapScreen.mapId == 18 | MapScreen.mapId == 19 | MapScreen.mapId == 20 | MapScreen.mapId == 22 | MapScreen.mapId == 23;
        if (!encounterMap) {
            if (MapScreen.mapId == 27) {
                level = 4;
                MoveController.mode = 4;
                return 1;
            }
        }

        return encounterMap ? 3 : 0;
    }

    /**
     * Returns false while standing still or for class 0. Class 1 hits when chance is in [0, 20)
     * and class 3 when it is in [0, 10), and each hit resets tickCount. For example, a chance of
     * 15 hits class 1 only, while a chance of 7 hits both.
     */
    private boolean rollChance(int rateClass) {
        if (!this.active) {
            return false;
        }

        if (rateClass == 0) {
            return false;
        }

        // The first six rolls never hit; later rolls become more and more likely to.
        if (MainCanvas.currentTime() - this.lastTime > 300L) {
            this.lastTime = MainCanvas.currentTime();
            int rolls = ++tickCount;
            if (rolls <= 6) {
                this.chance = 100;
            } else if (rolls <= 15) {
                // From roll 16 the bounds passed to GameUtil.randomInRange shrink from (0, 100) to
                // (0, 10), which sit at or below the class-3 limit of 10 and the class-1 limit of
                // 20.
                this.chance = GameUtil.randomInRange(0, 100);
            } else if (rolls > 15) {
                this.chance = GameUtil.randomInRange(0, 10);
            }
        }

        switch (rateClass) {
            case 1:
                if (this.chance >= 0 & this.chance < 20) {
                    tickCount = 0;
                    return true;
                }
            case 2:
                if (this.chance >= 0 & this.chance < 5) {
                    tickCount = 0;
                    return true;
                }
            case 3:
                if (this.chance >= 0 & this.chance < 10) {
                    tickCount = 0;
                    return true;
                }
            default:
                return false;
        }
    }

    // Keeps a short trail of the leader's positions and frames for the partner to follow.
    private void recordHistory(int x, int y, int frame) {
        // Shifts both arrays one slot toward index 0 and writes the new sample at the end. A slot
        // still holding 0 is first filled with the hero's current coordinate, so a fresh trail
        // starts at the hero instead of at (0, 0); a real coordinate of 0 is treated the same way.
        int i = 0;

        for (int length = this.xHistory.length; i < length - 1; ++i) {
            if (this.xHistory[i + 1] == 0) {
                this.xHistory[i + 1] = this.game.hero.getX();
            }

            this.xHistory[i] = this.xHistory[i + 1];
            if (this.yHistory[i + 1] == 0) {
                this.yHistory[i + 1] = this.game.hero.getY();
            }

            this.yHistory[i] = this.yHistory[i + 1];
        }

        this.xHistory[this.xHistory.length - 1] = x;
        this.yHistory[this.yHistory.length - 1] = y;
        // frameHistory holds only two samples, so index 0 is always the frame recorded one call
        // earlier.
        this.frameHistory[0] = this.frameHistory[1];
        this.frameHistory[1] = frame;
    }

    /**
     * Steps 4 pixels according to the frame range: 0-2 up (y - 4), 3-5 down, 6-8 right and 9-11
     * left. Any other frame does not move. The method is static, so it works on any MapSprite.
     */
    public static void moveByFrame(MapSprite sprite) {
        boolean inRange = sprite.getFrame() >= 0 & sprite.getFrame() < 3;
        if (inRange) {
            sprite.move(0, -4);
        }

        inRange = sprite.getFrame() >= 3 & sprite.getFrame() < 6;
        if (inRange) {
            sprite.move(0, 4);
        }

        inRange = sprite.getFrame() >= 6 & sprite.getFrame() < 9;
        if (inRange) {
            sprite.move(4, 0);
        }

        inRange = sprite.getFrame() >= 9 & sprite.getFrame() < 12;
        if (inRange) {
            sprite.move(-4, 0);
        }

    }

    /**
     * Runs once per tick from tick, in this order: idle frame reset, partner placed from the trail
     * recorded on earlier ticks, NPC depth sort, then at most one move. Directions are tried in
     * the order up, down, left, right.
     */
    public final void updatePlayer(MapSprite sprite) {
        // active still holds the previous tick's result here, so a hero that stopped last tick
        // gets the standing frame GameUtil.offsets[n] for its facing range n.
        if (!this.active) {
            boolean inRange = sprite.getFrame() >= 0 & sprite.getFrame() < 3;
            if (inRange) {
                sprite.setFrame(GameUtil.offsets[0]);
            }

            inRange = sprite.getFrame() >= 3 & sprite.getFrame() < 6;
            if (inRange) {
                sprite.setFrame(GameUtil.offsets[1]);
            }

            inRange = sprite.getFrame() >= 6 & sprite.getFrame() < 9;
            if (inRange) {
                sprite.setFrame(GameUtil.offsets[2]);
            }

            inRange = sprite.getFrame() >= 9 & sprite.getFrame() < 12;
            if (inRange) {
                sprite.setFrame(GameUtil.offsets[3]);
            }
        }

        // The partner is positioned before this tick's move, using samples recorded on earlier
        // ticks.
        boolean followPartner = this.active && BattleState.dualMode;
        if (followPartner) {
            this.placePartner(sprite, false);
        }

        this.game.depthSortNpcs(sprite);
        // When none of the four direction masks is held, active turns false, which stops encounter
        // rolls and partner following on the next tick.
        if (MainCanvas2.isHeld(268435460)) {
            this.moveUp(sprite);
            sprite.scrollCameraUp();
            this.active = true;
            this.recordHistory(sprite.getX(), sprite.getY(), sprite.getFrame());
        } else {
            if (MainCanvas2.isHeld(536871168)) {
                this.moveDown(sprite);
                sprite.scrollCameraDown();
                this.active = true;
                this.recordHistory(sprite.getX(), sprite.getY(), sprite.getFrame());
                return;
            }

            if (MainCanvas2.isHeld(1073741840)) {
                this.moveLeft(sprite);
                sprite.scrollCameraLeft();
                this.active = true;
                this.recordHistory(sprite.getX(), sprite.getY(), sprite.getFrame());
            } else {
                if (MainCanvas2.isHeld(-2147483584)) {
                    this.moveRight(sprite);
                    sprite.scrollCameraRight();
                    this.recordHistory(sprite.getX(), sprite.getY(), sprite.getFrame());
                    this.active = true;
                    return;
                }

                this.active = false;
            }
        }
    }

    /**
     * Returns 1 when the partner is lower on screen (greater y), 2 when it is higher, and -1 when
     * they are level; insertLayers inserts nothing for -1.
     */
    private int getVerticalDirection(MapSprite sprite) {
        return this.game.partner.getY() > sprite.getY() ? 1 : (this.game.partner.getY() < sprite.getY() ? 2 : -1);
    }

    /**
     * shifted is passed through to insertLayers, where it raises both layer indices by one.
     */
    private void placePartner(MapSprite sprite, boolean shifted) {
        this.game.partner.setFrame(this.frameHistory[0]);
        this.game.partner.setPosition(this.xHistory[0], this.yHistory[0]);
        this.insertLayers(sprite, shifted);
    }

    /**
     * Orders partner and hero by y. The one with greater y takes the smaller index of the pair.
     * The indices start at 1 instead of 0 when frontLayer exists or shifted is true, and equal y
     * leaves the order unchanged.
     */
    public final void insertLayers(MapSprite sprite, boolean shifted) {
        if (BattleState.dualMode) {
            switch (this.getVerticalDirection(sprite)) {
                case 1:
                    boolean bottom = this.game.frontLayer == null && !shifted;
                    if (bottom) {
                        this.game.layers.insert(this.game.partner, 0);
                        this.game.layers.insert(this.game.hero, 1);
                    } else {
                        this.game.layers.insert(this.game.partner, 1);
                        this.game.layers.insert(this.game.hero, 2);
                    }
                    break;
                case 2:
                    boolean bottomBelow = this.game.frontLayer == null && !shifted;
                    if (bottomBelow) {
                        this.game.layers.insert(this.game.partner, 1);
                        this.game.layers.insert(this.game.hero, 0);
                    } else {
                        this.game.layers.insert(this.game.partner, 2);
                        this.game.layers.insert(this.game.hero, 1);
                    }
            }

        }
    }

    /**
     * NPCs without talk ids (quest NPCs) open dialog pattern. Before that, a mission reward is paid if
     * the mission is in state 3 and the event log has an entry with index missionCount and slot at
     * least missionTarget. Other NPCs open a talk script, unless talkIds[0] is -1, in which
     * case nothing changes. A pattern with no mission entry, like any exception, is printed and
     * leaves the scene id as it was.
     */
    private void handleHit(PatrolSprite npc) {
        try {
            if (npc.isQuestNpc()) {
                DialogPanel.setCurrentDialogId(npc.pattern);
                MissionData mission;
                if ((mission = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(npc.pattern))).state == 3) {
                    for (int i = 0; i < BattleState.eventLog.size(); ++i) {
                        StageConfig entry;
                        // An entry counts when its index equals missionCount and its slot reaches
                        // missionTarget. State 5 marks the mission as rewarded.
                        if ((entry = (StageConfig) BattleState.eventLog.elementAt(i)).index == mission.missionCount & entry.slot >= mission.missionTarget) {
                            this.rewardId = npc.pattern;
                            mission.state = 5;
                            BattleState.effectQueue.removeItem(mission.missionCount, mission.missionTarget);
                            BattleState.score += mission.prezi[0];
                            if (BattleState.dualMode) {
                                // Integer halving, so a prezi[1] of 25 gives each combatant 12.
                                int exp = mission.prezi[1] / 2;
                                BattleState.combatants[0].addExp(exp);
                                BattleState.combatants[1].addExp(exp);
                            } else {
                                BattleState.combatants[0].addExp(mission.prezi[1]);
                            }

                            // prezi holds (item id, count) pairs from index 2 onward, and (length
                            // - 1) / 2 sets the loop count. For example, a length of 6 gives 2
                            // pairs, at indices 2-3 and 4-5.
                            for (int j = 0; j < (mission.prezi.length - 1) / 2; ++j) {
                                StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(mission.prezi[2 + j * 2]));
                                BattleState.effectQueue.addItem(item, mission.prezi[3 + j * 2]);
                            }
                        }
                    }
                }

                // State 2 makes SceneManager paint the dialog panel and send it the input.
                SceneManager.setState(2);
            } else {
                if (npc.talkIds[0] == -1) {
                    return;
                }

                // Talk path: loads the NPC's talk ids into the script, sets the talk state from
                // npc.kind, and switches SceneManager to state 1, the talk screen.
                this.game.sceneManager.loadingScreen.setIndices(npc.talkIds);
                TalkScreen.setStateCode(npc.kind);
                ShopScreen.setRange(0, 45);
                SceneManager.setState(1);
            }

            // Both branches reach this line but the talkIds[0] == -1 return does not, so only an
            // opened talk or dialog freezes the hero.
            MapSprite.setSceneId(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void moveUp(MapSprite sprite) {
        // Uses the up frames (base 3), and steps only while the sprite's y is strictly greater
        // than the map's y. Each later check works on the position left by the one before it.
        sprite.setFrame(frameTable[this.frameIndex++ % 8] + 3);
        if (sprite.getY() > this.game.mapLayer.getY()) {
            // Every collision undoes the step: the overlay's filled cells under the collision
            // rectangle (as the cut-scene walker tests them; the host's pixel-level test cuts the
            // 3x4 frame sheet wrongly), a visible NPC, or any box. Opened boxes still block.
            sprite.move(0, -4);
            if (sprite.collidesWith(this.game.overlayLayer, false)) {
                sprite.move(0, 4);
            }

            if (this.game.npcs != null) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    if (this.game.npcs[i].isVisible() && sprite.collidesWith(this.game.npcs[i], false)) {
                        try {
                            // NPCs with a four-frame sequence turn to face the hero: frame 0 when
                            // hit moving up, 1 moving down, 3 moving left and 2 moving right.
                            if (this.game.npcs[i].getFrameSequenceLength() == 4) {
                                this.game.npcs[i].setFrame(0);
                            }

                            this.handleHit(this.game.npcs[i]);
                            sprite.move(0, 4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (this.game.boxLoader.items != null) {
                for (int i = 0; i < this.game.boxLoader.items.length; ++i) {
                    if (sprite.collidesWith(this.game.boxLoader.items[i], false)) {
                        // unlockedFlags is indexed by box kind, so boxes sharing a kind count as
                        // opened together. An unopened box starts the loot sequence: pickupPending
                        // and itemIndex are set, the box shows frame 0, and dropLoot fills its
                        // loot.
                        if (!BattleState.unlockedFlags[this.game.boxLoader.items[i].kind]) {
                            this.pickupPending = true;
                            MapSprite.setSceneId(2);
                            this.itemIndex = i;
                            this.game.boxLoader.items[this.itemIndex].setFrame(0);
                            this.game.boxLoader.items[this.itemIndex].dropLoot(BattleController.spawnPool);
                        }

                        sprite.move(0, 4);
                    }
                }
            }
        }

    }

    /**
     * Same tentative step as moveUp, using the down frames (base 0). The bound keeps the sprite's
     * bottom inside the map: with the map at y 0, a height of 320 and a 32-pixel sprite, a step is
     * taken only while y < 288, so from 284 the hero reaches 288 and stops.
     */
    private void moveDown(MapSprite sprite) {
        sprite.setFrame(frameTable[this.frameIndex++ % 8]);
        if (sprite.getY() < this.game.mapLayer.getY() + this.game.mapLayer.getHeight() - sprite.getHeight()) {
            sprite.move(0, 4);
            if (sprite.collidesWith(this.game.overlayLayer, false)) {
                sprite.move(0, -4);
            }

            if (this.game.npcs != null) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    if (this.game.npcs[i].isVisible() && sprite.collidesWith(this.game.npcs[i], false)) {
                        if (this.game.npcs[i].getFrameSequenceLength() == 4) {
                            this.game.npcs[i].setFrame(1);
                        }

                        this.handleHit(this.game.npcs[i]);
                        sprite.move(0, -4);
                    }
                }
            }

            if (this.game.boxLoader.items != null) {
                for (int i = 0; i < this.game.boxLoader.items.length; ++i) {
                    if (sprite.collidesWith(this.game.boxLoader.items[i], false)) {
                        if (!BattleState.unlockedFlags[this.game.boxLoader.items[i].kind]) {
                            this.pickupPending = true;
                            MapSprite.setSceneId(2);
                            this.itemIndex = i;
                            this.game.boxLoader.items[this.itemIndex].setFrame(0);
                            this.game.boxLoader.items[this.itemIndex].dropLoot(BattleController.spawnPool);
                        }

                        sprite.move(0, -4);
                    }
                }
            }
        }

    }

    /**
     * Left frames (base 6). Steps only while the sprite's x is greater than the map's x, and each
     * collision pushes it 4 pixels back to the right.
     */
    public final void moveLeft(MapSprite sprite) {
        sprite.setFrame(frameTable[this.frameIndex++ % 8] + 6);
        if (sprite.getX() > this.game.mapLayer.getX()) {
            sprite.move(-4, 0);
            if (sprite.collidesWith(this.game.overlayLayer, false)) {
                sprite.move(4, 0);
            }

            if (this.game.npcs != null) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    if (this.game.npcs[i].isVisible() && sprite.collidesWith(this.game.npcs[i], false)) {
                        if (this.game.npcs[i].getFrameSequenceLength() == 4) {
                            this.game.npcs[i].setFrame(3);
                        }

                        this.handleHit(this.game.npcs[i]);
                        sprite.move(4, 0);
                    }
                }
            }

            if (this.game.boxLoader.items != null) {
                for (int i = 0; i < this.game.boxLoader.items.length; ++i) {
                    if (sprite.collidesWith(this.game.boxLoader.items[i], false)) {
                        if (!BattleState.unlockedFlags[this.game.boxLoader.items[i].kind]) {
                            this.pickupPending = true;
                            MapSprite.setSceneId(2);
                            this.itemIndex = i;
                            this.game.boxLoader.items[this.itemIndex].setFrame(0);
                            this.game.boxLoader.items[this.itemIndex].dropLoot(BattleController.spawnPool);
                        }

                        sprite.move(4, 0);
                    }
                }
            }
        }

    }

    /**
     * Right frames (base 9). The bound keeps the sprite's right edge inside the map width, just as
     * moveDown's bound does for the height.
     */
    private void moveRight(MapSprite sprite) {
        sprite.setFrame(frameTable[this.frameIndex++ % 8] + 9);
        if (sprite.getX() < this.game.mapLayer.getX() + this.game.mapLayer.getWidth() - sprite.getWidth()) {
            sprite.move(4, 0);
            if (sprite.collidesWith(this.game.overlayLayer, false)) {
                sprite.move(-4, 0);
            }

            if (this.game.npcs != null) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    if (this.game.npcs[i].isVisible() && sprite.collidesWith(this.game.npcs[i], false)) {
                        System.out.println(this.game.npcs[i].isVisible());
                        if (this.game.npcs[i].getFrameSequenceLength() == 4) {
                            this.game.npcs[i].setFrame(2);
                        }

                        this.handleHit(this.game.npcs[i]);
                        sprite.move(-4, 0);
                    }
                }
            }

            if (this.game.boxLoader.items != null) {
                for (int i = 0; i < this.game.boxLoader.items.length; ++i) {
                    if (sprite.collidesWith(this.game.boxLoader.items[i], false)) {
                        if (!BattleState.unlockedFlags[this.game.boxLoader.items[i].kind]) {
                            this.pickupPending = true;
                            this.itemIndex = i;
                            this.game.boxLoader.items[this.itemIndex].setFrame(0);
                            this.game.boxLoader.items[this.itemIndex].dropLoot(BattleController.spawnPool);
                            MapSprite.setSceneId(2);
                        }

                        sprite.move(-4, 0);
                    }
                }
            }
        }

    }

    /**
     * Shows the loot entry that pickupStep selects for the box at itemIndex; a step past 2 keeps
     * the previous message. Draws nothing when MainCanvas.checkIntegrity0() is true.
     */
    public final void drawMessage(Graphics g) {
        StageConfig item = null;
        if (MainCanvas.checkIntegrity0()) {
            return;
        }

        switch (this.pickupStep) {
            case 0:
                this.message = "获得金钱" + this.game.boxLoader.items[this.itemIndex].loot[0];
                break;
            case 1:
                item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(this.game.boxLoader.items[this.itemIndex].loot[1]));
                this.message = "获得物品:" + item.label;
                break;
            case 2:
                item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(this.game.boxLoader.items[this.itemIndex].loot[2]));
                this.message = "获得物品:" + item.label;
        }

        // lineWidth is the width of a fixed sample string and serves as the wrap width. lines =
        // textWidth / lineWidth + 1, so a text 1.5 line widths wide takes 2 lines, and one exactly
        // lineWidth wide also counts as 2.
        int textWidth = GameUtil.font.stringWidth(this.message);
        int lineWidth = GameUtil.font.stringWidth("获得物:品九九九就");
        int lines = textWidth / lineWidth + 1;
        int textHeight = GameUtil.font.getHeight() * lines;
        // Centres the box on a 240-pixel width. The box is textHeight + 10 tall with its top at
        // 106 - textHeight, so its bottom always sits at y 116.
        int freeWidth = 240 - lineWidth;
        int top = 106 - textHeight;
        g.setClip(freeWidth >> 1, top, lineWidth + 10, textHeight + 10);
        g.setColor(6960400);
        g.fillRect(freeWidth >> 1, top, lineWidth + 10, textHeight + 10);
        ClipDraw.drawBorderPanel(g, this.arrowImages, this.borderImage, freeWidth >> 1, top, lineWidth + 10, textHeight + 10);
        // Text is white (16777215). A single line is centred by half the spare width, and anchor
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.setColor(16777215);
        if (lines > 1) {
            GameUtil.drawWrappedText(g, this.message, (freeWidth >> 1) + 5, top + 5, lineWidth + 10, GameUtil.font, 16777215);
        } else {
            g.drawString(this.message, (freeWidth >> 1) + (lineWidth - textWidth) / 2, top + 5, 20);
        }
    }

    /**
     * Each call with the confirm key held while pickupPending is true advances pickupStep, and the
     * pickup ends when it reaches loot.length. With three loot entries, the third advance
     * finishes: the scene returns to 3, the box's kind is marked unlocked so the box only blocks
     * from then on, and itemIndex and pickupStep reset to 0.
     */
    public final void checkPickupDone(MapSprite sprite) {
        try {
            boolean confirmed = MainCanvas2.isHeld(262176);
            if (confirmed) {
                if (this.pickupPending) {
                    ++this.pickupStep;
                    confirmed = this.pickupStep == this.game.boxLoader.items[this.itemIndex].loot.length;
                    if (confirmed) {
                        this.pickupPending = false;
                        MapSprite.setSceneId(3);
                        BattleState.unlockedFlags[this.game.boxLoader.items[this.itemIndex].kind] = true;
                        this.itemIndex = 0;
                        this.pickupStep = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the reward line for rewardId that rewardType selects. The box is the sample string's
     * width plus 10 and its height includes 10 pixels of padding, so its bottom sits at y 106. A
     * one-line message is centred by half the spare width; both cases are drawn in white through
     * GameUtil.drawWrappedText.
     */
    public final void drawReward(Graphics g) {
        StageConfig item = null;
        MissionData mission = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(this.rewardId));

        switch (this.rewardType) {
            case 0:
                this.message = "获得金钱:" + mission.prezi[0];
                break;
            case 1:
                this.message = "获得经验:" + mission.prezi[1];
                break;
            case 2:
                item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(mission.prezi[2]));
                this.message = "获得物品:" + item.label + ",数量*" + mission.prezi[3];
        }

        int textWidth = GameUtil.font.stringWidth(this.message);
        int boxWidth = GameUtil.font.stringWidth("获得物品:九九九就,,") + 10;
        int freeWidth = 240 - boxWidth;
        int lines = textWidth / boxWidth + 1;
        int boxHeight = GameUtil.font.getHeight() * lines + 10;
        int top = 106 - boxHeight;
        g.setClip(freeWidth >> 1, top, boxWidth, boxHeight);
        g.setColor(6960400);
        g.fillRect(freeWidth >> 1, top, boxWidth, boxHeight);
        ClipDraw.drawBorderPanel(g, this.arrowImages, this.borderImage, freeWidth >> 1, top, boxWidth, boxHeight);
        if (lines > 1) {
            GameUtil.drawWrappedText(g, this.message, (freeWidth >> 1) + 5, top + 5, boxWidth, GameUtil.font, 16777215);
        } else {
            GameUtil.drawWrappedText(g, this.message, (freeWidth >> 1) + (boxWidth - textWidth) / 2, top + 5, boxWidth, GameUtil.font, 16777215);
        }

    }
}
