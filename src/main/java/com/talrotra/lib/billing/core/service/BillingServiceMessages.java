/*
 * Intent action names and extra keys that BillingService.handleCommand reads to pick a billing
 * request and its arguments.
 */
package com.talrotra.lib.billing.core.service;

final class BillingServiceMessages {
	static final String ACTION_CONFIRM_NOTIFICATION = "com.talrotra.lib.billing.CONFIRM_NOTIFICATION";

	static final String ACTION_GET_PURCHASE_INFORMATION = "com.talrotra.lib.billing.GET_PURCHASE_INFORMATION";

	static final String ACTION_HANDLE_PURCHASE_STATE_CHANGE = "com.talrotra.lib.billing.HANDLE_PURCHASE_STATE_CHANGE";

	static final String ACTION_HANDLE_RESPONSE_CODE = "com.talrotra.lib.billing.HANDLE_RESPONSE_CODE";

	static final String EXTRA_SIGNED_DATA = "extra_signed_data";

	static final String EXTRA_SIGNATURE = "extra_signature";

	static final String EXTRA_REQUEST_ID = "extra_request_id";

	static final String EXTRA_RESPONSE_CODE = "extra_response_code";

	/**
	 * Read as a string array for confirm-notification intents but as a single string for
	 * get-purchase-information intents.
	 */
	static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

	private BillingServiceMessages() {
	}
}
