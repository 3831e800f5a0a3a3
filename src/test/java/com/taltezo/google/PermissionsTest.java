/*
 * Robolectric tests for PlayerActivity's permission calls, which take the permissions as one
 * comma-separated string, and for how PermissionsUtils routes the answer. The last test registers
 * its own listener on the shared PermissionsUtils instance and appends each callback to answers.
 * The order of the calls then shows in one string.
 */
package com.taltezo.google;

import com.taltezo.util.PermissionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static final String[] BOTH = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    /**
     * The values of PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0, DENIED = -1;
    private final PlayerActivity activity = Robolectric.setupActivity(PlayerActivity.class);
    private String answers = "";

    @Test
    public void checkIsTrueOnlyWhenAllAreGranted() {
        // With only the first permission granted the check stays false; it turns true only once
        // both are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH[0]);
        assertFalse(activity.chekPermissions(BOTH[0] + "," + BOTH[1]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH[1]);
        assertTrue(activity.chekPermissions(BOTH[0] + "," + BOTH[1]));
    }

    @Test
    public void requestReachesTheSystem() {
        activity.requestPermissions(BOTH[0] + "," + BOTH[1]);
        // The string is split into the permissions in their given order before reaching the
        // system.
        assertArrayEquals(BOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void answerPassesOnlyWhenAllAreGrantedAndOnlyForItsOwnRequest() {
        // a listener of the test's own, since the activity's ends the process on a denial
        PermissionsUtils.getInstance().requestPermissions(activity, BOTH, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissons() {
                answers += "pass ";
            }

            @Override
            public void forbitPermissons() {
                answers += "forbit ";
            }
        });
        // Read back so the answers below use the code the request was actually made with.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A mixed answer forbids, an all-granted one passes, and one under another code is
        // ignored, giving exactly "forbit pass ".
        activity.onRequestPermissionsResult(requestCode, BOTH, new int[]{GRANTED, DENIED});
        activity.onRequestPermissionsResult(requestCode, BOTH, new int[]{GRANTED, GRANTED});
        activity.onRequestPermissionsResult(requestCode + 1, BOTH, new int[]{DENIED, DENIED});
        assertEquals("forbit pass ", answers);
    }
}
