package com.talrotra.lib.billing.core.service;

/**
 * Purchase state of an order.
 */
public enum PurchaseState {
    /**
     * User was charged for the order.
     */
    PURCHASED,

    /**
     * The charge failed on the server.
     */
    CANCELED,

    /**
     * User received a refund for the order.
     */
    REFUNDED;

    // Converts from an ordinal value to the PurchaseState; unknown values map to CANCELED
    public static PurchaseState valueOf(int index) {
        // Out-of-range values, e.g. -1 or 3, fall back to CANCELED instead of throwing.
        PurchaseState[] values = values();
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }

}
