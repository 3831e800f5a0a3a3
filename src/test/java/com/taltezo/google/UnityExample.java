/*
 * Runs one scripted session with no assertions: it binds an IInAppBillingService.Stub for Play,
 * launches PlayerActivity and initializes GoogleSignIn and Billing. It then buys and cancels,
 * queries, consumes, checks and requests permissions, and destroys the activity. Each idle drains
 * the main looper so posted billing work and its log lines appear before the next step.
 */
package com.taltezo.google;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn test -Dtest=UnityExample): plays the hosts, Android launching PlayerActivity with Google Play's
 * billing service, then makes the calls a game makes. The log, with what Unity receives under "Unity", goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub(app));
        ActivityController<PlayerActivity> launched = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = launched.get();
        ShadowActivity host = shadowOf(activity);

        GoogleSignIn.init("GameManager", "web-client-id", true);
        Billing billing = Billing.init("GameManager", "the app's base64 public key", true);
        // Lets the bind and billing setup complete before the first purchase, since the helper
        // refuses operations until setup is done.
        idle();
        billing.purchaseInApp("coins_100", "payload");
        idle();
        // the player backs out of the purchase screen
        host.callOnActivityResult(host.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        billing.queryPurchase();
        idle();
        // An order id never reported by a purchase or a query.
        billing.consume("GPA.0000");
        idle();

        String permissions = "android.permission.CAMERA,android.permission.RECORD_AUDIO";
        // False here, since Robolectric grants no permission until told to.
        System.out.println("chekPermissions: " + activity.chekPermissions(permissions));
        activity.requestPermissions(permissions);
        // the player grants both
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        // Granted first so that the later check sees them; the callback alone does not change what
        // checkSelfPermission reports.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Both results granted, under the request's own code, so the pass path runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        System.out.println("chekPermissions: " + activity.chekPermissions(permissions));
        launched.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
