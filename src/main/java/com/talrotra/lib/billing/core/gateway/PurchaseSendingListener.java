package com.talrotra.lib.billing.core.gateway;

/**
 * Callbacks arrive on a PaymentGateway pool thread while the gateway holds its listener lock, so
 * they should return promptly.
 */
public interface PurchaseSendingListener {
    /**
     * Invoked when some purchase state was successfully delivered to payment gateway.
     *
     * @param purchase Purchase object which's state was delivered to gateway.
     */
    void purchaseSentSuccessfully(Purchase purchase);

    /**
     * Informs that sending purchase state to payment gateway has failed.
     *
     * @param purchase Purchase object which's state wasn't delivered to gateway.
     * @param failure Failure kind.
     */
    void failedToSendPurchase(Purchase purchase, PaymentGatewayFailure failure);
}
