/*
 * Handler whose methods all do nothing; BillingService uses one shared instance of it whenever no
 * listener is set.
 */
package com.talrotra.lib.billing.core.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talrotra.lib.utils.delegate.Code0;

public class NullMarketResponseHandler implements MarketResponseHandler {

	@Override
	public void onBillingSupported(boolean supported) {
	}

	@Override
	public void startBuyPageActivity(PendingIntent purchaseIntent, Intent intent) {
	}

	/**
	 * onPostCompleted is never invoked here, so purchase notifications are not confirmed while
	 * this handler is the listener.
	 */
	@Override
	public void postPurchaseStateChange(Context context, String signedData,
			String signature, Code0 onPostCompleted) {
	}

	@Override
	public void onRequestPurchaseResponse(Context context, String productId,
			AndroidMarketMessages.ResponseCode responseCode) {
	}

	@Override
	public void onRestoreTransactionsResponse(Context context,
			AndroidMarketMessages.ResponseCode responseCode) {
	}

}
