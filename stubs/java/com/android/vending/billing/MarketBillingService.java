/*
 * Stand-in for the Android Market's billing service (package com.android.vending, bound with the
 * action com.android.vending.billing.MarketBillingService.BIND), in-process only. It answers as the
 * Market does when the user leaves the buy page without paying: REQUEST_PURCHASE gives RESPONSE_CODE
 * 0, a REQUEST_ID and a PURCHASE_INTENT; when the app sends that intent, the RESPONSE_CODE broadcast
 * with response_code 1 (user cancelled) reaches the app. GET_PURCHASE_INFORMATION and
 * CONFIRM_NOTIFICATIONS find no purchase (RESPONSE_CODE broadcast 6, error).
 * Only a subclass can make the user pay (buyPage calling bought), which tests do.
 * Signed data is signed SHA1withRSA with a key of its own; the app holds no key to check it with.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.logging.Logger;

public class MarketBillingService extends Service {

    private static final Logger LOG = Logger.getLogger(MarketBillingService.class.getName());

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;

    private long lastRequestId = 0;

    /** Orders paid and not yet confirmed, by notification id. */
    private final HashMap<String, JSONObject> unconfirmed = new HashMap<String, JSONObject>();

    private PrivateKey signingKey;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Bundle answer(Bundle request) {
        final String method = request.getString("BILLING_REQUEST");
        final String packageName = request.getString("PACKAGE_NAME");
        LOG.info(method + " from " + packageName);

        final Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        final long requestId = ++lastRequestId;
        response.putLong("REQUEST_ID", requestId);

        if ("REQUEST_PURCHASE".equals(method)) {
            response.putParcelable("PURCHASE_INTENT", buyPage(packageName, requestId,
                    request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD")));
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            final JSONArray orders = new JSONArray();
            for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
                if (unconfirmed.containsKey(notifyId)) {
                    orders.put(unconfirmed.get(notifyId));
                }
            }
            if (orders.length() > 0) {
                purchaseStateChanged(packageName, request.getLong("NONCE"), orders);
            }
            sendResponseCode(packageName, requestId, orders.length() > 0 ? RESULT_OK : RESULT_ERROR);
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            int confirmed = 0;
            for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
                if (unconfirmed.remove(notifyId) != null) {
                    confirmed++;
                }
            }
            sendResponseCode(packageName, requestId, confirmed > 0 ? RESULT_OK : RESULT_ERROR);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            response.remove("REQUEST_ID");
        }
        return response;
    }

    /**
     * The buy page that the app opens by sending PURCHASE_INTENT: here the user leaves it, and the
     * app hears so from the RESPONSE_CODE broadcast the intent carries.
     */
    protected PendingIntent buyPage(String packageName, long requestId, String itemId, String developerPayload) {
        return PendingIntent.getBroadcast(this, (int) requestId,
                responseCode(packageName, requestId, RESULT_USER_CANCELED), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The buy page when the user pays: the order waits for confirmation under a new notification
     * id, which IN_APP_NOTIFY gives the app.
     */
    protected final PendingIntent bought(String packageName, long requestId, String itemId, String developerPayload) {
        final String notifyId = "notify-" + requestId;
        try {
            final JSONObject order = new JSONObject()
                    .put("notificationId", notifyId)
                    .put("orderId", "order-" + requestId)
                    .put("packageName", packageName)
                    .put("productId", itemId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0);
            if (developerPayload != null) {
                order.put("developerPayload", developerPayload);
            }
            unconfirmed.put(notifyId, order);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", notifyId));
        return PendingIntent.getBroadcast(this, (int) requestId,
                responseCode(packageName, requestId, RESULT_OK), PendingIntent.FLAG_IMMUTABLE);
    }

    private void purchaseStateChanged(String packageName, long nonce, JSONArray orders) {
        try {
            final String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                    .putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", sign(signedData)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) throws GeneralSecurityException {
        if (signingKey == null) {
            signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        }
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private void sendResponseCode(String packageName, long requestId, int responseCode) {
        sendBroadcast(responseCode(packageName, requestId, responseCode));
    }

    private static Intent responseCode(String packageName, long requestId, int responseCode) {
        return new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId)
                .putExtra("response_code", responseCode);
    }
}
