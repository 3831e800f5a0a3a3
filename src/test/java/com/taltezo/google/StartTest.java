/*
 * Checks that launching PlayerActivity makes it both Unity's current activity and what
 * PlayerActivity.getInstance returns, and that a second GoogleSignIn.init returns the first
 * instance with its debug flag set to the new value.
 */
package com.taltezo.google;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchedPlayerActivityIsUnitysActivity() {
        PlayerActivity activity = Robolectric.setupActivity(PlayerActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, PlayerActivity.getInstance());
    }

    @Test
    public void googleSignInInitKeepsOneInstanceWithTheNewDebugFlag() {
        GoogleSignIn first = GoogleSignIn.init("GameManager", "client-id", true);
        assertTrue(first.isDebug);
        GoogleSignIn second = GoogleSignIn.init("GameManager", "client-id", false);
        assertSame(first, second);
        assertFalse(second.isDebug);
    }
}
