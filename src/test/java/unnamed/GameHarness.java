package unnamed;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.spy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.mockito.MockedStatic;
import org.mockito.invocation.Invocation;

import com.MyMidlet;

/**
 * Brings the game to where a genuine protection blob leaves it after the splash: the host set up
 * headless, MainCanvas's runState raised to 1 and the three integrity checks answering "intact".
 * The static mock holds on the test thread only, so the game is built and driven here: keys, then
 * one tick as MainCanvas2.updateGame runs it, then a paint into an offscreen image.
 */
public final class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static Common common;

    public final MockedStatic<MainCanvas> checks;
    public final MyMidlet midlet;
    public final MainCanvas2 canvas;
    public final Graphics g;
    private final Method updateGame;
    private final List<String> drawn = new ArrayList<String>();
    private long clock, msPerTick;

    private GameHarness() throws Exception {
        host();
        setStatic(MainCanvas.class, "runState", Integer.valueOf(1));
        checks = mockStatic(MainCanvas.class, CALLS_REAL_METHODS);
        checks.when(MainCanvas::checkIntegrity0).thenReturn(false);
        checks.when(MainCanvas::checkIntegrity1).thenReturn(false);
        checks.when(MainCanvas::checkIntegrity2).thenReturn(false);
        midlet = new MyMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // MyMidlet.startApp's order, less the splash, which a genuine blob passes.
        MyMidlet.instance = midlet;
        GameConfig.parseConfig("/res/config.txt");
        GameConfig.loadExtraText("/res/extra.txt");
        RecordStoreHelper.initStore();
        midlet.startMain();
        canvas = (MainCanvas2) get(midlet, "main");
        set(canvas, "running", Boolean.FALSE);
        updateGame = MainCanvas2.class.getDeclaredMethod("updateGame");
        updateGame.setAccessible(true);
        g = spy(Image.createImage(240, 320).getGraphics());
    }

    /** Starts the game behind the protection; close() ends the checks' stand-in. */
    public static GameHarness start() throws Exception {
        return new GameHarness();
    }

    /** start(), a test clock of msPerTick, then a fresh party whose forest walk meets random battles, every draw giving roll. */
    public static GameHarness startForRandomBattles(long msPerTick, int roll) throws Exception {
        GameHarness h = start();
        h.useTestClock(msPerTick);
        // Past the forest's cut-scenes, no story scene running, no scripted battle set, encounter avoidance off.
        h.freshParty(5, -1);
        StoryScene.busy = false;
        BattleSetup.scripted = false;
        MoveController.avoidMonsters = false;
        fixedRandom(roll);
        return h;
    }

    public void close() {
        checks.close();
    }

    /** Sets up the MicroEmulator host once per JVM. */
    public static synchronized void host() throws Exception {
        if (common != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        common = (Common) get(headless, "emulator");
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
    }

    /** MainCanvas.currentTime reads a clock that starts at 1000000 ms and moves msPerTick in every tick(). */
    public void useTestClock(long msPerTick) {
        this.msPerTick = msPerTick;
        clock = 1000000;
        checks.when(MainCanvas::currentTime).thenAnswer(call -> clock);
    }

    /** One game tick, then one paint; drawn text is kept for screenText(). */
    public void tick() throws Exception {
        clock += msPerTick;
        try {
            updateGame.invoke(canvas);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
        paint();
    }

    public void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++)
            tick();
    }

    /** Ticks until the condition holds; fails after max ticks. */
    public void tickUntil(BooleanSupplier condition, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean())
                return;
            tick();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached in " + max + " ticks; screen: " + screenText());
    }

    /** Ticks until the current scene is of the given class (loading screens pass by). */
    public void until(Class<?> scene, int max) throws Exception {
        tickUntil(() -> scene.isInstance(MainCanvas2.currentScreen), max);
    }

    /** The title, then a fresh party (BattleState.reset) with the last cut-scene played and the talk progress given. */
    public void freshParty(int sceneId, int lastSelected) throws Exception {
        toTitle();
        BattleState.reset();
        MainCanvas.sceneId = sceneId;
        BattleState.lastSelected = lastSelected;
    }

    /** Music prompt answered "off", intro skipped: the title menu. */
    public void toTitle() throws Exception {
        tick();
        press(RIGHT_SOFT);
        tick();
        press(RIGHT_SOFT);
        tick();
    }

    /** 初入江湖 from the title: the prologue's first map, loaded. */
    public void newGame() throws Exception {
        toTitle();
        press(OK);
        until(SceneManager.class, 100);
    }

    /**
     * Loads a map the way an exit does (mapId and entryMode set, then switchScreen(4)), with the
     * party and progress the caller has set.
     */
    public void enterMap(int mapId, int entryMode) throws Exception {
        MapScreen.setMapId(mapId);
        MapScreen.entryMode = entryMode;
        StartMenuScene.exitRequested = false;
        SceneManager.setState(0);
        canvas.switchScreen(4);
        until(SceneManager.class, 100);
        tick();
    }

    /** For each key in turn: press, one tick with the key held, release. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            tick();
            canvas.keyReleased(key);
        }
    }

    /** Holds the key for n ticks, then releases it. */
    public void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        ticks(n);
        canvas.keyReleased(key);
    }

    /**
     * Paints once into the spied image. The host draws drawChar, drawChars and drawSubstring
     * through drawString, so its calls hold all the text, each piece once.
     */
    public void paint() {
        clearInvocations(g);
        canvas.paint(g);
        drawn.clear();
        for (Invocation call : mockingDetails(g).getInvocations())
            if (call.getMethod().getName().equals("drawString"))
                drawn.add((String) call.getArguments()[0]);
    }

    /** Whether the last paint drew the image. */
    public boolean drewImage(Object image) {
        for (Invocation call : mockingDetails(g).getInvocations())
            if (call.getMethod().getName().equals("drawImage") && call.getArguments()[0] == image)
                return true;
        return false;
    }

    /** The text drawn by the last paint, in drawing order. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        for (String s : drawn)
            text.append(s);
        return text.toString();
    }

    /** The map of the current SceneManager. */
    public static MapScreen map() {
        return ((SceneManager) MainCanvas2.currentScreen).gameScreen;
    }

    /** The hero walking the current map. */
    public static MapSprite hero() {
        return map().hero;
    }

    /** Every random draw gives v modulo its range. */
    public static void fixedRandom(int v) throws Exception {
        setStatic(GameUtil.class, "random", new Random() {
            public int nextInt() {
                return v;
            }
        });
    }

    /** Ticks the game 20 ms apart while the SMS send and waiter threads run, up to 5 s. */
    public void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            tick();
        }
        assertTrue("not reached; screen: " + screenText(), condition.getAsBoolean());
    }

    /**
     * Left soft at an SMS prompt. The send thread prints its failure under System.err's lock, so
     * while the test holds it the send cannot end and the sending screen is seen.
     */
    public void pressSend() throws Exception {
        synchronized (System.err) {
            press(LEFT_SOFT);
            assertTrue(MyMidlet.sending);
            assertTrue(screenText().contains("正在发送中，请稍后"));
        }
    }

    /**
     * Left soft at the SMS prompt of a screen, sent through the real sendMsg while the screen's
     * result waiter is held back (threadStarted set). Once the send has ended (unpaid on this
     * host) a paid result is written in its place and the waiter starts and reads it; then ticks
     * until the prompt has taken the answer.
     */
    public void sendPaid(Object prompt, BooleanSupplier answered) throws Exception {
        set(prompt, "threadStarted", Boolean.TRUE);
        press(LEFT_SOFT);
        waitFor(() -> !MyMidlet.sending);
        MyMidlet.sendFailed = false;
        MyMidlet.sendFinished = true;
        set(prompt, "threadStarted", Boolean.FALSE);
        waitFor(answered);
        tick();
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
