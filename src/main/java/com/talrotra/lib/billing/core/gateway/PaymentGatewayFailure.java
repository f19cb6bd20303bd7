package com.talrotra.lib.billing.core.gateway;

/**
 * Handle for failure when sending purchase state to remote gateway fails.
 */
public enum PaymentGatewayFailure {
    /** Data link issues. */
    TRANSPORT_EXCEPTION,

    /** Socket timeouts, invalid HTTP responses. */
    SERVER_UNAVAILABLE,

    /** Protocol exceptions due to some applications level bug. */
    INTERNAL_APP_ERROR,

    /** Purchased unit wasn't found by the gateway. */
    REFUSED_UNIT_NOT_FOUND,

    /** Purchase with such request id was already processed in the past. */
    REFUSED_PURCHASE_ALREADY_PROCEED,

    /** Remote server refused call for other reasons or its response was unreadable. */
    REFUSED_UNKNOWN_ERROR
}
