/*
 * Immutable holder for one purchase read from signed data; BillingService only reads its
 * notification id, to choose which notifications to confirm.
 */
package com.talrotra.lib.billing.core.service;

public final class ParsedPurchase {
	private final PurchaseState purchaseState;

	private final String notificationId;

	private final String productId;

	private final String packageName;

	private final String orderId;

	private final long purchaseTime;

	private final String developerPayload;

	/**
	 * Parameters come in a different order from the fields: the package name comes second, before
	 * the notification id.
	 */
	public ParsedPurchase(final PurchaseState purchaseState,
			final String packageName, final String notificationId,
			final String productId, final String orderId,
			final long purchaseTime, final String developerPayload) {
		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.packageName = packageName;
	}

	String getPackageName() {
		return packageName;
	}

	PurchaseState getPurchaseState() {
		return purchaseState;
	}

	/**
	 * Can be null; purchaseStateChanged skips purchases that have no notification id.
	 */
	String getNotificationId() {
		return notificationId;
	}

	String getProductId() {
		return productId;
	}

	String getOrderId() {
		return orderId;
	}

	long getPurchaseTime() {
		return purchaseTime;
	}

	String getDeveloperPayload() {
		return developerPayload;
	}
}
