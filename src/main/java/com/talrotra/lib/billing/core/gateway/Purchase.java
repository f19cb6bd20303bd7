package com.talrotra.lib.billing.core.gateway;

import java.net.URL;

/**
 * Collects various information associated with some user purchase along with
 * payment gateway (remote http url) that will receive these data.
 */
public final class Purchase {

    /**
     * The gateway URL is fixed at construction and never null. PaymentGateway opens its connection
     * from it.
     */
    private final URL paymentGateway;

    /**
     * Null until set. PaymentGateway reads it on a pool thread, so it should be set before
     * sendPurchaseAsync.
     */
    private String googlePlayStateDescription;

    /**
     * Sent as the X-Talrotra-Digest request header alongside the description.
     */
    private String googlePlayStateDescriptionDigest;

    public Purchase(URL paymentGateway) {
        if (paymentGateway == null) {
            throw new IllegalArgumentException("'paymentGateway' must be non-null reference");
        }

        this.paymentGateway = paymentGateway;
    }

    public String getGooglePlayStateDescription() {
        return this.googlePlayStateDescription;
    }

    public String getGooglePlayStateDescriptionDigest() {
        return this.googlePlayStateDescriptionDigest;
    }

    public URL getPaymentGateway() {
        return this.paymentGateway;
    }

    public void setGooglePlayStateDescription(String googlePlayStateDescription) {
        this.googlePlayStateDescription = googlePlayStateDescription;
    }

    public void setGooglePlayStateDescriptionDigest(String googlePlayStateDescriptionDigest) {
        this.googlePlayStateDescriptionDigest = googlePlayStateDescriptionDigest;
    }
}
