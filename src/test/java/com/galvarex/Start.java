package com.galvarex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start, not a test: Robolectric plays Android and launches the game's activity as the
 * launcher would, then this prints what the game (the Unity stand-in) received from it.
 * Run with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible();
        // Delivers messages posted during launch before they are printed.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
