/*
 * Keeps a set of random nonces and accepts signed purchase JSON only when its "nonce" field is one
 * of them, turning the "orders" array into ParsedPurchase objects. A caller gets a nonce from
 * generateNonce before the data arrives, and parsePurchase consumes it once every order has
 * parsed. The knownNonces set is the only state, and generation, lookup and removal all share it.
 * Missing, malformed or unexpected input is logged and yields an empty list rather than an
 * exception.
 */
package com.talrotra.lib.billing.core.service;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-based methods to manage the nonce used by the application and verify incoming data.
 */
public final class Security {

    private final static String LOG_TAG = "com.talrotra.lib.billing.core.service.Parser";
    private final static Logger LOG = Logger.getLogger(LOG_TAG);

    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Holds nonces handed out by generateNonce that have not been consumed yet. A successful parse
     * removes its nonce, so the same payload is accepted at most once.
     */
    private final HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * Generates a nonce (a random number used once).
     */
    public long generateNonce() {
        long nonce = secureRandom.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    public boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    /**
     * Parses the signed purchase data into a list of purchases.
     * Returns an empty list if the data is missing, malformed or carries an unknown nonce.
     */
    public List<ParsedPurchase> parsePurchase(String signatureDescription) {
        if (signatureDescription == null) {
            LOG.info("signed data is null: ignoring purchase");
            return Collections.emptyList();
        }

        final JSONObject jsonPurchaseData;
        final long nonce;
        final JSONArray jsonTransactionsArray;

        try {
            jsonPurchaseData = new JSONObject(signatureDescription);
            // optLong and optJSONArray do not throw for absent keys, so only text that is not a
            // JSON object reaches the catch below. A missing array is handled after the nonce
            // check.
            nonce = jsonPurchaseData.optLong("nonce");
            jsonTransactionsArray = jsonPurchaseData.optJSONArray("orders");
        } catch (final JSONException e) {
            LOG.info("JSON exception while parsing recipe: " + e.getMessage());
            return Collections.emptyList();
        }

        // The nonce is checked before the orders, so well-formed data that answers no nonce issued
        // here is dropped.
        if (!isNonceKnown(nonce)) {
            LOG.info("nonce not found: " + nonce);
            return Collections.emptyList();
        }

        if (jsonTransactionsArray == null) {
            LOG.info("'orders' was not found in response");
            return Collections.emptyList();
        }

        final List<ParsedPurchase> parsedPurchases = new ArrayList<ParsedPurchase>();

        try {
            final int transactionsCount = jsonTransactionsArray.length();
            // An order missing purchaseState, productId, packageName or purchaseTime throws out of
            // the loop, so one bad order discards the whole batch.
            for (int i = 0; i < transactionsCount; i++) {
                final JSONObject jsonTransaction = jsonTransactionsArray.getJSONObject(i);
                final int purchaseStateValue = jsonTransaction.getInt("purchaseState");
                // Ordinals outside the enum, for example 3 or -1, become CANCELED.
                final PurchaseState purchaseState = PurchaseState.valueOf(purchaseStateValue);
                final String productId = jsonTransaction.getString("productId");
                final String packageName = jsonTransaction.getString("packageName");
                final long purchaseTime = jsonTransaction.getLong("purchaseTime");
                // A missing orderId becomes an empty string, while a missing payload or
                // notification id stays null.
                final String orderId = jsonTransaction.optString("orderId", "");

                final String developerPayload = jsonTransaction.optString("developerPayload", null);

                final String notifyId = jsonTransaction.optString("notificationId", null);

                final ParsedPurchase purchase = new ParsedPurchase(purchaseState, packageName, notifyId, productId, orderId,
                        purchaseTime, developerPayload);
                parsedPurchases.add(purchase);
            }
        } catch (JSONException e) {
            LOG.info("JSON exception: " + e);
            return Collections.emptyList();
        }
        // The nonce is removed only after every order has parsed. On every early return it stays
        // known, so a later delivery carrying it can still be accepted.
        removeNonce(nonce);
        return parsedPurchases;
    }
}
