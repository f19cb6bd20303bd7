/*
 * Callbacks BillingService makes to the app: billing support, the purchase PendingIntent to start,
 * signed purchase-state data, and response codes for purchase and restore requests.
 */
package com.talrotra.lib.billing.core.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talrotra.lib.utils.delegate.Code0;

public interface MarketResponseHandler {
	void onBillingSupported(final boolean supported);

	void startBuyPageActivity(final PendingIntent purchaseIntent,
			final Intent intent);

	/**
	 * Invoking onPostCompleted confirms the notification ids found in the signed data; they stay
	 * unconfirmed until it is called.
	 */
	void postPurchaseStateChange(final Context context, final String signedData,
			final String signature, final Code0 onPostCompleted);

	void onRequestPurchaseResponse(Context context,
			String productId, AndroidMarketMessages.ResponseCode responseCode);

	void onRestoreTransactionsResponse(Context context,
			AndroidMarketMessages.ResponseCode responseCode);
}
