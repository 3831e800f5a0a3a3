/*
 * Robolectric tests for Billing inside PlayerActivity, with an IInAppBillingService.Stub answering
 * the bind for Play's billing service. Each test gets a fresh activity and Billing, and setUp
 * drains the main looper so that binding and setup have finished. The tests read what reached the
 * game from log entries under "Unity", and what PlayerActivity logged under its own tag. Because
 * KEY matches no signing key, a purchase reaches the game as a success only when a test calls the
 * activity's purchase listener directly.
 */
package com.taltezo.google;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.taltezo.util.IabResult;
import com.taltezo.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\"}";
    // no key pair exists here, so no signature verifies
    private static final String KEY = "the app's base64 public key";

    private final Application app = RuntimeEnvironment.getApplication();
    private final IInAppBillingService.Stub play = new IInAppBillingService.Stub(app);
    /**
     * host() registers play for binding before the activity is set up, so this field must stay
     * after play and before billing.
     */
    private final ActivityController<PlayerActivity> controller = host();
    private final PlayerActivity activity = controller.get();
    /**
     * Created after the activity exists, as the fragment check in the first test relies on; its
     * setup completes only when setUp idles the looper.
     */
    private final Billing billing = Billing.init("Game", KEY, true);

    private ActivityController<PlayerActivity> host() {
        // Robolectric hands this binder to every bindService call; the component name is only what
        // onServiceConnected receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    @Before
    public void setUp() {
        idle();
    }

    @After
    public void destroy() {
        // Some tests destroy the activity themselves, and it must not be destroyed twice.
        if (!activity.isDestroyed()) controller.destroy();
    }

    @Test
    public void initBindsPlayAndListensForUpdatesAndMayRunAgain() {
        Billing.init("Game", KEY, true);
        idle();
        // Two connections after two inits: init may run again and binds again, while the fragment
        // found by tag is still the first Billing.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().get(0).getIntentFilter().hasAction(UPDATED));
        assertSame(billing, activity.getFragmentManager().findFragmentByTag("Billing"));
    }

    @Test
    public void billingCallsDoNothingWithoutAPlayerActivity() {
        // Unity's current activity is now a plain Activity, so none of the Billing calls below may
        // send anything to the game.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        Billing other = Billing.init("Game", KEY, true);
        other.purchaseInApp("coins", "payload");
        other.queryPurchase();
        other.consume("GPA.1");
        idle();
        assertTrue(unity().isEmpty());
    }

    @Test
    public void purchaseShowsPlayScreenAndReportsBusyCancelAndUnverified() {
        billing.purchaseInApp("coins", "payload");
        idle();
        // The first purchase opens Play's screen for a result under request code 10003.
        assertEquals(10003, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A second purchase while the first is pending opens no screen and reaches the game as
        // OnPurchaseing; cancelling then reports -1005, USER_CANCELLED.
        billing.purchaseInApp("coins", "payload");
        idle();
        assertTrue(unity().get(0).startsWith("Game.OnPurchaseing("));
        shadowOf(activity).callOnActivityResult(10003, Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnPurchaseFail(-1005)", unity().get(1));

        billing.purchaseInApp("coins", "payload");
        idle();
        // A well-formed OK answer whose signature cannot verify against KEY reaches the game as
        // -1003, VERIFICATION_FAILED.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).callOnActivityResult(10003, Activity.RESULT_OK, data);
        assertEquals("Game.OnPurchaseFail(-1003)", unity().get(2));
    }

    @Test
    public void verifiedPurchaseIsReportedAndConsumedOnce() throws Exception {
        // Feeds a success straight to the activity's listener, bypassing signature checks, so the
        // order GPA.1 is reported to the game.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase(JSON, "sig"));
        // play must own token-1 for the first consume to succeed.
        play.addPurchase("token-1", JSON);
        // An order id that was never reported sends nothing to the game.
        billing.consume("GPA.unknown");
        billing.consume("GPA.1");
        idle();
        // A second consume of the same order sends nothing either, which is why only four messages
        // are counted below.
        billing.consume("GPA.1");
        idle();
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase(JSON, "sig"));
        // The purchase reported again reaches the service, but play has already removed token-1,
        // so the consume fails with the service's code 8.
        billing.consume("GPA.1");
        idle();
        assertEquals("Game.OnPurchaseSuccess(" + JSON + ")", unity().get(0));
        assertEquals("Game.ConsumeSuccess(" + JSON + ")", unity().get(1));
        assertEquals("Game.ConsumeFail(8)", unity().get(3));
        assertEquals(4, unity().size());
    }

    @Test
    public void queryReportsNoUnsignedPurchaseAndRunsOnBroadcast() {
        play.addPurchase("token-1", JSON);
        // The purchases-updated broadcast alone starts a query; play lists the purchase with an
        // empty signature, which verification drops, so the activity logs a success with 0 and the
        // game hears nothing.
        app.sendBroadcast(new Intent(UPDATED));
        idle();
        assertTrue(ShadowLog.getLogsForTag("PlayerActivityTag").toString().contains("查询库存成功.0"));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void destroyUnregistersAndUnbindsSoLateCallbacksStop() {
        // The query is posted but not yet run when the activity is destroyed; afterwards the
        // receiver is gone, the connection unbound, and the query never completes.
        billing.queryPurchase();
        controller.destroy();
        idle();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ShadowLog.getLogsForTag("PlayerActivityTag").toString().contains("查询库存完成"));
    }

    /**
     * The messages the game received, in order, taken from the log tag that UnityPlayer writes to.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Runs everything queued on the main looper, where the helper's posted queries and consumes
     * run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
