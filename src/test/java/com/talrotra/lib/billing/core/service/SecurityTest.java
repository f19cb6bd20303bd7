/*
 * Each case wraps ORDER in signed-data JSON and expects parsePurchase to return empty: for an
 * unissued nonce, for no orders array, and for a second order without productId.
 */
package com.talrotra.lib.billing.core.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Signed purchase data is dropped whole unless its nonce was issued and every order parses. */
public class SecurityTest {

    private static final String ORDER = "{\"purchaseState\":0,\"productId\":\"coins_100\",\"packageName\":\"p\",\"purchaseTime\":1}";

    private final Security security = new Security();

    @Test
    public void unknownNonceIsRejected() {
        // One above a freshly issued nonce, a value this instance has not issued.
        assertTrue(security.parsePurchase("{\"nonce\":" + (security.generateNonce() + 1) + ",\"orders\":[" + ORDER + "]}").isEmpty());
    }

    @Test
    public void missingOrdersAreRejected() {
        assertTrue(security.parsePurchase("{\"nonce\":" + security.generateNonce() + "}").isEmpty());
    }

    @Test
    public void oneBadOrderRejectsAll() {
        // ORDER without productId; one such order empties the result even beside a good one.
        String badOrder = "{\"purchaseState\":0,\"packageName\":\"p\",\"purchaseTime\":1}";
        assertTrue(security.parsePurchase("{\"nonce\":" + security.generateNonce() + ",\"orders\":[" + ORDER + "," + badOrder + "]}").isEmpty());
    }
}
