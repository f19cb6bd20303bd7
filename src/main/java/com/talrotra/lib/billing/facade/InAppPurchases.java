/*
 * Lets a game start an in-app purchase through the bound BillingService and forwards the signed
 * result to a payment gateway server. The constructor checks its arguments, gives the gateway a
 * listener that turns outcomes into dialogs, toasts and completion callbacks, and binds the
 * service. Purchases issued before the connection is up are queued in pendingPurchases and
 * replayed in onServiceConnected. When the service reports a purchase state change, a Purchase is
 * built from the signed data and signature, and its completion callback is stored in
 * purchasesListeners under that Purchase; the gateway listener later removes and runs it. The host
 * activity must forward onResume and onPause, which choose between dialog and toast, and
 * onDestroy, which unbinds the service.
 */
package com.talrotra.lib.billing.facade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotra.lib.billing.core.gateway.PaymentGateway;
import com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure;
import com.talrotra.lib.billing.core.gateway.Purchase;
import com.talrotra.lib.billing.core.gateway.PurchaseSendingListener;
import com.talrotra.lib.billing.core.service.BillingService;
import com.talrotra.lib.billing.core.service.BillingServiceBinding;
import com.talrotra.lib.billing.core.service.NullMarketResponseHandler;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.utils.delegate.Code0;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class InAppPurchases {

    /**
     * SharedPreferences file that keeps the gateway URL, so a state change handled while
     * paymentGatewayUrl is still null can still find where to send it.
     */
    private final static String CONFIG_FILE_NAME = "com.talrotra.lib.billing.facade.Config";
    private static final String CONFIG_RECORD_PAYMENT_GATEWAY_URL = "payment_gateway_url";

    private final static String LOG_TAG = InAppPurchases.class.getName();
    private final static Logger LOG = Logger.getLogger(LOG_TAG);

    private final Activity activity;

    private final PaymentGateway paymentGateway;
    private final UserReadableStrings strings;
    private final ServiceConnection googlePlayConnection;
    private final UsageTracker usageTracker;
    /**
     * Set by the first valid issuePurchase call. URLs passed in later calls do not replace it.
     */
    private URL paymentGatewayUrl = null;

    /**
     * Non-null only between onServiceConnected and a disconnect or onDestroy. issuePurchase queues
     * purchases while it is null.
     */
    private BillingService googlePlay = null;

    /**
     * True between onResume and onPause. showErrorDialog reads it on the UI thread when it runs.
     */
    private boolean canShowDialogs = false;

    private final ArrayList<PendingPurchase> pendingPurchases = new ArrayList<PendingPurchase>();
    /**
     * Completion callbacks keyed by Purchase. Every access synchronizes on the map itself.
     */
    private final HashMap<Purchase, Code0> purchasesListeners = new HashMap<Purchase, Code0>();

    /**
     * Performs initialization of the library instance attaching activity to Google Play Billing Service.
     * @param context activity from which methods of library will be called.
     * @param executorService executor service required to schedule background tasks.
     * @param _usageTracker usage tracker to log to.
     * @param _strings user-visible strings to be shown to user.
     */
    public InAppPurchases(final Activity context, final ExecutorService executorService, UsageTracker _usageTracker, final UserReadableStrings _strings) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (executorService == null) {
            throw new IllegalArgumentException("'executorService' must be non-null reference");
        }

        if (_usageTracker == null) {
            throw new IllegalArgumentException("'_usageTracker' must be non-null reference");
        }

        if (_strings == null) {
            throw new IllegalArgumentException("'_strings' must be non-null reference");
        }

        // Throws a RuntimeException before anything is bound if any user-visible string is
        // missing.
        _strings.checkAllStringsNotNull();

        activity = context;
        usageTracker = _usageTracker;
        strings = _strings;
        paymentGateway = new PaymentGateway(executorService, usageTracker);
        paymentGateway.setListener(new PurchaseSendingListener() {
            @Override
            public void failedToSendPurchase(Purchase purchase, PaymentGatewayFailure failure) {
                LOG.severe("failed to process purchase on payment gateway: " + failure);
                // A null failure is only tracked. No dialog is shown and the completion callback
                // stays registered.
                final String failureDescription = (failure == null) ? "unknown failure" : failure.toString();
                usageTracker.trackEvent("exception.expected", "payment gateway failure", failureDescription);
                if (failure != null) {
                    switch (failure) {
                        // The server already holds this purchase, so the callback runs and the
                        // user sees no error.
                        case REFUSED_PURCHASE_ALREADY_PROCEED:
                            notifyDataPostCompleted(purchase);
                            return;
                        // This case runs the callback and then falls through to the generic error
                        // dialog below. The other listed cases return.
                        case REFUSED_UNKNOWN_ERROR:
                            notifyDataPostCompleted(purchase);
                            break;
                        case REFUSED_UNIT_NOT_FOUND:
                            showErrorDialog(strings.getPgErrorUnitNotFound());
                            notifyDataPostCompleted(purchase);
                            return;
                        // This case and TRANSPORT_EXCEPTION show a dialog but do not run the
                        // completion callback, so it stays in purchasesListeners.
                        case INTERNAL_APP_ERROR:
                            showErrorDialog(strings.getInternalAppError());
                            return;

                        case TRANSPORT_EXCEPTION:
                            showErrorDialog(strings.getErrorTransportFailure());
                            return;
                    }
                    // Reached by REFUSED_UNKNOWN_ERROR and by any failure value not listed above.
                    showErrorDialog(strings.getPgErrorUnknown());
                }
            }

            @Override
            public void purchaseSentSuccessfully(final Purchase purchase) {
                // The callback runs on the thread that reports success, and only the toast is
                // moved to the UI thread.
                notifyDataPostCompleted(purchase);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOG.info("purchase has successfully completed");
                        Toast.makeText(activity, strings.getMessagePurchaseSucceeded(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        googlePlayConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinding) {
                // The cast needs the binder to be a BillingServiceBinding. Any other binder type
                // throws ClassCastException here.
                googlePlay = ((BillingServiceBinding) serviceBinding).getService();
                googlePlay.setListener(new NullMarketResponseHandler() {

                    @Override
                    public void startBuyPageActivity(PendingIntent purchaseIntent, Intent intent) {
                        try {
                            // Fires the store's purchase intent using the activity given to the
                            // constructor.
                            purchaseIntent.send(context, 0, intent);
                        } catch (final PendingIntent.CanceledException e) {
                            LOG.severe("google play UI launch failure");
                            usageTracker.trackEvent("exception.expected", "google play UI launch failure");
                        }
                    }

                    /**
                     * When purchase state change is detected, new purchase is created and processed by payment gateway.
                     */
                    @Override
                    public void postPurchaseStateChange(final Context context, final String signedData, final String signature, final Code0 onPostCompleted) {
                        try {
                            URL url;
                            // Uses the URL set by issuePurchase, or else the one saved in
                            // preferences. If none was saved, the default string has no protocol,
                            // so new URL throws and the internal-error dialog is shown.
                            if (paymentGatewayUrl == null) {
                                final SharedPreferences config = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
                                url = new URL(config.getString(CONFIG_RECORD_PAYMENT_GATEWAY_URL, "very bad URL"));
                            } else {
                                url = paymentGatewayUrl;
                            }
                            final Purchase purchase = new Purchase(url);
                            purchase.setGooglePlayStateDescription(signedData);
                            purchase.setGooglePlayStateDescriptionDigest(signature);
                            // With no callback nothing is registered, and notifyDataPostCompleted
                            // later finds nothing to run.
                            if (onPostCompleted != null) {
                                synchronized (purchasesListeners) {
                                    purchasesListeners.put(purchase, onPostCompleted);
                                }
                            }

                            paymentGateway.sendPurchaseAsync(purchase);
                        } catch (MalformedURLException e) {
                            LOG.severe("there is no payment gateway URL");
                            showErrorDialog(strings.getInternalAppError());
                        }
                    }
                });

                // Replays purchases queued while disconnected, in the order they were issued, now
                // that googlePlay is set. The queue is then emptied.
                final int pendingPurchasesSize = pendingPurchases.size();
                for (int i = 0; i < pendingPurchasesSize; i++) {
                    PendingPurchase pending = pendingPurchases.get(i);
                    doIssuePurchase(pending.getGameId(), pending.getUserId(), pending.getItemToPurchaseId());
                }
                pendingPurchases.clear();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Detaches the listener so the service no longer calls into this instance.
                // Purchases issued afterwards are queued until a reconnect.
                cleanUpConnectionToGooglePlay();
            }
        };

        final Intent billingService = new Intent(activity, BillingService.class);
        activity.getApplicationContext().bindService(billingService, googlePlayConnection, Context.BIND_AUTO_CREATE);
    }

    private void notifyDataPostCompleted(Purchase purchase) {
        synchronized (purchasesListeners) {
            // Removing before invoking means each callback runs at most once per purchase. It runs
            // while the map lock is held.
            final Code0 listener = purchasesListeners.remove(purchase);
            if (listener != null) {
                listener.invoke();
            }
        }
    }

    private void cleanUpConnectionToGooglePlay() {
        if (googlePlay != null) {
            googlePlay.setListener(null);
            googlePlay = null;
        }
    }

    /**
     * Issues purchase to Google Play UI.
     * Call to this method from game to start purchase process.
     * If current instance is not bound to Google Play Billing Service, call to this method will be recorded.
     * Purchase will be started just after instance connect to the service.
     *
     * @param paymentGatewayUrlStr URL of a dedicated payment gateway instance for specific game.
     * @param gameId              identifier of a game.
     * @param userId              identifier of a user.
     * @param itemToPurchaseId    identifier of a product.
     */
    public void issuePurchase(final String paymentGatewayUrlStr, final String gameId, final String userId, final String itemToPurchaseId) {
        // All three ids must be non-null. Otherwise the user sees the invalid-data error and
        // nothing is queued or sent.
        boolean validData = true;
        validData = validData && userId != null;
        validData = validData && gameId != null;
        validData = validData && itemToPurchaseId != null;

        if (!validData) {
            LOG.severe("invalid payment data from game server");
            usageTracker.trackEvent("exception.expected", "invalid payment data from game server");
            showErrorDialog(strings.getErrorInvalidDataFromGameServer());
            return;
        }

        try {
            // Only the first valid call parses and saves the URL. commit writes the preference
            // synchronously on the calling thread.
            if (paymentGatewayUrl == null) {
                paymentGatewayUrl = new URL(paymentGatewayUrlStr);
                activity.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE).edit()
                        .putString(CONFIG_RECORD_PAYMENT_GATEWAY_URL, paymentGatewayUrlStr)
                        .commit();
            }

            if (googlePlay == null) {
                // The service is not connected yet, so the purchase is queued and replayed from
                // onServiceConnected.
                pendingPurchases.add(new PendingPurchase(paymentGatewayUrlStr, gameId, userId, itemToPurchaseId));
            } else {
                doIssuePurchase(gameId, userId, itemToPurchaseId);
            }
        } catch (MalformedURLException e) {
            LOG.severe("invalid payment gateway URL");
            usageTracker.trackEvent("exception.expected", "invalid payment gateway URL");
            showErrorDialog(strings.getErrorInvalidDataFromGameServer());
        }
    }

    private void doIssuePurchase(String gameId, String userId, String itemToPurchaseId) {
        if (googlePlay == null) {
            throw new IllegalStateException("googlePlay field is null");
        }
        // The developer payload is gameId and userId joined by a colon, so game "g1" and user "u7"
        // give "g1:u7". A false return means the service refused the request.
        if (!googlePlay.requestPurchase(itemToPurchaseId, String.format("%s:%s", gameId, userId))) {
            LOG.severe("google play service failure (unavailable?)");
            usageTracker.trackEvent("exception.expected", "google play service failure (unavailable?)");
            showErrorDialog(strings.getErrorGooglePlayFailure());
        }
    }

    public void onResume() {
        canShowDialogs = true;
    }

    public void onPause() {
        canShowDialogs = false;
    }

    /**
     * Call this method on activity's onDestroy() event.
     */
    public void onDestroy() {
        cleanUpConnectionToGooglePlay();
        // Unbinds through the application context, the same context bindService used in the
        // constructor.
        activity.getApplicationContext().unbindService(googlePlayConnection);
    }

    /**
     * Shows error dialogue (Toast or AlertDialog depending the flag set by onResume() and onPause() methods).
     *
     * @param text error message.
     */
    private void showErrorDialog(final String text) {
        // Posting to the UI thread lets gateway and service callbacks call this from any thread.
        // canShowDialogs is read when the runnable runs, not when this is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (canShowDialogs) {
                    AlertDialog alert = new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setTitle(strings.getErrorsTitle())
                            .setMessage("")
                            .setPositiveButton(android.R.string.ok, null)
                            .create();

                    alert.show();

                    // The message text is set only after show(), through the dialog's own message
                    // view, so the email auto-link mask applies to it. If that view is not found,
                    // the dialog shows only its title.
                    TextView alertMessage = (TextView) alert.findViewById(android.R.id.message);

                    if (alertMessage != null) {
                        alertMessage.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                        alertMessage.setText(text);
                    }
                } else {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
