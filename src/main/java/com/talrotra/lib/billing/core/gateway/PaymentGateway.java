/*
 * Delivers a purchase's state description to that purchase's own gateway URL as an HTTP POST on a
 * pool thread. It retries with growing connect timeouts and reports the outcome to one optional
 * listener. sendPurchaseAsync queues a task that calls attemptToSend up to three times.
 * attemptToSend returns null on delivery or a PaymentGatewayFailure, and the task turns the I/O
 * and parse exceptions it throws into failures. The listener field is shared by the caller's
 * thread and pool threads and is read and written only while holding listenerLock.
 */
package com.talrotra.lib.billing.core.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.INTERNAL_APP_ERROR;
import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.REFUSED_PURCHASE_ALREADY_PROCEED;
import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.REFUSED_UNIT_NOT_FOUND;
import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.REFUSED_UNKNOWN_ERROR;
import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.SERVER_UNAVAILABLE;
import static com.talrotra.lib.billing.core.gateway.PaymentGatewayFailure.TRANSPORT_EXCEPTION;

/**
 * Used to send purchasing information through gateway to payment system.
 */
public final class PaymentGateway {

    private static final String LOG_TAG = PaymentGateway.class.getName();

    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /** Number of delivery attempts. */
    private static final int ATTEMPTS_COUNT = 3;

    /** Each following attempt to connect to server takes TIMEOUT_GROW_RATE times longer. */
    private static final int TIMEOUT_GROW_RATE = 2;

    /** Connection timeout multiplied by TIMEOUT_GROW_RATE on each following attempt. */
    private static final int INITIAL_CONNECTION_TIMEOUT = 10000;

    /** Purchase failures that was explicitly refused by server. */
    private static final Set<PaymentGatewayFailure> PURCHASE_REFUSED_FAILURES =
            new HashSet<PaymentGatewayFailure>();

    static {
        // A failure in this set that attemptToSend returns is the only thing that ends the retry
        // loop early; every other returned or caught failure leads to another attempt while
        // attempts remain.
        PURCHASE_REFUSED_FAILURES.add(REFUSED_UNKNOWN_ERROR);
        PURCHASE_REFUSED_FAILURES.add(REFUSED_PURCHASE_ALREADY_PROCEED);
        PURCHASE_REFUSED_FAILURES.add(REFUSED_UNIT_NOT_FOUND);
    }

    /**
     * One Gson instance serves every attempt, including attempts running at the same time on
     * different pool threads; Gson instances are thread-safe.
     */
    private final Gson gson = new Gson();

    /**
     * Null means no one is told about outcomes; both callback sites check for it under
     * listenerLock.
     */
    private PurchaseSendingListener listener;

    /**
     * Guards listener; because callbacks run while holding it, setListener on another thread waits
     * until a running callback returns.
     */
    private final Object listenerLock = new Object();

    private UsageTracker usageTracker;

    private final ExecutorService threadPool;

    /**
     * Both dependencies are checked here because the delivery task and attemptToSend use them with
     * no null checks.
     */
    public PaymentGateway(ExecutorService threadPool, UsageTracker usageTracker) {
        if (threadPool == null) {
            throw new IllegalArgumentException("'threadPool' must be non-null reference");
        }

        if (usageTracker == null) {
            throw new IllegalArgumentException("'usageTracker' must be non-null reference");
        }

        this.threadPool = threadPool;
        this.usageTracker = usageTracker;
    }

    /**
     * Can be called at any time, also with null to stop notifications; a task that finishes later
     * reports to whichever listener is set at that moment, not to the one set when it was queued.
     */
    public void setListener(PurchaseSendingListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    /**
     * Sends purchase information to payment gateway.
     * Operates within threadPool.
     *
     * @param purchase Purchase made by user, must have associated payment gateway.
     * @throws IllegalArgumentException If purchase is null.
     */
    public void sendPurchaseAsync(final Purchase purchase) {
        // Rejected on the caller's thread, so the error reaches the caller instead of being lost
        // inside the pool.
        if (purchase == null) {
            throw new IllegalArgumentException("'purchase' must be non-null reference");
        }

        // The returned Future is ignored, so outcomes reach the caller only through the listener.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // delivery retries loop
                PaymentGatewayFailure lastFailure = null;
                int timeout = INITIAL_CONNECTION_TIMEOUT;

                for (int i = 1; i <= ATTEMPTS_COUNT; ++i) {
                    // Doubled before each attempt, including the first, so the three attempts use
                    // connect timeouts of 20000, 40000 and 80000 ms.
                    timeout *= TIMEOUT_GROW_RATE;

                    try {
                        lastFailure = attemptToSend(timeout, purchase);

                        // no exception - if failure object non-null, then purchase wasn't delivered
                        if (null == lastFailure) {
                            // success, purchase was delivered
                            synchronized (listenerLock) {
                                if (listener != null) {
                                    listener.purchaseSentSuccessfully(purchase);
                                }
                            }

                            // Returning skips the failure notification after the loop, so a
                            // delivered purchase gets only the success callback.
                            return;
                        } else {
                            if (PURCHASE_REFUSED_FAILURES.contains(lastFailure)) {
                                // no need to retry if explicitly refused
                                break;
                            }
                        }

                    } catch (SocketTimeoutException e) {
                        LOG.info("socket timeout on attempt#" + i);

                        // A connect timeout counts as the server being unavailable and is retried
                        // with the next, longer timeout.
                        lastFailure = SERVER_UNAVAILABLE;
                    } catch (ProtocolException e) {
                        LOG.info("http protocol exception on attempt#" + i + ": " +
                                e.getMessage());

                        // Mapped to INTERNAL_APP_ERROR, which is not in the refused set, so
                        // another attempt still follows if any remain.
                        lastFailure = INTERNAL_APP_ERROR;
                    } catch (IOException e) {
                        LOG.info("io exception on attempt#" + i);
                        e.printStackTrace();

                        lastFailure = TRANSPORT_EXCEPTION;
                    } catch(JsonParseException e) {
                        LOG.info("json exception on attempt#" + i);

                        // A body that Gson cannot parse into the response array is recorded as
                        // REFUSED_UNKNOWN_ERROR.
                        lastFailure = REFUSED_UNKNOWN_ERROR;
                    }
                }

                // if we've reached this point, purchase wasn't sent even with retries
                synchronized (listenerLock) {
                    if (listener != null) {
                        // lastFailure is never null here: each path that leaves an attempt without
                        // returning sets it, either through a failure returned by attemptToSend or
                        // in a catch block.
                        listener.failedToSendPurchase(purchase, lastFailure);
                    }
                }
            }
        });
    }

    /**
     * Makes one POST and reads the reply. It returns null when every entry has status 0 or 2, and
     * a failure kind for a non-200 code or for a refusing status. Connect, write, read and parse
     * exceptions propagate to the retry loop.
     */
    private PaymentGatewayFailure attemptToSend(int timeout, Purchase purchase)
            throws IOException, JsonParseException {
        // openConnection does not connect yet; the connection is opened by getOutputStream below,
        // after the timeout has been set.
        HttpURLConnection connection =
                (HttpURLConnection) purchase.getPaymentGateway().openConnection();

        try {
            // serialize subject of communication with payment gateway
            byte[] parcel = purchase.getGooglePlayStateDescription().getBytes("UTF-8");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // The length counts UTF-8 bytes, not characters: the two-character description "éa"
            // gives 3.
            connection.setRequestProperty("Content-Length", String.valueOf(parcel.length));

            // digest of the sent state description
            connection.setRequestProperty("X-Talrotra-Digest",
                    purchase.getGooglePlayStateDescriptionDigest());

            // This must come before getOutputStream, where the connection is opened; only the
            // connect phase is limited here.
            connection.setConnectTimeout(timeout);
            // The body is streamed rather than buffered and must be exactly parcel.length bytes,
            // which the single write below provides.
            connection.setFixedLengthStreamingMode(parcel.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(parcel);

                // Reading the code completes the request, so the body has to be written first.
                int httpResponseCode = connection.getResponseCode();

                if (HttpURLConnection.HTTP_OK == httpResponseCode) {
                    BufferedReader jsonStream =
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    try {
                        // The reply must be a JSON array of response objects; a lone object or
                        // malformed JSON throws JsonParseException to the retry loop.
                        PaymentGatewayResponse[] responses =
                                gson.fromJson(jsonStream, PaymentGatewayResponse[].class);

                        if (null == responses) {
                            // nothing was parsed from the response
                            return REFUSED_UNKNOWN_ERROR;
                        }

                        // Entries are checked in order. The first status other than 0 or 2 stops
                        // the scan and decides the result, so later entries are neither logged nor
                        // tracked. An empty array falls through to success.
                        for (int i = 0, e = responses.length; i < e; ++i) {
                            int status = responses[i].getStatus();
                            String message = responses[i].getMessage();

                            if (2 == status) {
                                LOG.info("payment has been accepted by the gateway");

                                usageTracker.trackEvent("app.system",
                                        "payment gateway has accepted the purchase");
                            } else if (0 == status) {
                                LOG.info("payment operation has succeeded");

                                usageTracker.trackEvent("app.system",
                                        "payment operation has succeeded",
                                        String.valueOf(responses[i].getPurchaseState()));
                            } else {
                                // For status 1 with message "dup", this gives "server refused to
                                // accept purchase state change (code 1): dup".
                                String errMessage =
                                        String.format("server refused to accept purchase state " +
                                                "change (code %d): %s", status, message);

                                LOG.info(errMessage);
                                usageTracker.trackEvent("exception.expected",
                                        "payment gateway refused purchase state change",
                                        status + ":" + message);

                                return responseStatusToFailureKind(status);
                            }
                        }
                    } finally {
                        StreamUtils.close(jsonStream);
                    }
                } else {
                    // Any code other than 200, including other 2xx codes, is reported as
                    // SERVER_UNAVAILABLE and therefore retried.
                    LOG.info("unexpected server HTTP response code " +
                            httpResponseCode + ": " + connection.getResponseMessage());

                    usageTracker.trackEvent("exception.expected",
                            "unexpected payment gateway HTTP response",
                            String.valueOf(httpResponseCode));

                    return SERVER_UNAVAILABLE;
                }

                // Reached only after a 200 whose entries all had status 0 or 2, or were empty.
                return null;
            } finally {
                StreamUtils.close(out);
            }
        } finally {
            // Cleanup runs from inner to outer (reader, output stream, then disconnect) whether
            // the method returns or throws.
            connection.disconnect();
        }
    }

    /**
     * Every result is in PURCHASE_REFUSED_FAILURES, so any refusal ends the retries. Status 1
     * gives REFUSED_PURCHASE_ALREADY_PROCEED, -2 gives REFUSED_UNIT_NOT_FOUND, and any other
     * value, such as 5, gives REFUSED_UNKNOWN_ERROR.
     */
    private PaymentGatewayFailure responseStatusToFailureKind(int status) {
        switch (status) {
            case 1:
                return REFUSED_PURCHASE_ALREADY_PROCEED;
            case -2:
                return REFUSED_UNIT_NOT_FOUND;
            default:
                return REFUSED_UNKNOWN_ERROR;
        }
    }
}
