/*
 * Drives the game as a full-screen MIDP canvas. A background thread, started by the constructor,
 * updates and repaints the current Scene at most once per 60 ms frame. switchScreen swaps scenes
 * by showing a LoadScreen while the next Scene is built. Key and touch input go into the static
 * bit mask keys, and latchKeys copies it into prevKeys once per update, so isHeld answers from the
 * state captured at the start of the frame. Hiding the canvas or calling pause() replaces scene
 * drawing with a fixed pause screen until bit 0x10000 is held, and the pauseHandler sound is
 * stopped or restarted when music is on.
 */
package unnamed;

import com.MyMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas2 extends GameCanvas implements Runnable
{

    private Thread thread;
    private boolean running;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static Scene previousScreen = null;
    public static Scene nextScreen = null;
    public static Scene currentScreen = null;
    public Scene loadScreen;
    public SoundPlayer pauseHandler;
    public static int timings[] = new int[6];
    private boolean paused;
    /**
     * Size of keyCodes. It is declared before the static block, so it already holds 19 when that
     * block allocates the array.
     */
    private static int keyCount = 19;
    /**
     * Device key codes indexed by logical key. Entries 0 to 18 each map to one bit in keys, which
     * keyPressed sets and keyReleased clears.
     */
    private static int keyCodes[];
    /**
     * Snapshot of keys taken by latchKeys at the start of each update. isHeld reads only this, so
     * a press that arrives mid-frame is seen on the next update. pointerPressed sets its bits here
     * as well as in keys.
     */
    private static int prevKeys;
    /**
     * Live bit mask of the keys currently down, changed by the key and pointer callbacks.
     */
    private static int keys;
    /**
     * justPressed, justReleased and repeated hold edge bits gathered between two updates, and
     * latchKeys zeroes all three each frame.
     */
    private static int justPressed;
    private static int justReleased;
    private static int repeated;

    public MainCanvas2()
    {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
        // instead of suppressing them.
        super( false );
        thread = null;
        setFullScreenMode( true );
        // Each scene gets one step() right after it is built. Both currentScreen and loadScreen
        // exist before the thread starts, because run and paint use currentScreen without a null
        // check.
        currentScreen = new StartMenuScene( this );
        currentScreen.step();
        loadScreen = new LoadScreen( this );
        loadScreen.step();
        // Runs last so that the update loop only ever sees fully set-up scenes.
        startThread();
    }

    public final void switchScreen( int n )
    {
        try
        {
            // previousScreen keeps the scene being left. The LoadScreen becomes current at once,
            // so update and paint always have a scene while the next one is built.
            previousScreen = currentScreen;
            currentScreen = loadScreen;
            // Must run before loadScreen is replaced, because id 3 and unknown ids return the
            // current loadScreen. That is the same LoadScreen now being shown.
            nextScreen = createScreen( n );
            // A fresh LoadScreen is made ready for the next switch. If anything above throws, the
            // trace is printed, currentScreen stays on the LoadScreen, and nextScreen may still
            // hold its earlier value.
            loadScreen = new LoadScreen( this );
            loadScreen.step();
        } catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a screen id to a new Scene. Ids 1 and 7 both build a StartMenuScene, 2, 4, 5 and 6
     * build their own types, and 3 or any other id returns the existing loadScreen.
     */
    private Scene createScreen( int n )
    {
        Scene nextScene;
        switch ( n )
        {
            case 1:
                nextScene = new StartMenuScene( this );
                break;

            case 2:
                nextScene = new GameScreen( this );
                break;

            case 7:
                nextScene = new StartMenuScene( this );
                break;

            case 4:
                nextScene = new SceneManager( this );
                break;

            case 6:
                nextScene = new BattleScreen( this );
                break;

            case 5:
                nextScene = new ShopScreen( this );
                break;

            case 3:
            default:
                nextScene = loadScreen;
                break;
        }
        return nextScene;
    }

    public final void flushGraphics()
    {
        // Repaints a fixed 240 by 320 area rather than the canvas size. serviceRepaints blocks
        // until paint has run, so the frame is drawn before the loop measures its time.
        repaint( 0, 0, 240, 320 );
        serviceRepaints();
    }

    public final void paint( Graphics g )
    {
        if ( paused )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 320 );
            g.setColor( 16777215 );
            // Shift binds looser than minus, so this centres the string horizontally: with a
            // string width of 100, x is (240 - 100) >> 1 = 70.
            g.drawString( "\u6E38\u620F\u6682\u505C\u4E2D", 240 - g.getFont().stringWidth( "\u6E38\u620F\u6682\u505c\u4e2d" ) >> 1, 160, 0 );
            // Drawn 5 pixels in from the left and one font height plus 5 pixels above the bottom.
            g.drawString( "\u7ee7\u7eed", 5, ( 320 - g.getFont().getHeight() ) - 5, 0 );
        } else
        {
            currentScreen.paint2( g );
        }
    }

    /**
     * Keys are latched on both paths. While paused no scene runs. Holding bit 0x10000 (the
     * KEY_SELECT entry or a bottom-left touch) clears the pause, and the sound is restarted by
     * stopping it and then playing it.
     */
    private void updateGame()
    {
        if ( paused )
        {
            latchKeys();
            if ( isHeld( 0x10000 ) )
            {
                paused = false;
                if ( BattleState.musicOn && pauseHandler != null )
                {
                    pauseHandler.stop();
                    pauseHandler.play();
                }
            }
            return;
        } else
        {
            latchKeys();
            currentScreen.update();
        }
    }

    public static void scroll( int x, int y )
    {
        scrollX += x;
        scrollY += y;
    }

    @Override
    public final void run()
    {
        while ( true )
        {
            // Each pass measures its own work and sleeps for the rest of a 60 ms budget. A pass
            // taking 25 ms sleeps 35 ms, and one taking 60 ms or more does not sleep. The loop
            // never ends; running only decides whether a frame is updated and drawn.
            long startTime = MainCanvas.currentTime();
            if ( running )
            {
                updateGame();
                flushGraphics();
            }
            // Asks for garbage collection on every pass where free heap is 100000 bytes or less.
            if ( Runtime.getRuntime().freeMemory() <= 100000L )
                System.gc();
            long finishTime = MainCanvas.currentTime();
            long frameDuration = finishTime - startTime;
            try
            {
                if ( frameDuration < 60L )
                {
                    // The sleep holds this canvas's monitor, so any other code synchronizing on
                    // the canvas waits until it ends.
                    synchronized ( this )
                    {
                        try
                        {
                            Thread.sleep( 60L - frameDuration );
                        } catch ( Exception ex )
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void showNotify()
    {
        // While MyMidlet.sending is set, visibility changes leave sound and pause state alone.
        if ( !MyMidlet.sending && BattleState.musicOn && pauseHandler != null )
            pauseHandler.play();
    }

    @Override
    public final void hideNotify()
    {
        if ( !MyMidlet.sending )
        {
            if ( BattleState.musicOn && pauseHandler != null )
                pauseHandler.stop();
            paused = true;
        }
    }

    private void startThread()
    {
        // The running guard stops a second call from starting another thread.
        if ( !running )
        {
            running = true;
            thread = new Thread( this );
            thread.start();
        }
    }

    /**
     * Does nothing when MainCanvas.checkIntegrity1() returns true. Otherwise it stops the sound if
     * music is on and enters the paused state, which updateGame leaves on bit 0x10000.
     */
    public final void pause()
    {
        if ( MainCanvas.checkIntegrity1() )
            return;
        if ( BattleState.musicOn && pauseHandler != null )
        {
            pauseHandler.stop();
        }
        paused = true;
    }

    /**
     * Called at the start of every update. It copies keys into prevKeys for isHeld and clears the
     * per-frame edge masks.
     */
    private static void latchKeys()
    {
        prevKeys = keys;
        justPressed = 0;
        justReleased = 0;
        repeated = 0;
    }

    /**
     * True if any bit of n was down when keys were last latched, so a mask of several bits tests
     * for any one of them.
     */
    public static boolean isHeld( int n )
    {
        if ( ( n & prevKeys ) != 0 )
            return true;
        return false;
    }

    /**
     * After this, isHeld returns false for every bit until a new press is latched. repeated is not
     * cleared here.
     */
    public static void resetKeys()
    {
        justPressed = 0;
        prevKeys = 0;
        keys = 0;
        justReleased = 0;
    }

    @Override
    public final void pointerPressed( int x, int y )
    {
        // bottom-left corner acts as left soft key, bottom-right as right soft key
        if ( x <= 40 && y >= 300 )
        {
            // Setting the bit in both prevKeys and keys lets isHeld see it at once, and latchKeys
            // keeps it. Bits 0x10000 and 0x20000 are the same ones the KEY_SELECT and KEY_BACK
            // entries set.
            prevKeys |= 0x10000;
            keys |= 0x10000;
            return;
        }
        if ( x >= 200 && y >= 300 )
        {
            prevKeys |= 0x20000;
            keys |= 0x20000;
            return;
        }
    }

    @Override
    public final void keyPressed( int keyCode )
    {
        // Only the first keyCodes entry equal to keyCode is used, so a code configured twice sets
        // just one bit, and an unknown code changes nothing.
        int prevState = keys;
        if ( keyCode == keyCodes[0] )
            keys |= 1;
        else if ( keyCode == keyCodes[1] )
            keys |= 2;
        else if ( keyCode == keyCodes[2] )
            keys |= 4;
        else if ( keyCode == keyCodes[3] )
            keys |= 8;
        else if ( keyCode == keyCodes[4] )
            keys |= 0x10;
        else if ( keyCode == keyCodes[5] )
            keys |= 0x20;
        else if ( keyCode == keyCodes[6] )
            keys |= 0x40;
        else if ( keyCode == keyCodes[7] )
            keys |= 0x80;
        else if ( keyCode == keyCodes[8] )
            keys |= 0x100;
        else if ( keyCode == keyCodes[9] )
            keys |= 0x200;
        else if ( keyCode == keyCodes[10] )
            keys |= 0x4000000;
        else if ( keyCode == keyCodes[11] )
            keys |= 0x8000000;
        else if ( keyCode == keyCodes[12] )
            keys |= 0x10000000;
        else if ( keyCode == keyCodes[13] )
            keys |= 0x20000000;
        else if ( keyCode == keyCodes[14] )
            keys |= 0x40000000;
        else if ( keyCode == keyCodes[15] )
            keys |= 0x80000000;
        else if ( keyCode == keyCodes[16] )
            keys |= 0x40000;
        else if ( keyCode == keyCodes[17] )
            keys |= 0x10000;
        else if ( keyCode == keyCodes[18] )
            keys |= 0x20000;
        // Keeps the bits that went from up to down. Example: with prevState 0x4 and KEY_0 pressed,
        // keys becomes 0x5, the XOR gives 0x1, and masking with ~0x4 leaves 0x1.
        justPressed |= ( keys ^ prevState ) & ~prevState;
    }

    @Override
    public final void keyReleased( int keyCode )
    {
        // Returns without clearing any bit when MainCanvas.checkIntegrity1() returns true.
        if ( MainCanvas.checkIntegrity1() )
            return;
        int prevState = keys;
        // Each mask is the complement of the bit keyPressed sets for the same entry. For example,
        // -2 is ~1, -17 is ~0x10, and 0x7fffffff clears the sign bit 0x80000000.
        if ( keyCode == keyCodes[0] )
            keys &= -2;
        else if ( keyCode == keyCodes[1] )
            keys &= -3;
        else if ( keyCode == keyCodes[2] )
            keys &= -5;
        else if ( keyCode == keyCodes[3] )
            keys &= -9;
        else if ( keyCode == keyCodes[4] )
            keys &= -17;
        else if ( keyCode == keyCodes[5] )
            keys &= -33;
        else if ( keyCode == keyCodes[6] )
            keys &= -65;
        else if ( keyCode == keyCodes[7] )
            keys &= -129;
        else if ( keyCode == keyCodes[8] )
            keys &= -257;
        else if ( keyCode == keyCodes[9] )
            keys &= -513;
        else if ( keyCode == keyCodes[10] )
            keys &= 0xfbffffff;
        else if ( keyCode == keyCodes[11] )
            keys &= 0xf7ffffff;
        else if ( keyCode == keyCodes[12] )
            keys &= 0xefffffff;
        else if ( keyCode == keyCodes[13] )
            keys &= 0xdfffffff;
        else if ( keyCode == keyCodes[14] )
            keys &= 0xbfffffff;
        else if ( keyCode == keyCodes[15] )
            keys &= 0x7fffffff;
        else if ( keyCode == keyCodes[16] )
            keys &= -262145;
        else if ( keyCode == keyCodes[17] )
            keys &= -65537;
        else if ( keyCode == keyCodes[18] )
            keys &= 0xfffdffff;
        // Keeps the bits that went from down to up, the mirror of the justPressed step.
        justReleased |= ( keys ^ prevState ) & prevState;
    }

    @Override
    public final void keyRepeated( int keyCode )
    {
        // Uses the same key-to-bit mapping as keyPressed but only adds to repeated, which
        // latchKeys clears each frame. keys is left unchanged.
        if ( keyCode == keyCodes[0] )
        {
            repeated |= 1;
        } else if ( keyCode == keyCodes[1] )
        {
            repeated |= 2;
        } else if ( keyCode == keyCodes[2] )
        {
            repeated |= 4;
        } else if ( keyCode == keyCodes[3] )
        {
            repeated |= 8;
        } else if ( keyCode == keyCodes[4] )
        {
            repeated |= 0x10;
        } else if ( keyCode == keyCodes[5] )
        {
            repeated |= 0x20;
        } else if ( keyCode == keyCodes[6] )
        {
            repeated |= 0x40;
        } else if ( keyCode == keyCodes[7] )
        {
            repeated |= 0x80;
        } else if ( keyCode == keyCodes[8] )
        {
            repeated |= 0x100;
        } else if ( keyCode == keyCodes[9] )
        {
            repeated |= 0x200;
        } else if ( keyCode == keyCodes[10] )
        {
            repeated |= 0x4000000;
        } else if ( keyCode == keyCodes[11] )
        {
            repeated |= 0x8000000;
        } else if ( keyCode == keyCodes[12] )
        {
            repeated |= 0x10000000;
        } else if ( keyCode == keyCodes[13] )
        {
            repeated |= 0x20000000;
        } else if ( keyCode == keyCodes[14] )
        {
            repeated |= 0x40000000;
        } else if ( keyCode == keyCodes[15] )
        {
            repeated |= 0x80000000;
        } else if ( keyCode == keyCodes[16] )
        {
            repeated |= 0x40000;
        } else if ( keyCode == keyCodes[17] )
        {
            repeated |= 0x10000;
        } else if ( keyCode == keyCodes[18] )
        {
            repeated |= 0x20000;
        }
    }

    static
    {
        // Runs once when the class loads, before any canvas exists, so keyCodes is ready for the
        // first key event. Each entry is read from /config.ini and falls back to the given
        // default. The defaults 48 to 57, 42 and 35 are the MIDP key codes for the digits, star
        // and pound.
        keyCodes = new int[keyCount];
        PropertyFile propertyFile = new PropertyFile( "/config.ini" );
        keyCodes[0] = propertyFile.getInt( "KEY_0", 48 );
        keyCodes[1] = propertyFile.getInt( "KEY_1", 49 );
        keyCodes[2] = propertyFile.getInt( "KEY_2", 50 );
        keyCodes[3] = propertyFile.getInt( "KEY_3", 51 );
        keyCodes[4] = propertyFile.getInt( "KEY_4", 52 );
        keyCodes[5] = propertyFile.getInt( "KEY_5", 53 );
        keyCodes[6] = propertyFile.getInt( "KEY_6", 54 );
        keyCodes[7] = propertyFile.getInt( "KEY_7", 55 );
        keyCodes[8] = propertyFile.getInt( "KEY_8", 56 );
        keyCodes[9] = propertyFile.getInt( "KEY_9", 57 );
        keyCodes[10] = propertyFile.getInt( "KEY_STAR", 42 );
        keyCodes[11] = propertyFile.getInt( "KEY_POUND", 35 );
        // The remaining defaults are negative codes, used when config.ini has no value for the
        // key.
        keyCodes[12] = propertyFile.getInt( "KEY_UP", -1 );
        keyCodes[13] = propertyFile.getInt( "KEY_DOWN", -2 );
        keyCodes[14] = propertyFile.getInt( "KEY_LEFT", -3 );
        keyCodes[15] = propertyFile.getInt( "KEY_RIGHT", -4 );
        keyCodes[16] = propertyFile.getInt( "KEY_OK", -5 );
        keyCodes[17] = propertyFile.getInt( "KEY_SELECT", -6 );
        keyCodes[18] = propertyFile.getInt( "KEY_BACK", -7 );
    }
}
