/*
 * Builds and runs the walkable map scene, one map at a time, chosen by the static mapId. step()
 * loads that map's tile layers, NPCs, exit markers and box items into a LayerManager in
 * front-to-back order, then spawns the hero at a point chosen by the static entryMode. On each
 * tick, update() animates markers, moves patrolling NPCs, advances the fade counter and polls
 * checkZones. handleInput turns keys into movement, popup dismissal and screen changes, and paint2
 * draws the layers, HUD, fade and popups on a 240 by 320 screen. An exit sets fadeDirection to 1
 * and the destination's entryMode; once drawFade reports through fadingIn that the fade-out is
 * done, checkZones writes mapId and asks keyHandler for screen 4. saveState and entry mode 1 carry
 * the hero's position and scroll through MainCanvas2.timings while another screen is open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every size and position in the class assumes a 240 by 320 pixel screen. The clear in paint2, the
 * view window, the HUD corners, the popup centring, the fade grid and the small-room centring in
 * step() all use those two numbers directly, so a different screen size means changing each of
 * them.
 */
public final class MapScreen extends Scene implements LocationNames {

    /**
     * Static so the next map survives across screens. checkZones sets it just before
     * switchScreen(4), and step() reads it.
     */
    public static int mapId = 21;
    /**
     * Bottom tile layer of the current map. Every map case appends it last, so it draws under
     * everything else. Maps 25 and 26 also move it to centre a small room on screen.
     */
    public MapLayer mapLayer = null;
    /**
     * Second tile layer, built with the same size and tile sheet as mapLayer so their cells line
     * up. It is appended just before mapLayer, so it draws over the ground but under the hero,
     * NPCs and markers. Map 27 is the exception: there the markers go beneath it.
     */
    public MapLayer overlayLayer = null;
    /**
     * Third tile layer. In step() it is built only for maps 1, 3, 5, 9, 10, 12, 14, 21, 22, 23, 24
     * and 27, and it is appended first so it covers the hero. The box-item insert at the end of
     * step() tests it for null to choose index 3 or 2.
     */
    public MapLayer frontLayer = null;
    /**
     * Draw list for the whole scene. step() fills it, depthSortNpcs and the box-item code reorder
     * it with insert, and paint2 draws it through a view window placed at MainCanvas2.scrollX and
     * scrollY.
     */
    public LayerManager layers = null;
    /**
     * Player sprite, rebuilt from man.png on each step(). Its frame number also decides direction:
     * handleInput nudges the hero by frame groups of three, and syncPartner branches on frames 0,
     * 3, 6 and 9.
     */
    public MapSprite hero = null;
    /**
     * NPCs of the current map. Index i is placed from npcLoader.npcPositions[i], update() drives
     * fixed indices on some maps, and the dialogue zones read npcs[0].talkIds. Reordering an array
     * literal in step() therefore means changing all three places.
     */
    public PatrolSprite[] npcs = null;
    /**
     * Static like mapId, so it survives the screen switch. checkZones writes the spawn value the
     * destination map expects, handleInput writes 1 before leaving for screen 2, and step() reads
     * it once per build.
     */
    public static int entryMode = 0;
    /**
     * Images for this map's NPCs and for the qiehuan.png marker sheet. The index that holds the
     * marker sheet differs from map to map, so each case names its own index for the marker
     * sprites.
     */
    private Image[] npcImages = null;
    private Image manImage = null;
    private Image tileSheet = null;

    private Image womanImage = null;
    public MapSprite partner = null;

    /**
     * Screen switcher. checkZones asks it for screen 4 once a fade-out has finished, and
     * handleInput asks it for screen 2 after saving the hero's state.
     */
    public MainCanvas2 keyHandler;
    /**
     * Animated exit markers. Each is placed from the same GameUtil layout array that checkZones
     * tests for the map, and update() advances every one by a frame each tick. step() builds none
     * for maps 4 and 26.
     */
    public Sprite[] effectSprites = null;
    /**
     * Progress of the current fade. update() counts it up and drawFade reads it. Both directions
     * end once fadeStep << 1 reaches the 16-pixel cell size, so a fade lasts eight steps.
     */
    private int fadeStep = 0;
    /**
     * Fade flag that is read two ways. With fadeDirection 0, true means the fade-in is still
     * running, and drawFade clears it when the fade-in ends. With fadeDirection 1, false means the
     * fade-out is running and true means it has finished, which is the condition checkZones waits
     * for before switching maps.
     */
    public boolean fadingIn = true;
    /**
     * While true, handleInput ignores every key and paint2 skips drawFade. update() sets it back
     * to false on every tick once idleTicks has reached 20.
     */
    public boolean transitioning = false;
    public boolean showMessage = false;
    public boolean showNotice = false;
    public String message = " ";
    /**
     * 0 selects the fade-in and 1 the fade-out; with any other value drawFade draws nothing. The
     * field starts at 0, and every exit in checkZones sets it to 1.
     */
    public int fadeDirection;
    /**
     * Tick counter that update() raises to 20 and then leaves alone. From then on, transitioning
     * is cleared on each tick.
     */
    public long idleTicks;
    /**
     * Time of the last dodge-key press, read from MainCanvas.currentTime(). update() closes the
     * popup once the difference from the current time exceeds 2000.
     */
    public long toggleTime;
    /**
     * Visibility flag of the dodge-toggle popup.
     */
    public boolean dodgePopupShown;
    /**
     * update() reads its cutScene each tick, and the dialogue zones in checkZones use its
     * loadingScreen.
     */
    public SceneManager sceneManager;
    /**
     * Created in step() before the hero and disposed in release(). This class calls it for
     * walking, triggers, pickups, reward pages and the hero's layer placement, and paint2 borrows
     * its border images for every popup.
     */
    public MoveController moveController;
    /**
     * Loaded for mapId at the start of step(). Each row of npcPositions is a tile coordinate pair,
     * and row i belongs to npcs[i].
     */
    public NpcLoader npcLoader;
    /**
     * Loaded for mapId. The insert loop at the end of step() indexes items and itemPositions with
     * one counter, so itemPositions needs a row for every item.
     */
    public BoxLoader boxLoader;
    /**
     * Ten entries give a ten-tick loop when nextFrame runs once per tick. Frames 0 and 1 each show
     * for three ticks, and frames 2 and 3 for two ticks each.
     */
    public static final int[] frameSequence =
            { 0, 0, 0, 1, 1, 1, 2, 2, 3, 3 };

    /**
     * Stores the two collaborators and nothing else. No map exists until step() runs, so update,
     * paint2 and handleInput must not be called before it.
     */
    public MapScreen(MainCanvas2 keyHandler, SceneManager mgr) {
        this.keyHandler = keyHandler;
        this.sceneManager = mgr;
    }

    /**
     * Builds the scene for the current mapId from scratch. Loaders and shared sprites come first,
     * because every map case reads npcLoader.npcPositions and appends hero. One case per map then
     * fills the layers, and box items go in last. Any exception is printed and step() still
     * returns true. A failed load therefore leaves a partly built scene, and the return value
     * cannot tell it apart from a full one.
     */
    public final boolean step() {
        try {
            BattleSetup.configureStage();
            // Both loaders read mapId, so they describe the map about to be built. Their arrays
            // are read later, by the map case and by the box-item insert.
            boxLoader = new BoxLoader();
            boxLoader.loadBoxes(mapId);
            npcLoader = new NpcLoader();
            npcLoader.loadNpcs(mapId);

            manImage = GameUtil.loadImage("/res/man.png");

            // The partner sprite is rebuilt on every map from woman.png. placeHero either puts it
            // on the hero in dual mode or parks it off screen.
            womanImage = GameUtil.loadImage("/res/woman.png");
            partner = new MapSprite(womanImage, this);

            layers = new LayerManager();

            // Must exist before any placeHero call below. placeHero calls its insertLayers, and
            // syncPartner writes into its history arrays.
            moveController = new MoveController(this);

            hero = new MapSprite(manImage, this);

            // missionLoader is static and replaced here on each build. checkZones reads its
            // descriptions for the story-gated exits, and release() does not clear it.
            missionLoader = new MissionLoader();
            missionLoader.loadMissions();
            // HUD sheet. paint2 draws its two halves at the bottom corners.
            hudImage = GameUtil.loadImage("/res/zi.png");

            // One case per map id from 1 to 27, except map 26, which gets its own smaller case
            // further down. A mapId with no case builds nothing: the draw list stays empty and the
            // hero is never placed.
            switch (mapId) {
            case 1:
                // Map 1 uses three tile layers of 30 by 30 cells, all cut from one 16 by 16 tile
                // sheet, so their cells line up.
                tileSheet = GameUtil.loadImage("/res/Map/map_thorp.png");

                // Index 0 is the marker sheet. The NPC array below picks images by index, so
                // inserting an image here shifts every later reference.
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/qiehuan.png"),
                        GameUtil.loadImage("/res/npc/npc_luren.png"),
                        GameUtil.loadImage("/res/npc/npc_luren1.png"),
                        GameUtil.loadImage("/res/npc/npc_xiaohua.png"),
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/npc/npc_laotou.png"),
                        GameUtil.loadImage("/res/npc/gou.png"),
                        GameUtil.loadImage("/res/npc/ji.png") };

                mapLayer = new MapLayer(30, 30, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/thorp11.map"));
                overlayLayer = new MapLayer(30, 30, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/thorp12.map"));
                frontLayer = new MapLayer(30, 30, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/thorp13.map"));

                effectSprites = new Sprite[1];
                // The sheet is cut into four frames of width/4, matching the highest index 3 in
                // frameSequence. Sprite throws IllegalArgumentException if the image width is not
                // a multiple of the frame width, and that lands in the catch at the end of step().
                // The position comes from layoutAb, the same array checkZones tests for this map's
                // exits, shifted 5 left and 10 down. Moving an exit in that array moves its marker
                // too.
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAb[2] - 5, GameUtil.layoutAb[3] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                // Seven NPCs. Most frames are a quarter of the sheet width, which means four
                // columns. gou.png uses half the height for two rows, and ji.png uses thirds both
                // ways for a three by three grid, so its sheet's width and height must divide by
                // 3. Indices 5 and 6 are the two that update() moves on this map.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[3],
                                npcImages[3].getWidth() >> 2,npcImages[3].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[5],  new int[] { 0, 1, 2, 3, 4, 5, 6 },
                                npcImages[5].getWidth() >> 2,
                                npcImages[5].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[2],
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight(), 1),

                        new PatrolSprite(
                                npcImages[2],  new int[] { 7 },
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[4],  new int[] { 8, 9 },
                                npcImages[4].getWidth() >> 2,
                                npcImages[4].getHeight(), 2),

                        new PatrolSprite(
                                npcImages[6],  new int[] { -1 },
                                npcImages[6].getWidth() >> 2,
                                npcImages[6].getHeight() >> 1, 0),

                        new PatrolSprite(
                                npcImages[7],  new int[] { -1 },
                                npcImages[7].getWidth()/3,
                                npcImages[7].getHeight()/3, 0)
                };
                // LayerManager paints index 0 on top, and append adds behind what is already
                // there. So the append order in every case runs front to back. frontLayer covers
                // the hero and NPCs, the effect sprites and overlayLayer come next, and mapLayer
                // is the bottom-most layer. Changing this order changes what draws over the hero.
                layers.append(frontLayer);
                layers.append(hero);
                // npcs[i] takes row i of npcLoader.npcPositions, given in 16-pixel tiles: a row of
                // {5, 3} puts the sprite at (80, 48). The loader needs at least as many rows as
                // the array has entries; otherwise the index runs past the end and step() stops in
                // its catch.
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(
                            npcLoader.npcPositions[i][0] * 16,
                            npcLoader.npcPositions[i][1] * 16);
                }
                layers.append(effectSprites[0]);
                layers.append(overlayLayer);
                layers.append(mapLayer);

                // Called once the layers are built and before the hero is placed. Every map case
                // calls it with 3, checkZones calls it with 2 when an exit or dialogue begins, and
                // handleInput sets 3 again after a popup is dismissed.
                MapSprite.setSceneId(3);
                // entryMode picks the spawn point. Most values select a group of four entries in a
                // GameUtil layout array, passed as x, y, scrollX and scrollY. 1 always restores
                // what saveState stored in MainCanvas2.timings. A value with no case leaves the
                // hero unplaced and the scroll unchanged. Each exit in checkZones sets the value
                // its destination expects; map 3's zone 1 sets 3, which lands here on
                // layoutB[8..11].
                switch (entryMode) {
                // Cases 0 and 2 set no frame, so the hero keeps the frame its freshly built sprite
                // starts with.
                case 0:
                    placeHero(
                            GameUtil.layoutB[0], GameUtil.layoutB[1],
                            GameUtil.layoutB[2], GameUtil.layoutB[3]);
                    break;
                // Restores what saveState stored: timings[2] is the frame, [0] and [1] the
                // position, and [3] and [4] the scroll. Every map case handles entry 1 this same
                // way.
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    placeHero(
                            GameUtil.layoutB[4], GameUtil.layoutB[5],
                            GameUtil.layoutB[6], GameUtil.layoutB[7]);
                    break;
                case 3:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutB[8], GameUtil.layoutB[9],
                            GameUtil.layoutB[10], GameUtil.layoutB[11]);
                    break;
                }

                break;
            case 2:
                // Map 2 is a 15 by 20 room with only two tile layers. No front layer is built
                // here, and the hero is appended first, so it draws over every other layer.
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/jiudian.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };

                // The single NPC uses the three-argument constructor, which takes no frame size.
                // It is npcs[0], whose talkIds checkZones hands to the loading screen when the
                // hero touches zone 2 on this map.
                npcs = new PatrolSprite[]{
                        new PatrolSprite(
                                npcImages[0],
                                 new int[] { 0 }, 2)
                };

                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16,
                        GameUtil.loadMap("/res/Map/room21.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/room22.map"));

                // On this map the hero ends up at index 0, and the NPC and marker sit below it.
                layers.append(hero);
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                // The marker takes the first two entries of layoutAc, the array checkZones tests
                // on this map, shifted 5 left and 10 down as on map 1.
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[1], npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAc[0] - 5, GameUtil.layoutAc[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Map 5's zone 2 sets entry 0 on the way here. Unlike map 1's case 0, this one
                // also sets a frame.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutC[0], GameUtil.layoutC[1],
                            GameUtil.layoutC[2], GameUtil.layoutC[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 3 is a 45 by 60 map with all three layers. Map 1's zone 2 arrives with entry 0,
            // map 4's zone 1 with entry 2, and a return from another screen with entry 1.
            case 3:
                tileSheet = GameUtil.loadImage("/res/Map/map_forest.png");

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/qiehuan.png"),
                        GameUtil.loadImage("/res/npc/npc_luren.png"),
                        GameUtil.loadImage("/res/npc/npc_luren1.png"),
                        GameUtil.loadImage("/res/npc/gou.png") };

                mapLayer = new MapLayer(45, 60, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/forest1.map"));
                overlayLayer = new MapLayer(45, 60, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/forest2.map"));
                frontLayer = new MapLayer(45, 60, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/forest3.map"));

                // Three NPCs. npcs[2], built from gou.png with two rows, is the one update() moves
                // on this map.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[1],
                                new int[] { 0, 1, 2, 3, 4, 5, 6 },
                                npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[2],
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight(), 2),

                        new PatrolSprite(
                                npcImages[3],
                                new int[] { -1 },
                                npcImages[3].getWidth() >> 2,
                                npcImages[3].getHeight() >> 1, 0)
                };
                // npcs[0] gets the list {0, 1, 2, 3} at every talkState except 1. At talkState 1
                // it keeps what its constructor set.
                if(TalkScreen.talkState != 1){npcs[0].talkIds = new int[] { 0, 1, 2, 3 };}

                layers.append(frontLayer);
                layers.append(hero);
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(
                            npcLoader.npcPositions[i][0] * 16,
                            npcLoader.npcPositions[i][1] * 16);
                }
                // Two markers cut from one sheet: [0] uses entries 2 and 3 of layoutAd, and [1]
                // uses entries 0 and 1. Both are created together and advanced together, so they
                // animate in step.
                effectSprites = new Sprite[2];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                effectSprites[1] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAd[2] - 5, GameUtil.layoutAd[3] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                effectSprites[1].setPosition(GameUtil.layoutAd[0] - 5, GameUtil.layoutAd[1] + 10);
                effectSprites[1].setFrameSequence(frameSequence);
                for(int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }

                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    // Map 1's zone 2 sets entry 0, so arriving from map 1 uses layoutD[0..3].
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutD[0], GameUtil.layoutD[1],
                            GameUtil.layoutD[2], GameUtil.layoutD[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                // Map 4's zone 1 sets entry 2, which places the hero at layoutD[4..7].
                case 2:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutD[4], GameUtil.layoutD[5],
                            GameUtil.layoutD[6], GameUtil.layoutD[7]);
                    break;
                }

                break;
            // Map 4 is 40 by 20 with no NPCs, no markers and no front layer. Before box items are
            // added, its draw list holds only the hero, overlayLayer and mapLayer. Exits on ten
            // other maps lead here, each with its own entry value.
            case 4:
                tileSheet = GameUtil.loadImage("/res/Map/map_world.png");

                mapLayer = new MapLayer(40, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/world11.map"));
                overlayLayer = new MapLayer(40, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/world12.map"));

                layers.append(hero);
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                // Entry sources: 0 from map 3's zone 2, 2 from map 5's zone 1, 3 from map 12's
                // zone 1, 4 from map 14's zone 1, 5 from map 21, 6 from either exit of map 22, 7
                // from map 23's zone 1, 8 from map 24 and 9 from map 27. Entry n from 2 up reads
                // four entries of layoutE starting at 4 × (n − 1); for example, entry 9 reads
                // layoutE[32..35].
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutE[0], GameUtil.layoutE[1],
                            GameUtil.layoutE[2], GameUtil.layoutE[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutE[4], GameUtil.layoutE[5],
                            GameUtil.layoutE[6], GameUtil.layoutE[7]);
                    break;
                // Entry 3 sets no frame, so here the hero keeps its sprite's starting frame.
                case 3:
                    placeHero(
                            GameUtil.layoutE[8], GameUtil.layoutE[9],
                            GameUtil.layoutE[10], GameUtil.layoutE[11]);
                    break;
                case 4:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutE[12], GameUtil.layoutE[13],
                            GameUtil.layoutE[14], GameUtil.layoutE[15]);
                    break;
                case 5:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutE[16], GameUtil.layoutE[17],
                            GameUtil.layoutE[18], GameUtil.layoutE[19]);
                    break;

                case 6:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutE[20], GameUtil.layoutE[21],
                            GameUtil.layoutE[22], GameUtil.layoutE[23]);
                    break;

                case 7:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutE[24], GameUtil.layoutE[25],
                            GameUtil.layoutE[26], GameUtil.layoutE[27]);
                    break;

                case 8:
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutE[28], GameUtil.layoutE[29],
                            GameUtil.layoutE[30], GameUtil.layoutE[31]);
                    break;

                case 9:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutE[32], GameUtil.layoutE[33],
                            GameUtil.layoutE[34], GameUtil.layoutE[35]);
                    break;
                }
                break;
            // Map 5 is a 52 by 36 map with three layers and seven NPCs. Its five exit zones lead
            // to maps 4, 2, 6, 8 and 9, and five different entry values bring the hero back.
            case 5:

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/qiehuan.png"),
                        GameUtil.loadImage("/res/npc/npc_fun.png"),
                        GameUtil.loadImage("/res/npc/npc_haizi.png"),
                        GameUtil.loadImage("/res/npc/npc_luren1.png"),
                        GameUtil.loadImage("/res/npc/npc_cai.png"),
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/npc/ji.png"),
                        GameUtil.loadImage("/res/npc/gou.png") };

                tileSheet = GameUtil.loadImage("/res/Map/map_town.png");

                mapLayer = new MapLayer(52, 36, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/town11.map"));
                overlayLayer = new MapLayer(52, 36, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/town12.map"));
                frontLayer = new MapLayer(52, 36, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/town13.map"));

                // Here frontLayer and hero are appended before the NPC array is built. The
                // resulting order is the same as on map 1.
                layers.append(frontLayer);
                layers.append(hero);

                // npcs[3], from npc_cai.png, gets an enlarged collision box and a talkState-gated
                // list below. npcs[5] and npcs[6] are the two NPCs update() moves on this map.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[1],
                                new int[] { 6 },
                                npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[2],
                                new int[] { -1 },
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[3],
                                npcImages[3].getWidth() >> 2,
                                npcImages[3].getHeight(), 3),

                        new PatrolSprite(
                                npcImages[4],
                                new int[] { 3, 4, 5 },
                                npcImages[4].getWidth() >> 2,
                                npcImages[4].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[5],
                                 new int[] { -1 },
                                npcImages[5].getWidth() >> 2,
                                npcImages[5].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[6],
                                new int[] { -1 },
                                npcImages[6].getWidth() /3,
                                npcImages[6].getHeight() / 3, 0),
                        new PatrolSprite(
                                npcImages[7],
                                new int[] { -1 },
                                npcImages[7].getWidth() >> 2,
                                npcImages[7].getHeight() >> 1, 0)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                // Grows the collision box by 20 pixels in width and height from its top-left
                // corner. Contact therefore registers up to 20 pixels right of and below the drawn
                // frame, but not to the left or above.
                npcs[3].defineCollisionRectangle(0, 0,
                        npcs[3].getWidth() + 20,
                        npcs[3].getHeight() + 20);
                // At any talkState other than 3, this NPC gets {-1} in place of its constructor
                // list.
                if(TalkScreen.talkState != 3){npcs[3].talkIds = new int[] {-1};}
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                // Marker at layoutAf entries 0 and 1. That is the array checkZones tests for this
                // map's zones.
                effectSprites[0].setPosition(GameUtil.layoutAf[0] - 5, GameUtil.layoutAf[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry sources for map 5: 0 from map 4's zone 2, 2 from map 2, 3 from map 6, 4
                // from map 8 and 5 from map 9. Cases 3 to 5 set no frame.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutF[0], GameUtil.layoutF[1],
                            GameUtil.layoutF[2], GameUtil.layoutF[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutF[4], GameUtil.layoutF[5],
                            GameUtil.layoutF[6], GameUtil.layoutF[7]);
                    break;
                case 3:
                    placeHero(
                            GameUtil.layoutF[8], GameUtil.layoutF[9],
                            GameUtil.layoutF[10], GameUtil.layoutF[11]);
                    break;
                case 4:

                    placeHero(
                            GameUtil.layoutF[12], GameUtil.layoutF[13],
                            GameUtil.layoutF[14], GameUtil.layoutF[15]);
                    break;
                case 5:

                    placeHero(
                            GameUtil.layoutF[16], GameUtil.layoutF[17],
                            GameUtil.layoutF[18], GameUtil.layoutF[19]);
                    break;
                }

                break;

            // Map 6 is a 25 by 20 room with one NPC, built from jiudian.png as on map 2. Its zone
            // 3 hands that NPC's talkIds to the loading screen.
            case 6:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/jiudian.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");

                mapLayer = new MapLayer(25, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/hotel11.map"));
                overlayLayer = new MapLayer(25, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/hotel12.map"));

                // The three-argument constructor again, so the sheet's frame size is not given
                // here.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { 0 }, 1)
                };

                layers.append(hero);
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[1], npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAg[0] - 5,
                        GameUtil.layoutAg[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry 0 comes from map 5's zone 3, and entry 2 from map 7's zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutG[0], GameUtil.layoutG[1],
                            GameUtil.layoutG[2], GameUtil.layoutG[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    placeHero(
                            GameUtil.layoutG[4], GameUtil.layoutG[5],
                            GameUtil.layoutG[6], GameUtil.layoutG[7]);
                    break;
                }

                break;
            // Map 7 is a 15 by 20 room with two tile layers, one marker and no NPCs.
            case 7:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/hotel21.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/hotel22.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                // The marker is shifted 10 down but not 5 left. Maps 7 to 16 and map 19 all skip
                // the left shift, and map 15 shifts down by 5 rather than 10.
                effectSprites[0].setPosition(GameUtil.layoutAh[0], GameUtil.layoutAh[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutH[0], GameUtil.layoutH[1],
                            GameUtil.layoutH[2], GameUtil.layoutH[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 8 has the same room build as map 6, with a shangren.png NPC. Its zone 2 calls
            // ShopScreen.setRange(17, 45) before starting the dialogue.
            case 8:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/shangren.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");

                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/arm11.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/arm12.map"));

                // npcs[0] is the NPC whose talkIds zone 2 passes on, so it must stay first in this
                // array.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                 new int[] { 0 }, 1)
                };

                layers.append(hero);
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[1],  npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAi[0],
                        GameUtil.layoutAi[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Map 5's zone 4 sets entry 0 for this room.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutI[0], GameUtil.layoutI[1],
                            GameUtil.layoutI[2], GameUtil.layoutI[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 9 is a 15 by 20 map with three layers, one NPC and two markers, both placed from
            // layoutAj.
            case 9:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/yahuan.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_town.png");

                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/mansion11.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/mansion12.map"));
                frontLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/mansion13.map"));

                // yahuan.png is cut into thirds across and quarters down, a grid of twelve frames.
                // Its width must divide by 3 and its height by 4.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { 0, 1, 2, 3, 4, 5,
                                        6, 7, 8, 9 },
                                npcImages[0].getWidth() / 3,
                                npcImages[0].getHeight() >> 2, 0)
                };
                layers.append(frontLayer);
                layers.append(hero);
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }

                // Trims 2 pixels off the left side of the collision box. The right edge stays at
                // the frame edge because the width shrinks by the same 2.
                npcs[0].defineCollisionRectangle(2, 0, npcs[0].getWidth() - 2,
                        npcs[0].getHeight());

                // Outside quest stage 2 this NPC is taken out entirely. It is hidden, removed from
                // the layer list, given the {-1} id list and a zero-size collision box. Hiding
                // matters beyond drawing: depthSortNpcs skips invisible NPCs, so it never
                // inserts this one back into layers.
                if (TalkScreen.talkState != 2) {
                    npcs[0].setVisible(false);
                    layers.remove(npcs[0]);
                    npcs[0].talkIds = new int[]{-1};
                    npcs[0].defineCollisionRectangle(0,0,0,0);
                }

                // Two markers, placed from entries 0 and 1 and from entries 2 and 3 of layoutAj,
                // with no horizontal shift.
                effectSprites = new Sprite[2];
                effectSprites[0] = new Sprite(
                        npcImages[1], npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAj[0],
                        GameUtil.layoutAj[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                effectSprites[1] = new Sprite(
                        npcImages[1], npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[1].setPosition(GameUtil.layoutAj[2],
                        GameUtil.layoutAj[3] + 10);
                effectSprites[1].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry 0 comes from map 5's zone 5, and entry 2 from map 15's zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutJ[0], GameUtil.layoutJ[1],
                            GameUtil.layoutJ[2], GameUtil.layoutJ[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutJ[4], GameUtil.layoutJ[5],
                            GameUtil.layoutJ[6], GameUtil.layoutJ[7]);
                    break;
                }

                break;
            // Map 10 is 30 by 20 with three layers and shares the map_paibang.png tile sheet with
            // map 12.
            case 10:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/caiyao.png"),
                        GameUtil.loadImage("/res/npc/npc_luren1.png"),
                        GameUtil.loadImage("/res/npc/gou.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_paibang.png");

                mapLayer = new MapLayer(30, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/jiangbian11.map"));
                overlayLayer = new MapLayer(30, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/jiangbian12.map"));
                frontLayer = new MapLayer(30, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/jiangbian13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                // npcs[2], from gou.png with two rows, is the NPC update() moves on this map.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[]{-1},
                                npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                new int[] { 0 },
                                npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[2],
                                new int[] { 1 },
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight() >> 1, 0)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[3], npcImages[3].getWidth() / 4,
                        npcImages[3].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAk[0],
                        GameUtil.layoutAk[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                // Entry 0 comes from map 12's zone 3, and entry 2 from map 11's zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutK[0], GameUtil.layoutK[1],
                            GameUtil.layoutK[2], GameUtil.layoutK[3]);

                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutK[4], GameUtil.layoutK[5],
                            GameUtil.layoutK[6], GameUtil.layoutK[7]);
                    break;
                }

                break;
            // Map 11 is 45 by 30 with two tile layers, so the hero is the top layer. It has two
            // NPCs and two markers.
            case 11:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/caiyao.png"),
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_burrow.png");

                mapLayer = new MapLayer(45, 30, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/dixia11.map"));
                overlayLayer = new MapLayer(45, 30, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/dixia12.map"));

                layers.append(hero);

                // The first NPC's image list starts at index 0, caiyao.png, the same sheet that
                // map 10's first NPC uses.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],

                                new int[] { 1, 2 },npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                new int[] { 0 },
                                npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 2)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                effectSprites = new Sprite[2];
                effectSprites[0] = new Sprite(
                        npcImages[2], npcImages[2].getWidth() / 4, npcImages[2].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAl[0],
                        GameUtil.layoutAl[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                effectSprites[1] = new Sprite(npcImages[2], npcImages[2].getWidth() / 4, npcImages[2].getHeight());
                effectSprites[1].setPosition(GameUtil.layoutAl[2],
                        GameUtil.layoutAl[3] + 10);
                effectSprites[1].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                // Entry 0 comes from map 10's zone 2, and entry 2 from map 15's zone 2. Entry 2
                // sets no frame.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutL[0], GameUtil.layoutL[1],
                            GameUtil.layoutL[2], GameUtil.layoutL[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    placeHero(
                            GameUtil.layoutL[4], GameUtil.layoutL[5],
                            GameUtil.layoutL[6], GameUtil.layoutL[7]);
                    break;
                }

                break;
            // Map 12 is 23 by 20 with three layers. Its exits lead to maps 4, 13 and 10, and the
            // two to maps 4 and 10 are gated by BattleState.lastSelected.
            case 12:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/bing.png"),
                        GameUtil.loadImage("/res/npc/zoulu2.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_paibang.png");

                mapLayer = new MapLayer(23, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/paibang11.map"));
                overlayLayer = new MapLayer(23, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/paibang12.map"));
                frontLayer = new MapLayer(23, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/paibang13.map"));
                layers.append(frontLayer);
                layers.append(hero);

                // Both NPCs use bing.png cut into four columns.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0], new int[] { 1 },
                                npcImages[0].getWidth()>>2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[0],
                                npcImages[0].getWidth() >> 2, npcImages[0].getHeight(), 4),
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                effectSprites = new Sprite[2];
                effectSprites[0] = new Sprite(
                        npcImages[2], npcImages[2].getWidth() / 4, npcImages[2].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAm[0],
                        GameUtil.layoutAm[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                effectSprites[1] = new Sprite(npcImages[2], npcImages[2].getWidth() / 4, npcImages[2].getHeight());
                effectSprites[1].setPosition(GameUtil.layoutAm[2],
                        GameUtil.layoutAm[3] + 10);
                effectSprites[1].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry 0 comes from map 4's zone 3, entry 2 from map 13 and entry 3 from map 10's
                // zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutM[0], GameUtil.layoutM[1],
                            GameUtil.layoutM[2], GameUtil.layoutM[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutM[4], GameUtil.layoutM[5],
                            GameUtil.layoutM[6], GameUtil.layoutM[7]);
                    break;
                case 3:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutM[8], GameUtil.layoutM[9],
                            GameUtil.layoutM[10], GameUtil.layoutM[11]);
                    break;
                }

                break;
            // Map 13 is 35 by 45 with two tile layers and three NPCs, two of them built from
            // 21.png.
            case 13:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/npc_luren.png"),
                        GameUtil.loadImage("/res/npc/21.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");

                mapLayer = new MapLayer(35, 45, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/paibang21.map"));
                overlayLayer = new MapLayer(35, 45, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/paibang22.map"));

                layers.append(hero);

                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { -1 },
                                npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                new int[] { -1 },
                                npcImages[1].getWidth()>>2,
                                npcImages[1].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                new int[]{0}, npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 2)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }

                // At talkState 4, npcs[0] gets a sixteen-entry list, 1 to 16.
                if(TalkScreen.talkState == 4){npcs[0].talkIds = new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};}

                // npcs[0] stays in the scene only while talkState is 4 and MainCanvas.sceneId is
                // at most 9. Otherwise it is hidden, dropped from the draw list and given a
                // zero-size collision box, as on map 9, while its talk list is left untouched.
                if(MainCanvas.sceneId > 9 || TalkScreen.talkState != 4) {
                    npcs[0].setVisible(false);
                    layers.remove(npcs[0]);
                    npcs[0].defineCollisionRectangle(0, 0, 0, 0);
                }

                // npcs[1] gets {17, 18, 19} only at talkState 5. Unlike npcs[0], it is never
                // hidden.
                if(TalkScreen.talkState == 5){npcs[1].talkIds = new int[] {17,18,19};}
                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[2], npcImages[2].getWidth() / 4, npcImages[2].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAn[0],
                        GameUtil.layoutAn[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutN[0], GameUtil.layoutN[1],
                            GameUtil.layoutN[2], GameUtil.layoutN[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }
                break;
            // Map 14 is 45 by 36 with three layers. Its five exits lead back to map 4 and into
            // maps 16 to 19, and each of those maps returns here with its own entry value.
            case 14:
                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/bing2.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_changxin.png");

                mapLayer = new MapLayer(45, 36, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin11.map"));
                overlayLayer = new MapLayer(45, 36, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/changxin12.map"));
                frontLayer = new MapLayer(45, 36, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                // Both NPCs use bing2.png cut into two columns, so that sheet's width must be
                // even.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { -1 },
                                npcImages[0].getWidth() >> 1,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[0],
                                new int[] { -1 },
                                npcImages[0].getWidth() >> 1,
                                npcImages[0].getHeight(), 0),

                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }
                // npcs[0] appears only at talkState 6. At any other state it is hidden, removed
                // from the draw list and given a zero-size collision box, while npcs[1] always
                // stays.
                if(TalkScreen.talkState == 6){npcs[0].talkIds = new int[] {0,1,2,3};}
                else {
                    npcs[0].setVisible(false);
                    layers.remove(npcs[0]);
                    npcs[0].defineCollisionRectangle(0, 0, 0, 0);
                }

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[1], npcImages[1].getWidth() / 4, npcImages[1].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAo[0],
                        GameUtil.layoutAo[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                // Entry sources: 0 from map 4's zone 4, and 2, 3, 4 and 5 from maps 16, 17, 18 and
                // 19 in that order.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutO[0], GameUtil.layoutO[1],
                            GameUtil.layoutO[2], GameUtil.layoutO[3]);
                    break;

                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;

                case 2:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutO[4], GameUtil.layoutO[5],
                            GameUtil.layoutO[6], GameUtil.layoutO[7]);
                    break;

                case 3:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutO[8], GameUtil.layoutO[9],
                            GameUtil.layoutO[10], GameUtil.layoutO[11]);
                    break;
                case 4:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutO[12], GameUtil.layoutO[13],
                            GameUtil.layoutO[14], GameUtil.layoutO[15]);
                    break;
                case 5:
                    placeHero(
                            GameUtil.layoutO[16], GameUtil.layoutO[17],
                            GameUtil.layoutO[18], GameUtil.layoutO[19]);
                    break;

                }
                break;
            // Map 15 is 60 by 36 on the map_burrow.png sheet, with two tile layers, two markers
            // and no NPCs.
            case 15:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_burrow.png");

                mapLayer = new MapLayer(60, 36, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/dixia31.map"));
                overlayLayer = new MapLayer(60, 36, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/dixia32.map"));

                layers.append(hero);
                effectSprites = new Sprite[2];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                // This map shifts its markers 5 pixels down rather than 10, and not left at all.
                effectSprites[0].setPosition(GameUtil.layoutAp[0],
                        GameUtil.layoutAp[1] + 5);
                effectSprites[0].setFrameSequence(frameSequence);
                effectSprites[1] = new Sprite(npcImages[0],
                         npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                effectSprites[1].setPosition(GameUtil.layoutAp[2],
                        GameUtil.layoutAp[3] + 5);
                effectSprites[1].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                // Entry 0 comes from map 9's zone 2, and entry 2 from map 11's zone 2.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutP[0], GameUtil.layoutP[1],
                            GameUtil.layoutP[2], GameUtil.layoutP[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    placeHero(
                            GameUtil.layoutP[4], GameUtil.layoutP[5],
                            GameUtil.layoutP[6], GameUtil.layoutP[7]);
                    break;
                }

                break;
            // Maps 16 to 19 are 15 by 20 rooms reached from map 14. Each has one marker and no
            // NPCs, and each returns to map 14 through zone 1 with a different entry value.
            case 16:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin21.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/changxin22.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAq[0],
                        GameUtil.layoutAq[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutQ[0], GameUtil.layoutQ[1],
                            GameUtil.layoutQ[2], GameUtil.layoutQ[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 17's zone 1 returns to map 14 with entry 3.
            case 17:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin31.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/changxin32.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAr[0] - 5,
                        GameUtil.layoutAr[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutR[0], GameUtil.layoutR[1],
                            GameUtil.layoutR[2], GameUtil.layoutR[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 18's zone 1 returns to map 14 with entry 4.
            case 18:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin31.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/changxin32.map"));

                layers.append(hero);
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAs[0] - 5, GameUtil.layoutAs[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[2]);
                    placeHero(
                            GameUtil.layoutS[0], GameUtil.layoutS[1],
                            GameUtil.layoutS[2], GameUtil.layoutS[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 19's zone 1 returns to map 14 with entry 5.
            case 19:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(15, 20, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/changxin41.map"));
                overlayLayer = new MapLayer(15, 20, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/changxin42.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAt[0],
                        GameUtil.layoutAt[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutT[0], GameUtil.layoutT[1],
                            GameUtil.layoutT[2], GameUtil.layoutT[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // Map 20 is 40 by 27 on the map_burrow.png sheet. It is entered from map 22's zone 3
            // with entry 0, and its zone 1 leads back to map 22 with entry 2.
            case 20:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_burrow.png");
                mapLayer = new MapLayer(40, 27, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/dixia21.map"));
                overlayLayer = new MapLayer(40, 27, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/dixia22.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAu[0] - 5, GameUtil.layoutAu[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Only entries 0 and 1 are handled. Entry 0 is what map 22's zone 3 sets.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutU[0], GameUtil.layoutU[1],
                            GameUtil.layoutU[2], GameUtil.layoutU[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                break;
            // mapId's initial value is 21, so if nothing calls setMapId first, this is the first
            // map built. It is 40 by 37 with three layers and six NPCs.
            case 21:

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/npc_laotou.png"),
                        GameUtil.loadImage("/res/npc/npc_luren1.png"),
                        GameUtil.loadImage("/res/npc/npc_fun.png"),
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/npc/gou.png"),
                        GameUtil.loadImage("/res/npc/npc_haizi.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };

                tileSheet = GameUtil.loadImage("/res/Map/map_wasteland.png");

                mapLayer = new MapLayer(40, 37, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/wasteland11.map"));
                overlayLayer = new MapLayer(40, 37, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/wasteland12.map"));
                frontLayer = new MapLayer(40, 37, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/wasteland13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                // npcs[4], from gou.png with two rows, is the NPC update() moves on this map.
                // npcs[1] and npcs[2] use the constructor without an array.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { -1 },
                                npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                npcImages[1].getWidth() >> 2, npcImages[1].getHeight(), 5),

                        new PatrolSprite(
                                npcImages[2],
                                npcImages[2].getWidth() >> 2, npcImages[2].getHeight(), 6),

                        new PatrolSprite(
                                npcImages[3],
                                new int[] { 3 },
                                npcImages[3].getWidth() >> 2,
                                npcImages[3].getHeight(), 2),

                        new PatrolSprite(
                                npcImages[4],
                                new int[] { 1, 2 },
                                npcImages[4].getWidth() >> 2,
                                npcImages[4].getHeight() >> 1, 0),

                        new PatrolSprite(
                                npcImages[5],
                                new int[] { 0 },
                                npcImages[5].getWidth() >> 2,
                                npcImages[5].getHeight(), 0)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }

                // At talkState 7, npcs[0] gets {4, 5}; at other states it keeps what its
                // constructor set.
                if(TalkScreen.talkState == 7){npcs[0].talkIds = new int[] {4,5};}

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[6], npcImages[6].getWidth() / 4,
                        npcImages[6].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAv[0] - 5, GameUtil.layoutAv[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // With entryMode at its initial 0, this map is built at layoutV[0..3] with frame
                // offsets[3]. Map 4's zone 5 also sets entry 0 when leading here.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutV[0], GameUtil.layoutV[1],
                            GameUtil.layoutV[2], GameUtil.layoutV[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;

                }

                break;
            // Map 22 is 65 by 50 with three layers. Its zones 1 and 2 both lead to map 4 with
            // entry 6, and zone 3 leads to map 20.
            case 22:

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/npc_laotou.png"),
                        GameUtil.loadImage("/res/npc/npc_fun.png"),
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/npc/npc_haizi.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_shamo.png");

                mapLayer = new MapLayer(65, 50, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/shamo11.map"));
                overlayLayer = new MapLayer(65, 50, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/shamo12.map"));
                frontLayer = new MapLayer(65, 50, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/shamo13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                // Four NPCs. None is moved by update() on this map.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { -1 },
                                npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 0),

                        new PatrolSprite(
                                npcImages[1],
                                npcImages[1].getWidth() >> 2,
                                npcImages[1].getHeight(), 7),

                        new PatrolSprite(
                                npcImages[2],
                                new int[] { 0 },
                                npcImages[2].getWidth() >> 2,
                                npcImages[2].getHeight(), 2),

                        new PatrolSprite(
                                npcImages[3],
                                new int[] { 1 },
                                npcImages[3].getWidth() >> 2,
                                npcImages[3].getHeight(), 0),
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }

                // At talkState 8, npcs[0] gets {2, 3, 4}.
                if(TalkScreen.talkState == 8){npcs[0].talkIds = new int[] {2,3,4};}

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[4], npcImages[4].getWidth() / 4,
                        npcImages[4].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAw[0] - 5, GameUtil.layoutAw[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry 0 comes from map 4's zone 6, and entry 2 from map 20's zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutW[0], GameUtil.layoutW[1],
                            GameUtil.layoutW[2], GameUtil.layoutW[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;

                case 2:
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutW[4], GameUtil.layoutW[5],
                            GameUtil.layoutW[6], GameUtil.layoutW[7]);
                    break;

                }

                break;
            // Map 23 is 30 by 50 with three layers and two NPCs; the hechang.png NPC uses the
            // three-argument constructor.
            case 23:

                npcImages = new Image[] {
                        GameUtil.loadImage("/res/npc/npc_shangren.png"),
                        GameUtil.loadImage("/res/npc/hechang.png"),
                        GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_xueshan.png");

                mapLayer = new MapLayer(30, 50, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/xueshan11.map"));
                overlayLayer = new MapLayer(30, 50, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/xueshan12.map"));
                frontLayer = new MapLayer(30, 50, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/xueshan13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                // npcs[1] is built without a frame size, so its sheet is cut by the constructor's
                // own rule.
                npcs = new PatrolSprite[] {
                        new PatrolSprite(
                                npcImages[0],
                                new int[] { 0 },
                                npcImages[0].getWidth() >> 2,
                                npcImages[0].getHeight(), 2),

                        new PatrolSprite(
                                npcImages[1],
                                new int[] { 1 }, 0)
                };
                for (int i = 0; i < npcs.length; i++) {
                    layers.append(npcs[i]);
                    npcs[i].setPosition(npcLoader.npcPositions[i][0]
                            * 16, npcLoader.npcPositions[i][1]
                            * 16);
                }

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[2], npcImages[2].getWidth() / 4,
                        npcImages[2].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAx[0] - 5, GameUtil.layoutAx[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Entry 0 comes from map 4's zone 7, and entry 2 from map 25's zone 1.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutX[0], GameUtil.layoutX[1],
                            GameUtil.layoutX[2], GameUtil.layoutX[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                case 2:
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutX[4], GameUtil.layoutX[5],
                            GameUtil.layoutX[6], GameUtil.layoutX[7]);
                    break;
                }

                break;
            // npcImages is sized for two, but index 1 is filled only at talkState 9. That is the
            // only state in which this case builds an NPC; at other states npcs is not assigned
            // here.
            case 24:
                npcImages = new Image[2];
                npcImages[0] = GameUtil.loadImage("/res/qiehuan.png");
                tileSheet = GameUtil.loadImage("/res/Map/map_forest.png");

                mapLayer = new MapLayer(40, 30, tileSheet, 16,
                        16, GameUtil.loadMap("/res/Map/hu11.map"));
                overlayLayer = new MapLayer(40, 30, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/hu12.map"));
                frontLayer = new MapLayer(40, 30, tileSheet, 16,
                        16, GameUtil.loadMap("/res/Map/hu13.map"));

                layers.append(frontLayer);
                layers.append(hero);

                if(TalkScreen.talkState == 9) {
                    npcImages[1] = GameUtil.loadImage("/res/she.png");

                    // The frame size is the whole image, so this sheet yields a single frame.
                    npcs = new PatrolSprite[] {
                            new PatrolSprite(
                                    npcImages[1],
                                    new int[] { 0, 1, 2, 3, 4 },
                                    npcImages[1].getWidth(),
                                    npcImages[1].getHeight(), 0)
                    };
                    layers.append(npcs[0]);
                    npcs[0].setPosition(npcLoader.npcPositions[0][0]
                            * 16, npcLoader.npcPositions[0][1]
                            * 16);
                    // The collision box starts 30 pixels up and left of the sprite's corner and
                    // spans 100 by 100 pixels. Contact therefore registers well before the hero
                    // reaches the drawn frame.
                    npcs[0].defineCollisionRectangle(-30, -30, 100, 100);
                }

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4,
                        npcImages[0].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutAy[0] - 5, GameUtil.layoutAy[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                // Only entries 0 and 1 are handled. Map 4's zone 8 sets 0 when leading here.
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[3]);
                    placeHero(
                            GameUtil.layoutY[0], GameUtil.layoutY[1],
                            GameUtil.layoutY[2], GameUtil.layoutY[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }
                break;
            // Map 25 is a 10 by 10 room with two tile layers and one marker. Its layers are
            // centred on screen after the hero is placed.
            case 25:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_room.png");
                mapLayer = new MapLayer(10, 10, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/shimiao11.map"));
                overlayLayer = new MapLayer(10, 10, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/shimiao12.map"));
                layers.append(hero);

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());

                effectSprites[0].setPosition(GameUtil.layoutAz[0] - 5, GameUtil.layoutAz[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);
                for (int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(overlayLayer);
                layers.append(mapLayer);
                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutZ[0], GameUtil.layoutZ[1],
                            GameUtil.layoutZ[2], GameUtil.layoutZ[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                // Subtraction binds tighter than the shift, so each coordinate is (screen size −
                // layer size) >> 1. For a 160 by 160 layer, x = (240 − 160) >> 1 = 40 and y = (320
                // − 160) >> 1 = 80. overlayLayer is centred using mapLayer's size, which matches
                // because both are built the same size.
                mapLayer.setPosition(240 - mapLayer.getWidth() >> 1, 320 - mapLayer.getHeight() >> 1);
                overlayLayer.setPosition(240 - mapLayer.getWidth() >> 1, 320 - mapLayer.getHeight() >> 1);
                break;

            // Map 26 builds only two tile layers and the hero, with no NPCs and no markers, and
            // places the hero from layoutZ as map 25 does. checkZones has no case for this map.
            case 26:
                tileSheet = GameUtil.loadImage("/res/Map/map_wasteland.png");
                mapLayer = new MapLayer(15, 15, tileSheet, 16,
                        16, GameUtil.loadMap(
                                "/res/Map/jitan11.map"));
                overlayLayer = new MapLayer(15, 15, tileSheet,
                        16, 16,
                        GameUtil.loadMap("/res/Map/jitan12.map"));


                layers.append(hero);

                layers.append(overlayLayer);
                layers.append(mapLayer);

                MapSprite.setSceneId(3);
                switch (entryMode) {
                case 0:
                    hero.setFrame(GameUtil.offsets[1]);
                    placeHero(
                            GameUtil.layoutZ[0], GameUtil.layoutZ[1],
                            GameUtil.layoutZ[2], GameUtil.layoutZ[3]);
                    break;
                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;
                }

                // Same centring as map 25. A 240 by 240 layer lands at (0, 40).
                mapLayer.setPosition(240 - mapLayer.getWidth() >> 1, 320 - mapLayer.getHeight() >> 1);
                overlayLayer.setPosition(240 - mapLayer.getWidth() >> 1, 320 - mapLayer.getHeight() >> 1);
                break;

            // Map 27 is 20 by 25 with three layers and one marker. Its marker is created and
            // positioned before any layer is appended.
            case 27:
                npcImages = new Image[] { GameUtil.loadImage("/res/qiehuan.png") };
                tileSheet = GameUtil.loadImage("/res/Map/map_forest.png");
                mapLayer = new MapLayer(
                        20, 25, tileSheet, 16, 16,
                        GameUtil.loadMap("/res/Map/houshan0.map"));
                overlayLayer = new MapLayer(
                        20, 25, tileSheet, 16, 16,
                        GameUtil.loadMap("/res/Map/houshan1.map"));
                frontLayer = new MapLayer(
                        20, 25, tileSheet, 16, 16,
                        GameUtil.loadMap("/res/Map/houshan2.map"));

                effectSprites = new Sprite[1];
                effectSprites[0] = new Sprite(
                        npcImages[0], npcImages[0].getWidth() / 4, npcImages[0].getHeight());
                effectSprites[0].setPosition(GameUtil.layoutBa[0] - 5, GameUtil.layoutBa[1] + 10);
                effectSprites[0].setFrameSequence(frameSequence);

                layers.append(frontLayer);
                layers.append(hero);
                // overlayLayer goes in before the marker here, so the marker draws beneath it,
                // unlike on every other map with markers.
                layers.append(overlayLayer);
                for(int i = 0; i < effectSprites.length; i++) {
                    layers.append(effectSprites[i]);
                }
                layers.append(mapLayer);

                MapSprite.setSceneId(3);

                // Sets the frame for every entry value first; entry 1 then replaces it with the
                // saved frame.
                hero.setFrame(GameUtil.offsets[0]);
                switch (entryMode) {
                case 0:
                    // Entry 0 uses fixed numbers instead of a layout array: position (100, 100)
                    // and scroll (50, 20). Map 4's zone 9 arrives with entry 2, not 0.
                    placeHero(100, 100, 50, 20);
                    break;

                case 1:
                    hero.setFrame(MainCanvas2.timings[2]);
                    placeHero(
                            MainCanvas2.timings[0], MainCanvas2.timings[1],
                            MainCanvas2.timings[3], MainCanvas2.timings[4]);
                    break;

                case 2:
                    hero.setFrame(GameUtil.offsets[0]);
                    placeHero(
                            GameUtil.layoutAa[0], GameUtil.layoutAa[1],
                            GameUtil.layoutAa[2], GameUtil.layoutAa[3]);
                    break;

                }

                break;
            }

            // Box items go in last so their index counts against the finished layer list. Index 3
            // with frontLayer and 2 without skips the extra front layer, so with the order built
            // above the items land behind the hero. Each insert at the same index pushes earlier
            // items one place back, so later items draw in front. Item positions are used as
            // pixels, unlike the tile-unit NPC positions.
            if (boxLoader.items != null) {
                // Items are positioned after they are inserted. Nothing is painted until paint2,
                // so the order of these two calls does not matter.
                if (frontLayer != null) {
                    for (int i = 0; i < boxLoader.items.length; i++) {
                        layers.insert(boxLoader.items[i], 3);
                        boxLoader.items[i]
                                .setPosition(
                                        boxLoader.itemPositions[i][0]
                                        , boxLoader.itemPositions[i][1]
                                        );
                    }
                } else {
                    for (int i = 0; i < boxLoader.items.length; i++) {
                        layers.insert(boxLoader.items[i], 2);
                        boxLoader.items[i]
                                .setPosition(
                                        boxLoader.itemPositions[i][0]
                                        , boxLoader.itemPositions[i][1]
                                        );
                    }
                }
            }

        } catch (Exception e) {
            // Any failure anywhere in the build lands here. The stack trace is the only sign, and
            // the scene keeps whatever was built before the throw.
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Puts an NPC in front of the hero when the hero's feet are inside the NPC's vertical span and
     * the two overlap horizontally. For example, with the hero at y 100 and 32 tall and an NPC at
     * y 110 and 40 tall, dy is 22, inside (0, 40). If the x distance is also under the NPC's
     * width, the NPC moves to index 1 and the hero to index 2. Returns whether any NPC matched.
     */
    public final boolean depthSortNpcs(MapSprite hero) {
        boolean collided = false;
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                // Uses sprite heights and widths, not collision boxes, so a box changed with
                // defineCollisionRectangle does not affect this test.
                int dy = hero.getY() + hero.getHeight() - npcs[i].getY();
                // Invisible NPCs are skipped, which is how the hidden NPCs on maps 9, 13 and 14
                // stay out of the draw list.
                if ((null == npcs[i]) || !npcs[i].isVisible()
                        || !((dy > 0)
                        & (dy < npcs[i].getHeight())
                        & (Math.abs(hero.getX() - npcs[i]
                        .getX()) < npcs[i]
                        .getWidth()))) {
                    continue;
                }
                // LayerManager.insert first removes a layer that is already present, so these
                // calls move the hero and the NPC rather than adding copies. The NPC lands just
                // under whatever is at index 0, and above the hero. If several NPCs match, the
                // last one to match ends at index 1.
                layers.insert(hero, 2);
                layers.insert(npcs[i], 1);
                collided = true;
                // Called with true after each match; placeHero calls it with false.
                moveController.insertLayers(hero, true);
            }
        }
        return collided;
    }

    /**
     * Puts the hero at a spawn point and sets the camera. The position is set first because
     * syncPartner reads the hero's position and frame, and the scroll values go straight into
     * MainCanvas2 for paint2's view window. For example, arguments of (200, 300, 80, 140) put the
     * hero at (200, 300) with the window's top-left at (80, 140).
     */
    private void placeHero(int x, int y, int scrollX, int scrollY) {
        hero.setPosition(x, y);
        moveController.insertLayers(hero, false);
        syncPartner();
        // Outside dual mode syncPartner does nothing, and the partner is parked at (-100, -100),
        // left of and above any view window that starts at zero or more.
        if (!BattleState.dualMode) {
            partner.setPosition(-100, -100);
        }
        // The scroll is not clamped here; whatever the layout array or saved state holds becomes
        // the view window's corner.
        MainCanvas2.scrollX = scrollX;
        MainCanvas2.scrollY = scrollY;
    }

    /**
     * In dual mode, fills every slot of moveController's frame and position histories with the
     * hero's current state, then puts the partner on the hero with the same frame. The position
     * offset depends on the frame: 0 stores a point 5 above, 3 stores 5 below, 6 stores 5 right
     * and 9 stores 5 left. For example, a hero at (100, 200) with frame 6 fills xHistory with 105
     * and yHistory with 200.
     */
    private void syncPartner() {
        // The non-short-circuit & reads BattleState.dualMode even when partner is null; the null
        // test still guards the body.
        if (BattleState.dualMode & (null != partner)) {
            int i;
            // Each history array is filled up to its own length, so the three arrays need not be
            // the same size.
            for (i = 0; i < moveController.frameHistory.length; i++) {
                moveController.frameHistory[i] = hero.getFrame();
            }
            // Frames other than 0, 3, 6 and 9 match no case, so xHistory and yHistory keep their
            // old values.
            for (i = 0; i < moveController.xHistory.length; i++) {
                switch (hero.getFrame()) {
                case 0:
                    moveController.xHistory[i] = hero.getX();
                    break;
                case 3:
                    moveController.xHistory[i] = hero.getX();
                    break;
                case 6:
                    moveController.xHistory[i] = hero.getX() + 5;
                    break;
                case 9:
                    moveController.xHistory[i] = hero.getX() - 5;
                    break;
                }
            }
            for (i = 0; i < moveController.yHistory.length; i++) {
                switch (hero.getFrame()) {
                case 0:
                    moveController.yHistory[i] = hero.getY() - 5;
                    break;
                case 3:
                    moveController.yHistory[i] = hero.getY() + 5;
                    break;
                case 6:
                    moveController.yHistory[i] = hero.getY();
                    break;
                case 9:
                    moveController.yHistory[i] = hero.getY();
                    break;
                }
            }
            // The partner sits exactly on the hero, not at the offset point stored in the
            // histories.
            partner.setPosition(hero.getX(), hero.getY());
            partner.setFrame(hero.getFrame());
        }
    }

    /**
     * Static and replaced on each step(); checkZones reads its descriptions array for the gated
     * exits.
     */
    public static MissionLoader missionLoader = null;

    public Image hudImage = null;

    /**
     * Draws one frame in a fixed order: black clear, the layers through a 240 by 320 window at the
     * scroll point, the location name and HUD, the fade, then each popup that is up. Later items
     * cover earlier ones, so popups draw over the fade and the fade draws over the HUD.
     */
    public final void paint2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The window's top-left is the world point that appears at screen (0, 0), because the
        // layers are then painted at (0, 0).
        layers.setViewWindow(MainCanvas2.scrollX, MainCanvas2.scrollY, 240, 320);
        layers.paint(g, 0, 0);

        g.setFont(GameUtil.font);
        g.setColor(0xffffff);
        // locationNames is indexed by mapId, so it needs an entry at every id that can become
        // current. The text is right-aligned against x 240, one pixel from the top.
        g.drawString(LocationNames.locationNames[mapId], 240, 1, Graphics.RIGHT
                | Graphics.TOP);
        // Half the sheet width is passed as the piece width. Index 0 goes flush left and index 1
        // flush right, both touching the bottom edge; for an 80 by 30 sheet the two pieces start
        // at x 0 and x 200, y 290.
        ClipDraw.drawHorizontalFrame(g, hudImage, 0,
                hudImage.getWidth() >> 1, hudImage.getHeight(), 0,
                320 - hudImage.getHeight());
        ClipDraw.drawHorizontalFrame(g, hudImage, 1,
                hudImage.getWidth() >> 1, hudImage.getHeight(), 240 - hudImage.getWidth() / 2,
                320 - hudImage.getHeight());
        // While transitioning is set, the fade is not drawn, but update() still advances fadeStep.
        if (!transitioning) {
            drawFade(g);
        }
        // The pickup message draws under the other popups and the reward panel.
        if (moveController.pickupPending) {
            moveController.drawMessage(g);
        }
        if (showMessage) {
            g.setFont(GameUtil.font);
            int textWidth = GameUtil.font.stringWidth(message);
            // width of one eight-character line
            int unitWidth = GameUtil.font.stringWidth("你你你你你你你你");
            int bgWidth = unitWidth + 10;
            // Lines are counted by integer division plus one. With unitWidth 96, a 90-pixel
            // message gives 1 line, while a 96-pixel or 150-pixel one gives 2. The filled box is
            // 10 taller than bgHeight, so with bgY = 106 − bgHeight its bottom always sits at y
            // 116, whatever the line count.
            int lineCount = (textWidth / unitWidth) + 1;
            int bgHeight = (GameUtil.font.getHeight() * lineCount) + 10;
            int bgX = (240 - unitWidth) >> 1;
            int bgY = 106 - bgHeight;
            // The clip keeps the border panel inside the box. Each later popup sets its own clip
            // before drawing.
            g.setClip(bgX, bgY, bgWidth, bgHeight + 10);
            g.setColor(0x6A3510);
            g.fillRect(bgX, bgY, bgWidth, bgHeight + 10);
            ClipDraw.drawBorderPanel(g, moveController.arrowImages,
                    moveController.borderImage, bgX, bgY, bgWidth, bgHeight + 10);
            g.setColor(0xff0000);
            // A message that spans more than one unit goes to the wrapping routine, starting 5
            // pixels inside the box; a shorter one is centred across the box.
            if (lineCount > 1) {
                GameUtil.drawWrappedText(g, message, bgX + 5, bgY + 5,
                        bgWidth, GameUtil.font, 0xff0000);
            } else {
                // Centres by the measured width: in a 106-pixel box, a 60-pixel message starts 23
                // pixels in.
                int textX = bgX + (bgWidth - textWidth) / 2;
                int textY = bgY + 5;
                g.drawString(message, textX, textY, Graphics.LEFT
                        | Graphics.TOP);
            }
        }
        // The notice text is a constant, so the box is sized from that same string plus 10 pixels
        // and two font heights, and the text is centred within it.
        if (showNotice) {
            g.setFont(GameUtil.font);
            int bgWidth = GameUtil.font.stringWidth("收费练级地图，请先在商城开通") + 10;
            // Unlike the message box, this box has no extra 10 pixels of height, so its bottom
            // edge sits at y 106.
            int bgHeight = 2 * GameUtil.font.getHeight();
            int bgX = (240 - bgWidth) >> 1;
            int bgY = 106 - bgHeight;
            g.setClip(bgX, bgY, bgWidth, bgHeight);
            g.setColor(0x6A3510);
            g.fillRect(bgX, bgY, bgWidth, bgHeight);
            ClipDraw.drawBorderPanel(g, moveController.arrowImages,
                    moveController.borderImage, bgX, bgY, bgWidth, bgHeight);
            g.setColor(0xff0000);
            int textX = bgX + ((bgWidth - GameUtil.font.stringWidth("收费练级地图，请先在商城开通")) >> 1);
            int textY = bgY + 5;
            g.drawString("收费练级地图，请先在商城开通", textX, textY, Graphics.LEFT
                    | Graphics.TOP);
        }
        // The box width is measured from a string that pads the label with extra characters on
        // both sides, which leaves margin around whichever label is drawn.
        if (dodgePopupShown) {
            g.setFont(GameUtil.font);
            int bgWidth = GameUtil.font.stringWidth("111开启避怪功能111");
            int bgHeight = 2 * GameUtil.font.getHeight();
            int bgX = (240 - bgWidth) >> 1;
            int bgY = 106 - bgHeight;
            g.setClip(bgX, bgY, bgWidth, bgHeight);
            g.setColor(0x6A3510);
            g.fillRect(bgX, bgY, bgWidth, bgHeight);
            ClipDraw.drawBorderPanel(g, moveController.arrowImages,
                    moveController.borderImage, bgX, bgY, bgWidth, bgHeight);
            g.setColor(0xff0000);
            // The label follows MoveController.avoidMonsters, which handleInput flipped when the popup
            // opened.
            if (MoveController.avoidMonsters) {
                int textX = bgX + ((bgWidth - GameUtil.font.stringWidth("开启避怪功能")) >> 1);
                int textY = bgY + 5;
                g.drawString("开启避怪功能", textX, textY, Graphics.LEFT
                        | Graphics.TOP);
            } else {
                int textX = bgX + ((bgWidth - GameUtil.font.stringWidth("开启避怪功能")) >> 1);
                int textY = bgY + 5;
                g.drawString("关闭避怪功能", textX, textY, Graphics.LEFT
                        | Graphics.TOP);
            }
        }
        // Drawn last, so the reward panel covers every popup above.
        if (MoveController.rewardShown) {
            moveController.drawReward(g);
        }
    }

    /**
     * Draws the fade over a 16 by 21 grid of 16-pixel cells, which covers the whole 240 by 320
     * screen. The fade-in draws squares that shrink toward each cell's centre, with side 16 − 2 ×
     * fadeStep at offset fadeStep: step 0 is solid black, step 4 leaves 8-pixel squares, and step
     * 8 draws nothing.
     */
    private void drawFade(Graphics g) {
        // When this check returns true, nothing is drawn and this call changes neither fadeStep
        // nor fadingIn.
        if (MainCanvas.checkIntegrity1()) {
            return;
        }
        g.setColor(0);
        switch (fadeDirection) {
        case 0:
            if (!fadingIn) {
                break;
            } else {
                // Within one fade the squares never overlap, so the descending loop order has no
                // visible effect.
                for (int i = 20; i >= 0; i--) {
                    for (int j = 15; j >= 0; j--) {
                        g.fillRect(fadeStep + j * 16, fadeStep + i * 16, 16 - (fadeStep << 1), 16 - (fadeStep << 1));
                    }
                }
                // At step 8 the squares have side 0. The counter is reset for the next fade and
                // fadingIn is cleared, which ends the fade-in and stops update() from counting.
                if ((fadeStep << 1) >= 16) {
                    fadeStep = 0;
                    fadingIn = false;
                    return;
                }
                break;
            }
        case 1:
            if (fadingIn) {
                break;
            } else {
                // Fade-out: squares grow from the cell centre with side 2*fadeStep and fill the
                // cell at fadeStep 8. Setting fadingIn to true is the signal checkZones waits for
                // before switching maps.
                for (int i = 20; i >= 0; i--) {
                    for (int j = 15; j >= 0; j--) {
                        g.fillRect(j * 16 + 8 - fadeStep, i * 16 + 8 - fadeStep, fadeStep << 1, fadeStep << 1);
                    }
                }
                // Unlike the fade-in, the fade-out does not reset fadeStep. update() stops
                // counting because fadingIn is now true.
                if ((fadeStep << 1) >= 16) {
                    fadingIn = true;
                }
                break;
            }
        default:
            break;
        }
    }

    /**
     * One logic tick, in this order: unlock input after 20 ticks, move patrolling NPCs, animate
     * markers, advance the fade, start a triggered cut scene, test exit zones, then time out the
     * dodge popup. The zone test runs every tick, so while the hero stays on an exit it keeps
     * setting the fade-out until fadingIn turns true and the switch happens.
     */
    public final void update() {
        // Counts up to 20 and then stops, so the else branch clears transitioning on every tick
        // after that.
        if (idleTicks < 20) {
            idleTicks += 1;
        } else {
            transitioning = false;
        }
        // The indices name NPCs in the arrays step() builds for each map; on map 1, npcs[5] is
        // gou.png and npcs[6] is ji.png. In these calls every gou.png sprite gets 1 and every
        // ji.png sprite gets 2. Other maps move no NPC here.
        switch (mapId) {
        case 1:
            npcs[5].dispatchPatrol(hero, 1);
            npcs[6].dispatchPatrol(hero, 2);
            break;
        case 3:
            npcs[2].dispatchPatrol(hero, 1);
            break;
        case 5:
            npcs[5].dispatchPatrol(hero, 2);
            npcs[6].dispatchPatrol(hero, 1);
            break;
        case 10:
            npcs[2].dispatchPatrol(hero, 1);
            break;
        case 21:
            npcs[4].dispatchPatrol(hero, 1);
            break;
        }
        // nextFrame wraps back to the first entry of frameSequence after the tenth, so the markers
        // loop without a counter here.
        if (null != effectSprites) {
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i].nextFrame();
            }
        }
        // Counts only while a fade is running: the fade-in while fadingIn is true under direction
        // 0, and the fade-out while it is false under direction 1.
        if ((fadeDirection == 0) & fadingIn) {
            fadeStep++;
        }
        if (((fadeDirection == 1) & (!fadingIn))) {
            fadeStep++;
        }
        // The && means checkTrigger is called only when a cut scene exists.
        if ((sceneManager.cutScene != null)
                && sceneManager.cutScene.checkTrigger()) {
            sceneManager.cutScene.startAction();
        }
        // Tests the zones of the map this screen built. mapId changes inside checkZones only right
        // before switchScreen(4).
        checkZones(mapId);
        // Closes the popup on its own, even without a second key press.
        if (dodgePopupShown) {
            if (MainCanvas.currentTime() - toggleTime > 2000) {
                dodgePopupShown = false;
            }
        }
    }

    /**
     * Clears the references step() created, disposes moveController and asks for garbage
     * collection. The static mapId, entryMode and missionLoader are left alone, and they are what
     * the next step() reads. After this, update, paint2 and handleInput would hit null fields
     * until step() runs again.
     */
    public final void release() {
        try {
            npcs = null;
            mapLayer = null;
            overlayLayer = null;
            frontLayer = null;
            hero = null;
            layers = null;
            npcImages = null;
            effectSprites = null;
            manImage = null;
            tileSheet = null;
            // Disposed before the reference is dropped. A second release() call would throw on the
            // null here, and the catch would print it.
            moveController.dispose();
            moveController = null;
            npcLoader = null;
            // Asks the VM to collect now that the map's images and sprites are unreferenced.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads keys once per tick and does nothing while transitioning is set. Walking pauses while a
     * reward or message is up, but triggers, the dodge toggle, popup dismissal and the two screen
     * keys are still checked, in that order.
     */
    public final void handleInput() {
        if (!transitioning) {
            // Walking runs only when neither the reward nor the message is up. The notice does not
            // stop it.
            if (!MoveController.rewardShown & !showMessage) {
                moveController.tick(hero);
            }
            // Runs even while a popup is up.
            moveController.checkTrigger();
            // Works only once avoidBought is set. The first press shows the popup and flips
            // MoveController.avoidMonsters; a press while the popup is still up only closes it.
            // toggleTime restarts the 2000 ms timer either way, and resetKeys stops one hold from
            // toggling again on the next tick.
            if (MainCanvas2.isHeld(67108864)
                    && BattleState.avoidBought) {
                if (!dodgePopupShown) {
                    dodgePopupShown = true;
                    MoveController.avoidMonsters = !MoveController.avoidMonsters;
                } else {
                    dodgePopupShown = false;
                }
                toggleTime = MainCanvas.currentTime();
                MainCanvas2.resetKeys();
            }

            // One key mask dismisses the reward pages, the message and the notice. Each check is a
            // plain if against the key state read once, so a single press can close several popups
            // at once.
            if (MainCanvas2.isHeld(262176)) {
                if (MoveController.rewardShown) {
                    // Each press turns to the next reward page. The press that brings rewardType
                    // to 3 hides the panel and rewinds to 0, so three presses close it.
                    moveController.rewardType ++;
                    if(moveController.rewardType == 3){
                        MoveController.rewardShown = false;
                        moveController.rewardType = 0;
                    }
                    MainCanvas2.resetKeys();
                }
                if (showMessage) {
                    showMessage = false;
                    // Frames fall in groups: 0-2 nudge the hero 4 pixels up, 3-5 down, 6-8 right
                    // and anything higher left. Without the nudge, the next checkZones call would
                    // still find the hero in the zone and raise the message again.
                    if ((hero.getFrame() >= 0)
                            & (hero.getFrame() < 3))
                    {
                        hero.move(0, -4);
                    }
                    else if (hero.getFrame() < 6) {
                        hero.move(0, 4);
                    }
                    else if (hero.getFrame() < 9) {
                        hero.move(4, 0);
                    }
                    else {
                        hero.move(-4, 0);
                    }
                    MapSprite.setSceneId(3);
                    MainCanvas2.resetKeys();
                }
                // The same nudge as for the message, by frame group: frame 4 moves the hero 4
                // pixels down, and frame 10 moves it 4 pixels left.
                if(showNotice){
                    showNotice = false;
                    if ((hero.getFrame() >= 0)
                            & (hero.getFrame() < 3))
                    {
                        hero.move(0, -4);
                    }
                    else if (hero.getFrame() < 6) {
                        hero.move(0, 4);
                    }
                    else if (hero.getFrame() < 9) {
                        hero.move(4, 0);
                    }
                    else {
                        hero.move(-4, 0);
                    }
                    MapSprite.setSceneId(3);
                    MainCanvas2.resetKeys();
                }
            }

            // Saves the hero and switches to screen 2 with entryMode 1, so the next step()
            // restores the hero from timings. Blocked while the message is up.
            if (MainCanvas2.isHeld(65536) && !showMessage) {
                entryMode = 1;
                saveState();
                MapSprite.setSceneId(2);
                GameScreen.setMode(1);
                keyHandler.switchScreen(2);
            }
            // Same as the key above, but sets GameScreen.screenStage to 6 first.
            if (MainCanvas2.isHeld(131072) && !showMessage) {
                entryMode = 1;
                saveState();
                MapSprite.setSceneId(2);
                GameScreen.screenStage = 6;
                GameScreen.setMode(1);
                keyHandler.switchScreen(2);
            }

            // While a pickup is pending, keys are cleared after every tick, so held keys are not
            // carried into the next one.
            moveController.checkPickupDone(hero);
            if (moveController.pickupPending) {
                MainCanvas2.resetKeys();
            }
        }
    }

    /**
     * Writes a fresh six-slot record: position, frame, scroll and map id. step()'s entry case 1
     * reads slots 0 to 4 and never checks slot 5, so the restore is right only while mapId still
     * names the map the record came from.
     */
    public final void saveState() {
        // A new array each time, so any other holder of the old MainCanvas2.timings keeps the
        // previous values.
        MainCanvas2.timings = new int[6];
        MainCanvas2.timings[0] = hero.getX();
        MainCanvas2.timings[1] = hero.getY();
        MainCanvas2.timings[2] = hero.getFrame();
        MainCanvas2.timings[3] = MainCanvas2.scrollX;
        MainCanvas2.timings[4] = MainCanvas2.scrollY;
        MainCanvas2.timings[5] = mapId;
    }

    /**
     * Polled each tick with the current map. Each map tests the hero against its own GameUtil
     * layout array, and each case handles one zone number. A plain exit sets fadeDirection to 1,
     * the destination's entryMode and scene id 2, but switches only once fadingIn is true.
     * Touching an exit while the opening fade-in is still running therefore switches at once,
     * because fadingIn is already true then.
     */
    private void checkZones(int currentMap) {
        try {
            switch (currentMap) {
            case 1:
                // Map 1 has one exit, zone 2, leading to map 3.
                switch (hero.findTouchedZone(GameUtil.layoutAb)) {
                case 2:
                    // Story-gated exits compare BattleState.lastSelected with a threshold and
                    // otherwise show missionLoader.descriptions[lastSelected], which therefore needs an
                    // entry for every value below each threshold. The thresholds are 1 here, 2 on
                    // map 3, 4 on maps 5 and 9, 5 on map 15, 7 on map 12 and 8 on map 14.
                    if (BattleState.lastSelected > 0) {
                        fadeDirection = 1;
                        entryMode = 0;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 3;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        // When lastSelected is 0, this shows descriptions[0].
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    }
                    break;

                }
                break;

            case 2:
                // Map 2's zone 1 leads to map 5 with entry 2, and zone 2 starts a dialogue.
                switch (hero.findTouchedZone(GameUtil.layoutAc)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 5;
                        keyHandler.switchScreen(4);
                    }
                    break;

                // Dialogue zone. moveByFrame runs before saveState, so the saved position is the
                // one after that call, and entryMode 1 makes the next step() restore it.
                // npcs[0].talkIds goes to the loading screen, and the shop range 0 to 15 and talk
                // state code 2 are set before SceneManager.setState(1).
                case 2:
                    MoveController.moveByFrame(hero);
                    entryMode = 1;
                    saveState();
                    sceneManager.loadingScreen.setIndices(npcs[0].talkIds);
                    ShopScreen.setRange(0, 15);
                    TalkScreen.setStateCode( 2);
                    MapSprite.setSceneId(2);
                    SceneManager.setState(1);
                    break;
                }
                break;

            case 3:
                // Map 3's zone 1 returns to map 1 with no gate. Zone 2 goes to map 4 once
                // lastSelected is above 1.
                switch (hero.findTouchedZone(GameUtil.layoutAd)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 3;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 1;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    if (BattleState.lastSelected > 1) {
                        fadeDirection = 1;
                        entryMode = 0;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 4;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    }
                    break;
                }
                break;

            case 4:
                // Map 4 has nine zones. Zones 1 and 2 lead to maps 3 and 5 with no gate, zones 3
                // to 8 are gated by MainCanvas.sceneId, and zone 9 is gated by
                // BattleState.trainingMapOpen.
                switch (hero.findTouchedZone(GameUtil.layoutAe)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 3;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 5;
                        keyHandler.switchScreen(4);
                    }
                    break;

                // Zones 3 to 8 need MainCanvas.sceneId of at least 7, 11, 14, 19, 22 and 24 for
                // maps 12, 14, 21, 22, 23 and 24. Below the threshold, the same fixed refusal text
                // is shown. Unlike the lastSelected gates, these call setSceneId(2) in both
                // branches.
                case 3:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 7) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 12;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 4:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 11) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 14;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 5:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 14) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 21;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 6:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 19) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 22;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 7:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 22) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 23;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 8:
                    MapSprite.setSceneId(2);
                    if (MainCanvas.sceneId >= 24) {
                        fadeDirection = 1;
                        entryMode = 0;
                        if (fadingIn) {
                            mapId = 24;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showMessage = true;
                        message = "暂时不可进入";
                    }
                    break;

                case 9:
                    MapSprite.setSceneId(2);
                    // Zone 9 opens only after BattleState.trainingMapOpen. Otherwise it raises
                    // showNotice, the box drawn in paint2.
                    if(BattleState.trainingMapOpen){
                        fadeDirection = 1;
                        entryMode = 2;
                        if(fadingIn) {
                            mapId = 27;
                            keyHandler.switchScreen(4);
                        }
                    } else {
                        showNotice = true;
                    }
                    break;
                }
                break;

            case 5:
                // Map 5's zone 1 goes to map 4 once lastSelected is at least 4. Zones 2 to 5 lead
                // to maps 2, 6, 8 and 9 with entry 0.
                switch (hero.findTouchedZone(GameUtil.layoutAf)) {
                case 1:
                    // Written with the branches the other way round from map 1, but the rule
                    // matches: values below 4 show the description, and 4 and up pass.
                    if (BattleState.lastSelected < 4) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                       showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 2;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 4;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 2;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 3:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 6;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 4:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 8;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 5:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 9;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 6:
                // Map 6's zone 1 returns to map 5 with entry 3, and zone 3 starts a dialogue.
                switch (hero.findTouchedZone(GameUtil.layoutAg)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 3;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 5;
                        keyHandler.switchScreen(4);
                    }
                    break;

                // Touching zone 2 on map 6 does nothing.
                case 2:
                    break;

                // Dialogue like map 2's zone 2, but no shop range is set and the talk state code
                // is 1.
                case 3:
                    MoveController.moveByFrame(hero);
                    entryMode = 1;
                    saveState();
                    sceneManager.loadingScreen.setIndices(npcs[0].talkIds);
                    TalkScreen.setStateCode( 1);
                    MapSprite.setSceneId(2);
                    SceneManager.setState(1);
                    break;

                }

                break;

            case 7:
                // Map 7's only zone returns to map 6 with entry 2.
                switch (hero.findTouchedZone(GameUtil.layoutAh)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 6;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 8:
                // Map 8's zone 1 returns to map 5 with entry 4, and zone 2 starts a dialogue.
                switch (hero.findTouchedZone(GameUtil.layoutAi)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 4;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 5;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    // Same dialogue sequence as map 2's zone 2, but with the shop range 17 to 45.
                    MoveController.moveByFrame(hero);
                    entryMode = 1;
                    saveState();
                    sceneManager.loadingScreen.setIndices(npcs[0].talkIds);
                    ShopScreen.setRange(17, 45);
                    TalkScreen.setStateCode(2);
                    MapSprite.setSceneId(2);
                    SceneManager.setState(1);
                    break;
                }
                break;

            case 9:
                // Map 9's zone 1 returns to map 5 with entry 5. Zone 2 goes to map 15 once
                // lastSelected is at least 4.
                switch (hero.findTouchedZone(GameUtil.layoutAj)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 5;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 5;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    if (BattleState.lastSelected < 4) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 0;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 15;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;
                }
                break;

            case 10:
                // Map 10's zone 1 leads to map 12 with entry 3, and zone 2 to map 11 with entry 0,
                // both ungated.
                switch (hero.findTouchedZone(GameUtil.layoutAk)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 3;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 12;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 11;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 11:
                // Both of map 11's zones use entry 2 at their destinations, maps 10 and 15.
                switch (hero.findTouchedZone(GameUtil.layoutAl)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 10;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 15;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 12:
                // Zones 1 and 3 share the threshold 7; zone 2, to map 13, is open.
                switch (hero.findTouchedZone(GameUtil.layoutAm)) {
                case 1:
                    if (BattleState.lastSelected < 7) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 3;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 4;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 13;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 3:
                    if (BattleState.lastSelected < 7) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 0;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 10;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;
                }
                break;

            case 13:
                // Map 13's only zone returns to map 12 with entry 2.
                switch (hero.findTouchedZone(GameUtil.layoutAn)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 12;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 14:
                // Zone 1 is gated at lastSelected 8. Zones 2 to 5 lead into maps 16 to 19, each of
                // which comes back here with its own entry value from 2 to 5.
                switch (hero.findTouchedZone(GameUtil.layoutAo)) {
                case 1:
                    if (BattleState.lastSelected < 8) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 4;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 4;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 16;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 3:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 17;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 4:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 18;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 5:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 19;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 15:
                // Zone 1 is gated at lastSelected 5 and returns to map 9. Zone 2 leads to map 11
                // with no gate.
                switch (hero.findTouchedZone(GameUtil.layoutAp)) {
                case 1:
                    if (BattleState.lastSelected < 5) {
                        message = missionLoader.descriptions[BattleState.lastSelected];
                        showMessage = true;
                    } else {
                        fadeDirection = 1;
                        entryMode = 2;
                        MapSprite.setSceneId(2);
                        if (fadingIn) {
                            mapId = 9;
                            keyHandler.switchScreen(4);
                        }
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 11;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 16:
                // Map 16's zone 1 returns to map 14 with entry 2.
                switch (hero.findTouchedZone(GameUtil.layoutAq)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 14;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 17:
                // Map 17's zone 1 returns to map 14 with entry 3.
                switch (hero.findTouchedZone(GameUtil.layoutAr)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 3;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 14;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 18:
                // Map 18's zone 1 returns to map 14 with entry 4.
                switch (hero.findTouchedZone(GameUtil.layoutAs)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 4;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 14;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 19:
                // Map 19's zone 1 returns to map 14 with entry 5.
                switch (hero.findTouchedZone(GameUtil.layoutAt)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 5;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 14;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 20:
                // Map 20's zone 1 returns to map 22 with entry 2.
                switch (hero.findTouchedZone(GameUtil.layoutAu)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 22;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 21:
                // Map 21's zone 1 leads to map 4 with entry 5.
                switch (hero.findTouchedZone(GameUtil.layoutAv)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 5;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 4;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 22:
                // Zones 1 and 2 do the same thing: both return to map 4 with entry 6. Zone 3 leads
                // to map 20.
                switch (hero.findTouchedZone(GameUtil.layoutAw)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 6;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 4;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 6;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 4;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 3:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 20;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 23:
                // Zone 1 returns to map 4 with entry 7, and zone 2 leads into map 25.
                switch (hero.findTouchedZone(GameUtil.layoutAx)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 7;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 4;
                        keyHandler.switchScreen(4);
                    }
                    break;

                case 2:
                    fadeDirection = 1;
                    entryMode = 0;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 25;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 24:
                // Map 24's zone 1 returns to map 4 with entry 8.
                switch (hero.findTouchedZone(GameUtil.layoutAy)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 8;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 4;
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 25:
                // Map 25's zone 1 returns to map 23 with entry 2.
                switch (hero.findTouchedZone(GameUtil.layoutAz)) {
                case 1:
                    fadeDirection = 1;
                    entryMode = 2;
                    MapSprite.setSceneId(2);
                    if (fadingIn) {
                        mapId = 23;
                        // When MainCanvas.sceneId is exactly 23, leaving here also sets
                        // SceneManager.loaded before the switch.
                        if (MainCanvas.sceneId == 23) {
                            SceneManager.loaded = true;
                        }
                        keyHandler.switchScreen(4);
                    }
                    break;
                }
                break;

            case 27:
                // Map 27's zone 1 returns to map 4 with entry 9.
                switch (hero.findTouchedZone(GameUtil.layoutBa)) {
                case 1:
                    // While StoryScene.busy is set, the exit is ignored entirely: no fade starts
                    // and entryMode is not written.
                    if(StoryScene.busy) {
                        return;
                    } else {
                        fadeDirection = 1;
                        entryMode = 9;
                        MapSprite.setSceneId(2);
                        if(fadingIn) {
                            mapId = 4;
                            keyHandler.switchScreen(4);
                        }
                    }

                    break;
                }
                break;
            }
        } catch (Exception e) {
            // An exception from any zone case, such as a descriptions index outside the array, is
            // printed and the tick carries on.
            e.printStackTrace();
        }
    }

    /**
     * Sets the map the next step() will build. Unlike checkZones, it leaves entryMode as it is, so
     * a caller has to set that separately.
     */
    public static final void setMapId(int id) {
        mapId = id;
    }

}
