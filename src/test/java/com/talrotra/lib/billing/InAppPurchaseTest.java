package com.talrotra.lib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;
import com.talrotra.lib.billing.core.db.InAppBillingDatabaseHelper;
import com.talrotra.lib.billing.core.db.SchemeInAppBillingRequests;
import com.talrotra.lib.billing.core.service.BillingService;
import com.talrotra.lib.billing.core.service.BillingServiceBinding;
import com.talrotra.mf.R;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A purchase from the game page's issue_payment URL, with the Market stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * The gateway address is percent-encoded so its colon and slashes stay inside one query value.
     * game_id 1 and user_id farmer return in the paid test as the developer payload 1:farmer.
     */
    private static final String ISSUE_PAYMENT = "mferma://issue_payment?payment_gateway=http%3A%2F%2Flocalhost%2Fapi%2FpaymentGateway"
            + "&game_id=1&user_id=farmer&item_to_purchase_id=coins_100";

    /** The Market as a test makes it: the user pays on the buy page. */
    public static class PayingMarket extends MarketBillingService {
        @Override
        protected PendingIntent buyPage(String packageName, long requestId, String itemId, String developerPayload) {
            // Answers with bought(...) for the same request instead of the base buy page, so the
            // purchase completes without a user.
            return bought(packageName, requestId, itemId, developerPayload);
        }
    }

    /** The user cancels: the sent request waits for the Market's answer, and the cancellation drops it. */
    @Test
    public void unpaidPurchaseIsDroppedOnCancellation() throws Exception {
        Application app = AppRun.device();
        BillingService billing = openGameScreen(app);

        // Waits up to 10 seconds for exactly one row in the sent-requests table.
        assertTrue(AppRun.driveUntil(10000, () -> sentRequests(app) == 1));
        // Request 1 must already have a broadcast carrying code 1 while its row still exists.
        assertEquals(1, responseCode(app, 1));
        // Each pass hands pending started-service intents to the billing service; the row count
        // must then fall to 0 within 10 seconds.
        assertTrue(AppRun.driveUntil(10000, () -> {
            AppRun.deliverStartedServices(billing);
            return sentRequests(app) == 0;
        }));
    }

    /** The user pays: IN_APP_NOTIFY, purchase information, the gateway gets the order, then confirmation. */
    @Test
    public void paidPurchaseIsPostedToGatewayThenConfirmed() throws Exception {
        // Port 80 is the http default, and the gateway address in ISSUE_PAYMENT names no port.
        GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();
        try {
            Application app = AppRun.device();
            // Installed before openGameScreen, so the first buy page already comes from
            // PayingMarket.
            AppRun.market(PayingMarket.class);
            BillingService billing = openGameScreen(app);
            String done = app.getString(R.string.iapm_success);

            // Both must hold in the same pass: responseCode gives -1 until request 3 has a
            // broadcast, and the latest toast must be the success text.
            assertTrue(AppRun.driveUntil(20000, () -> {
                AppRun.deliverStartedServices(billing);
                return responseCode(app, 3) != -1 && done.equals(ShadowToast.getTextOfLatestToast());
            }));
            assertEquals(0, responseCode(app, 3));
            assertTrue(ShadowLog.getLogsForTag(GameServerStandIn.class.getName()).stream().anyMatch(log -> log.msg.startsWith("payment gateway: ")
                    && log.msg.contains("\"productId\":\"coins_100\"") && log.msg.contains("\"developerPayload\":\"1:farmer\"")));
        } finally {
            // Stopped in finally, so a failed assertion still frees port 80 for the next test.
            server.stop();
        }
    }

    /** Follows the URL to the game screen, as the page's link does; returns the running billing service. */
    private static BillingService openGameScreen(Application app) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ISSUE_PAYMENT));
        // resolveActivity picks the activity that handles the mferma scheme, making the intent
        // explicit.
        AppRun.start(view.setComponent(view.resolveActivity(app.getPackageManager())));
        BillingService[] running = new BillingService[1];
        app.bindService(new Intent(app, BillingService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                running[0] = ((BillingServiceBinding) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // If no connection arrives within 5 seconds, running[0] is still null and null is
        // returned.
        AppRun.driveUntil(5000, () -> running[0] != null);
        return running[0];
    }

    /** The response_code the Market broadcast for the request, -1 while none. */
    private static int responseCode(Application app, long requestId) {
        // The first broadcast matching both action and request id decides; later ones are not
        // read.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.vending.billing.RESPONSE_CODE".equals(intent.getAction())
                    && intent.getLongExtra("request_id", -1) == requestId) {
                return intent.getIntExtra("response_code", -1);
            }
        }
        return -1;
    }

    private static long sentRequests(Context app) {
        // Uses the billing code's own helper, so the count reads the table the service writes; the
        // database is closed in finally.
        SQLiteDatabase db = new InAppBillingDatabaseHelper(app).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS);
        } finally {
            db.close();
        }
    }
}
