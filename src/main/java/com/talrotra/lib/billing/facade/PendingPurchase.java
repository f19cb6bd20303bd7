package com.talrotra.lib.billing.facade;

/**
 * Describes purchase data issued by game when instance of this class
 * is not completely initialized and ready to perform purchase operation.
 */
final class PendingPurchase {

    private final String paymentGatewayUrl;
    private final String gameId;
    private final String userId;
    private final String itemToPurchaseId;

    /**
     * Values are stored as given; issuePurchase creates these only after gameId, userId and
     * itemToPurchaseId passed the null check and the gateway URL parsed.
     */
    PendingPurchase(final String paymentGatewayUrl,
                    final String gameId,
                    final String userId,
                    final String itemToPurchaseId) {
        this.paymentGatewayUrl = paymentGatewayUrl;
        this.gameId = gameId;
        this.userId = userId;
        this.itemToPurchaseId = itemToPurchaseId;
    }

    String getPaymentGatewayUrl() {
        return paymentGatewayUrl;
    }

    String getGameId() {
        return gameId;
    }

    String getUserId() {
        return userId;
    }

    String getItemToPurchaseId() {
        return itemToPurchaseId;
    }
}
