package com.talrotra.lib.billing.core.gateway;

/**
 * One entry of the payment gateway's JSON answer to a purchase state change.
 */
final class PaymentGatewayResponse {

    /**
     * 0 or 2 - accepted, 1 - already processed, -2 - unit not found, other - unknown error.
     */
    private int status;

    private String message;

    /**
     * The purchase state as the Market reports it (an ordinal of PurchaseState).
     */
    private int purchaseState;

    int getStatus() {
        return status;
    }

    String getMessage() {
        return message;
    }

    int getPurchaseState() {
        return purchaseState;
    }
}
