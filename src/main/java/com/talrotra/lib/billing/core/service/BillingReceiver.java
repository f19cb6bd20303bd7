/*
 * Receives the market's billing broadcasts and forwards each one to BillingService as a start
 * request, handling none of them itself. onReceive picks one of three forwarding methods by the
 * broadcast's action. Each of these builds an explicit intent through messageToBillingService and
 * copies the broadcast's data into extras under this library's own action names and keys. It then
 * calls startService once. Broadcasts with any other action are only logged.
 */
package com.talrotra.lib.billing.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrotra.lib.billing.core.service.AndroidMarketMessages.ResponseCode;

import java.util.logging.Logger;

import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.ACTION_NOTIFY;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.ACTION_PURCHASE_STATE_CHANGED;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.ACTION_RESPONSE_CODE;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.DEFAULT_REQUEST_ID;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.EXTRA_NOTIFICATION_ID;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.EXTRA_REQUEST_ID;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.EXTRA_RESPONSE_CODE;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.EXTRA_SIGNATURE;
import static com.talrotra.lib.billing.core.service.AndroidMarketMessages.EXTRA_SIGNED_DATA;

/**
 * Notifications from Google market are received here and forwarded to the BillingService.
 */
public final class BillingReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = BroadcastReceiver.class.getName();

    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Extras are read with defaults where the type allows one: a missing request id becomes
     * DEFAULT_REQUEST_ID (-1) and a missing response code becomes the ordinal of RESULT_ERROR (6).
     * Missing strings are forwarded as null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LOG.info("received message: " + action);

        if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            String signedData = intent.getStringExtra(EXTRA_SIGNED_DATA);
            String signature = intent.getStringExtra(EXTRA_SIGNATURE);

            purchaseStateChanged(context, signedData, signature);
        } else if (ACTION_NOTIFY.equals(action)) {
            String notifyId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);

            notify(context, notifyId);
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, DEFAULT_REQUEST_ID);
            // The code is forwarded as a raw index; ResponseCode.valueOf(int) turns any index
            // outside 0 to 6 into RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra(EXTRA_RESPONSE_CODE,
                    ResponseCode.RESULT_ERROR.ordinal());

            checkResponseCode(context, requestId, responseCodeIndex);
        } else {
            LOG.severe("unexpected action: " + action);
        }
    }

    /**
     * Setting the class makes the intent explicit, so it goes to BillingService in this app; the
     * action only tells the service which kind of message it carries.
     */
    private Intent messageToBillingService(Context context, String action) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (action == null) {
            throw new IllegalArgumentException("'action' must be non-null reference");
        }

        return new Intent(action).setClass(context, BillingService.class);
    }

    private void purchaseStateChanged(Context context, String signedData, String signature) {
        Intent intent =
                messageToBillingService(context, "com.talrotra.lib.billing.HANDLE_PURCHASE_STATE_CHANGE");

        intent.putExtra("extra_signed_data", signedData);
        intent.putExtra("extra_signature", signature);

        // Each matching broadcast leads to one startService call, which starts BillingService if
        // needed and hands it this intent.
        context.startService(intent);
    }

    private void notify(Context context, String notifyId) {
        Intent intent =
                messageToBillingService(context, "com.talrotra.lib.billing.GET_PURCHASE_INFORMATION");

        // The notification id moves from the market's extra key to this library's own key.
        intent.putExtra("extra_notification_id", notifyId);

        context.startService(intent);
    }

    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Intent intent = messageToBillingService(context, "com.talrotra.lib.billing.HANDLE_RESPONSE_CODE");

        // The request id is stored as a long and the code as an int, so the receiving side has to
        // read them with the matching typed getters.
        intent.putExtra("extra_request_id", requestId);
        intent.putExtra("extra_response_code", responseCodeIndex);

        context.startService(intent);
    }
}
