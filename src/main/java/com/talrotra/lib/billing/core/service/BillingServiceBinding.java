/*
 * Binder returned by BillingService.onBind that gives clients in the same process the service
 * object itself.
 */
package com.talrotra.lib.billing.core.service;

import android.os.Binder;

public final class BillingServiceBinding extends Binder {
	private final BillingService service;

	public BillingServiceBinding(final BillingService service) {
		this.service = service;
	}

	public BillingService getService() {
		return service;
	}
}
