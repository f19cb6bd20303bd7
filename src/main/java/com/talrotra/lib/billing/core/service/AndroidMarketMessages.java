package com.talrotra.lib.billing.core.service;

/**
 * Reflection of Android Market tokens (messages and intents).
 */
final class AndroidMarketMessages {

    static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    // request methods to Android Market service

    static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";

    static final String REQUEST_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";

    static final String REQUEST_REQUEST_PURCHASE = "REQUEST_PURCHASE";

    static final String REQUEST_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    static final String REQUEST_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

    static final String REQUEST_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";

    // message parameters for Android Market service

    static final String BILLING_REQUEST_NONCE = "NONCE";

    static final String BILLING_REQUEST_API_VERSION = "API_VERSION";

    static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";

    static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";

    static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

    static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

    static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

    static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

    static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    // extras in messages passed to application context

    static final String EXTRA_RESPONSE_CODE = "response_code";

    static final String EXTRA_NOTIFICATION_ID = "notification_id";

    static final String EXTRA_REQUEST_ID = "request_id";

    static final String EXTRA_SIGNED_DATA = "inapp_signed_data";

    static final String EXTRA_SIGNATURE = "inapp_signature";

    // non-constructible class with constants

    private AndroidMarketMessages() {
    }

    /**
     * Constant order is the numeric mapping: ordinal 0 is RESULT_OK through 6 for RESULT_ERROR.
     * Reordering changes how incoming codes are read.
     */
    static enum ResponseCode {
        /**
         * Request succeeded.
         */
        RESULT_OK,

        /**
         * User pressed "back" or canceled a dialog.
         */
        RESULT_USER_CANCELED,

        /**
         * Billing service is unavailable.
         */
        RESULT_SERVICE_UNAVAILABLE,

        /**
         * In-app billing is unavailable.
         */
        RESULT_BILLING_UNAVAILABLE,

        /**
         * Requested SKU is not available for purchase.
         */
        RESULT_ITEM_UNAVAILABLE,

        /**
         * Error in the request made by the application.
         */
        RESULT_DEVELOPER_ERROR,

        /**
         * Other error that may occur during a purchase.
         */
        RESULT_ERROR;

        /**
         * Overloads the built-in valueOf(String). An index outside 0..6, such as -1 or 7, maps to
         * RESULT_ERROR instead of throwing.
         */
        static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();

            return index >= 0 && index < values.length
                    ? values[index]
                    : ResponseCode.RESULT_ERROR;
        }
    }

    /**
     * Fallback when a response intent carries no request id.
     */
    static final int DEFAULT_REQUEST_ID = -1;

    /**
     * The same -1 as a long, matching the long request id extra.
     */
    static long BILLING_RESPONSE_INVALID_REQUEST_ID = DEFAULT_REQUEST_ID;
}
