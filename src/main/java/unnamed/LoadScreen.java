package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadScreen extends Scene {

    public MainCanvas2 game;
    public Image logo;
    public Image barFill;    // filled portion
    public Image barBackground;
    private int progress = 0; // 0-10 steps
    private boolean released = false;

    public LoadScreen(MainCanvas2 game) {
        this.game = game;
    }

    public final void release() {
        progress = 0;
        logo = null;
        barFill = null;
        barBackground = null;
        System.gc();
    }

    /**
     * Resets progress and released so the screen can be shown again. Images may come back null,
     * which paint2 checks; this always reports success.
     */
    public final boolean step() {
        progress = 0;
        released = false;
        logo = GameUtil.loadImage("/res/Load/load1.png");
        barFill = GameUtil.loadImage("/res/Load/load2.png");
        barBackground = GameUtil.loadImage("/res/Load/load3.png");
        return true;
    }

    public final void paint2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // Logo centered at y=20
        if (logo != null) {
            g.drawImage(logo, (240 - logo.getWidth()) >> 1, 20, Graphics.TOP | Graphics.LEFT);
        }

        // Background bar at y=180
        if (barBackground != null) {
            g.drawImage(barBackground, (240 - barBackground.getWidth()) >> 1, 180, Graphics.TOP | Graphics.LEFT);
        }

        // Filled portion with clip
        if (barFill != null) {
            // The bar is ten equal cells and the clip reveals one per progress step. For example,
            // a 200 px bar gives 20 px cells, so progress 4 shows 80 px.
            int cellW = barFill.getWidth() / 10;
            g.setClip((240 - barFill.getWidth()) >> 1, 180, cellW * progress, barFill.getHeight());
            g.drawImage(barFill, (240 - barFill.getWidth()) >> 1, 180, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Progress rises by one per call and stops at 10. The previous screen is released once, at
     * step 4; released prevents a second release.
     */
    public final void update() {
        try {
            progress++;
            if (progress > 10) {
                progress = 10;
            }
            // At progress 4, release previous screen
            if (progress == 4 && !released) {
                released = true;
                if (MainCanvas2.previousScreen == null) {
                    return;
                }
                MainCanvas2.previousScreen.release();
                System.gc();
                // Returning here delays building the next screen to a later update.
                return;
            }
            // When loading is done, init next screen
            if (released && MainCanvas2.nextScreen != null) {
                // This is retried on every update until step() returns true. Exceptions are only
                // printed so the loading loop keeps running.
                if (MainCanvas2.nextScreen.step()) {
                    MainCanvas2.currentScreen = MainCanvas2.nextScreen;
                    MainCanvas2.nextScreen = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
