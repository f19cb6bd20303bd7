/*
 * Holds the eight user-visible texts that InAppPurchases shows in toasts and error dialogs. The
 * application fills them through public setters, and only the facade package reads them through
 * package-private getters. The InAppPurchases constructor calls checkAllStringsNotNull, so an
 * incomplete set fails before anything is bound.
 */
package com.talrotra.lib.billing.facade;

/**
 * Set of user-visible strings shown to user by InAppBilling library.
 * Application using library should initialize that properly.
 */
public final class UserReadableStrings {

    private String messagePurchaseSucceeded;

    /**
     * Title of every error alert dialog. Toasts do not use it.
     */
    private String errorsTitle;

    private String errorGooglePlayFailure;
    private String errorInvalidDataFromGameServer;
    private String internalAppError;
    private String errorTransportFailure;

    /**
     * Texts for payment gateway refusals: the missing-unit case, and the generic fallback used for
     * unknown errors and unlisted failures.
     */
    private String pgErrorUnitNotFound;
    private String pgErrorUnknown;

    public UserReadableStrings() {
    }

    /**
     * Sets every field to an empty string so the null check passes without real texts. Returns
     * this so it can be chained after the constructor.
     */
    public UserReadableStrings debugFillWithEmptyStrings() {
        messagePurchaseSucceeded = "";
        errorsTitle = "";
        errorGooglePlayFailure = "";
        errorInvalidDataFromGameServer = "";
        internalAppError = "";
        errorTransportFailure = "";
        pgErrorUnitNotFound = "";
        pgErrorUnknown = "";
        return this;
    }

    /**
     * Checks all eight fields and throws a RuntimeException with no message if any is null, so the
     * missing one has to be found by inspection. Empty strings pass.
     */
    public void checkAllStringsNotNull() throws RuntimeException {
        if (messagePurchaseSucceeded == null
                || errorGooglePlayFailure == null
                || errorInvalidDataFromGameServer == null
                || internalAppError == null
                || errorTransportFailure == null
                || pgErrorUnitNotFound == null
                || pgErrorUnknown == null
                || errorsTitle == null) {
            throw new RuntimeException();
        }
    }

    String getMessagePurchaseSucceeded() {
        return messagePurchaseSucceeded;
    }

    /**
     * Setters do no validation, so a null is accepted here and only rejected later by
     * checkAllStringsNotNull.
     */
    public void setMessagePurchaseSucceeded(String messagePurchaseSucceeded) {
        this.messagePurchaseSucceeded = messagePurchaseSucceeded;
    }

    String getErrorGooglePlayFailure() {
        return errorGooglePlayFailure;
    }

    public void setErrorGooglePlayFailure(String errorGooglePlayFailure) {
        this.errorGooglePlayFailure = errorGooglePlayFailure;
    }

    String getErrorInvalidDataFromGameServer() {
        return errorInvalidDataFromGameServer;
    }

    public void setErrorInvalidDataFromGameServer(String errorInvalidDataFromGameServer) {
        this.errorInvalidDataFromGameServer = errorInvalidDataFromGameServer;
    }

    String getInternalAppError() {
        return internalAppError;
    }

    public void setInternalAppError(String internalAppError) {
        this.internalAppError = internalAppError;
    }

    String getErrorTransportFailure() {
        return errorTransportFailure;
    }

    public void setErrorTransportFailure(String errorTransportFailure) {
        this.errorTransportFailure = errorTransportFailure;
    }

    String getPgErrorUnitNotFound() {
        return pgErrorUnitNotFound;
    }

    public void setPgErrorUnitNotFound(String pgErrorUnitNotFound) {
        this.pgErrorUnitNotFound = pgErrorUnitNotFound;
    }

    String getPgErrorUnknown() {
        return pgErrorUnknown;
    }

    public void setPgErrorUnknown(String pgErrorUnknown) {
        this.pgErrorUnknown = pgErrorUnknown;
    }

    String getErrorsTitle() {
        return errorsTitle;
    }

    public void setErrorsTitle(String errorsTitle) {
        this.errorsTitle = errorsTitle;
    }
}
