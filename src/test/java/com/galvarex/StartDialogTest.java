/*
 * Launches the activity three times with the start preferences cleared between launches. The
 * dialog shown at each launch must open the group link from its positive button, the site from its
 * negative button and nothing from its neutral button.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartDialogTest {
    @Test
    public void groupAndSiteOpenLinksPlayOnlyCloses() {
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
        String[] links = { "http://vk.com/examplegroup", "http://site.example/", null };
        for (int k = 0; k < 3; k++) {
            UnityPlayerGalvaRexActivity a = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible().get();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The shadow keeps every dialog shown in this test, so the count grows by one per
            // launch.
            assertEquals(k + 1, ShadowDialog.getShownDialogs().size());
            d.getButton(buttons[k]).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(d.isShowing());
            Intent i = shadowOf(a).getNextStartedActivity();
            // Action and data are joined into one string so that one assertion covers both; null
            // stands for no started activity.
            assertEquals(links[k] == null ? null : Intent.ACTION_VIEW + " " + links[k], i == null ? null : i.getAction() + " " + i.getDataString());
            // Cleared so that each launch begins from the same empty start preferences as the
            // first.
            a.getSharedPreferences("start", 0).edit().clear().commit();
        }
    }
}
