/*
 * Holds the map screen along with its talk, dialog, story and cut-scene layers, building them
 * across repeated step calls. It then routes painting, updating and input by the static
 * currentState. The map screen is painted and updated every frame, and the state adds at most one
 * layer on top; state 0 hands input to the map. Mission and goods tables are loaded once when the
 * class is initialised and are shared through static fields, which MoveController reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneManager extends Scene {
    public MainCanvas2 app;

    public MapScreen gameScreen = null;

    public TalkScreen talkScreen = null;

    public DialogPanel dialogPanel = null;

    /**
     * Static and shared. 0 is gameScreen input, 1 the talk screen, 2 the dialog panel, 4 the cut-scene
     * caption, and 5 the story overlay update. Callers elsewhere set it, for example
     * MoveController on NPC contact.
     */
    public static int currentState = 0;

    public TalkScript loadingScreen = null;

    public static MissionLoader2 dataLoader;

    public static GoodsLoader itemTable = null;

    public NpcLoader npcLoader;

    public MainCanvas cutScene;

    public StoryScene overlay;

    public static boolean loaded = false;

    /**
     * Counts the managers constructed; release does not decrease it.
     */
    public static int instanceCount;

    /**
     * Next loading stage for step, running from 0 to 6.
     */
    private int stepIndex;

    static {
        // Runs once per class load, so the goods and mission tables are filled before any
        // SceneManager is built and are shared by every instance.
        itemTable = new GoodsLoader();
        dataLoader = new MissionLoader2();
        dataLoader.loadMissions();
        itemTable.loadGoods();
        instanceCount = 0;
    }

    public SceneManager(MainCanvas2 app) {
        this.app = app;
        ++instanceCount;
    }

    /**
     * Performs one loading stage per call and returns false, so the caller keeps calling. Stage 6
     * resets stepIndex and returns true, which makes seven calls per load. An exception is printed
     * and stepIndex still advances, so a failed stage is skipped. Stage 5 depends on stage 0,
     * because the cut scene is given gameScreen.
     */
    public final boolean step() {
        try {
            switch (this.stepIndex) {
                case 0:
                    this.npcLoader = new NpcLoader();
                    this.npcLoader.loadNpcs(MapScreen.mapId);
                    this.gameScreen = null;
                    this.gameScreen = new MapScreen(this.app, this);
                    this.gameScreen.step();
                    break;
                case 1:
                    this.talkScreen = null;
                    this.talkScreen = new TalkScreen(this.app, this);
                    this.talkScreen.onEnter();
                    break;
                case 2:
                    this.dialogPanel = new DialogPanel(this.app, this);
                    this.dialogPanel.loadDialogImages();
                    break;
                case 3:
                    this.loadingScreen = new TalkScript();
                    this.loadingScreen.loadMap(MapScreen.mapId);
                    break;
                case 4:
                    // Music starts only when BattleState.musicOn is set. The player is kept in
                    // app.pauseHandler so that release can close it.
                    if (BattleState.musicOn) {
                        System.out.println("Cont.isMid" + BattleState.musicOn);
                        this.app.pauseHandler = new SoundPlayer("/res/mid/3.mid", 0, -1);
                        this.app.pauseHandler.play();
                    }
                    break;
                case 5:
                    // The overlay exists only when StartMenuScene.exitRequested is set, which is
                    // the same flag paint2 checks before painting it.
                    if (StartMenuScene.exitRequested) {
                        this.overlay = new StoryScene(this.app, this);
                        this.overlay.enter();
                    }

                    if (MainCanvas.isNormalMode()) {
                        this.cutScene = new MainCanvas(this, this.app, this.gameScreen);
                        this.cutScene.loadScene(MapScreen.mapId);
                    }
                    break;
                case 6:
                    this.stepIndex = 0;
                    System.out.println(new StringBuffer().append("GAMESCREEN-------").append(Runtime.getRuntime().freeMemory() / 1024L).append("KB11").toString());
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ++this.stepIndex;
        return false;
    }

    public static final void setState(int state) {
        currentState = state;
    }

    /**
     * The map is always painted first. State 4 needs cutScene, which is built only in normal
     * mode, and the story overlay is painted last.
     */
    public final void paint2(Graphics g) {
        this.gameScreen.paint2(g);
        switch (currentState) {
            case 1:
                this.talkScreen.render(g);
                break;
            case 2:
                this.dialogPanel.paintDialog(g);
                break;
            case 4:
                this.cutScene.paintCaption(g);
        }

        if (StartMenuScene.exitRequested & StoryScene.busy) {
            this.overlay.paint(g);
        }

    }

    /**
     * The map updates every frame. State 1 gets tick here and update in updateCurrent, state 2
     * gets only input, and states 4 and 5 get no input dispatch.
     */
    public final void update() {
        this.gameScreen.update();
        switch (currentState) {
            case 1:
                this.talkScreen.tick();
                break;
            case 4:
                this.cutScene.update();
                break;
            case 5:
                this.overlay.update();
        }

        this.updateCurrent();
    }

    /**
     * Releases each part that exists and clears its reference; dialogPanel is cleared in either
     * case. An exception is printed and skips every release after it.
     */
    public final void release() {
        try {
            if (this.gameScreen != null) {
                this.gameScreen.release();
                this.gameScreen = null;
            }

            if (this.talkScreen != null) {
                this.talkScreen.releaseImages();
                this.talkScreen = null;
            }

            if (this.dialogPanel != null) {
                this.dialogPanel.release();
            }

            this.dialogPanel = null;
            if (this.loadingScreen != null) {
                this.loadingScreen.release();
                this.loadingScreen = null;
            }

            if (this.app.pauseHandler != null) {
                this.app.pauseHandler.close();
                this.app.pauseHandler = null;
            }

            if (this.cutScene != null) {
                this.cutScene.clearBusy();
                this.cutScene = null;
            }

            System.gc();
            System.out.println(new StringBuffer().append(Runtime.getRuntime().freeMemory() / 1024L).append("KB").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches input for states 0 to 2; any other state gets none.
     */
    private void updateCurrent() {
        switch (currentState) {
            case 0:
                this.gameScreen.handleInput();
                break;
            case 1:
                this.talkScreen.update();
                break;
            case 2:
                this.dialogPanel.handleInput();
        }

    }
}
