/*
 * Abstract screen contract: loading in steps, painting and updating each frame, and releasing
 * resources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public abstract boolean step();

    public abstract void paint2(Graphics graphics);

    public abstract void update();

    public abstract void release();
}
