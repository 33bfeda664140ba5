package com;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameHarness;
import unnamed.MainCanvas2;

public class MyMidletTest {

    /** Without the protection blob /_bb the splash ends the MIDlet and the game never starts. */
    @Test
    public void startEndsAtTheSplashWithoutTheBlob() throws Exception {
        GameHarness.host();
        MyMidlet midlet = new MyMidlet();
        // startApp may throw once the splash has destroyed the MIDlet; only the state left
        // afterwards is checked.
        try {
            midlet.startApp();
        } catch (RuntimeException destroyedMidletHasNoDisplay) {
        }
        // longer than the 32 splash frames of 64 ms
        Thread.sleep(2500);
        // 32 × 64 ms = 2048 ms, so 2500 ms leaves about 450 ms of slack.
        assertTrue((Boolean) GameHarness.get(midlet, "destroyed"));
        assertNull(GameHarness.get(midlet, "main"));
        assertNull(MainCanvas2.currentScreen);
    }
}
