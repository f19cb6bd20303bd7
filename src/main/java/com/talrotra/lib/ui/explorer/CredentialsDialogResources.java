package com.talrotra.lib.ui.explorer;

/**
 * Resources used by all credential-asking dialogs in game layout.
 */
public final class CredentialsDialogResources {

    /** ID of dialog layout resource. */
    private int layoutResourceId = 0;

    /** ID of 'login' field in the dialog layout. */
    private int layoutIdLoginField = 0;

    /** ID of 'password' field in the dialog layout. */
    private int layoutIdPasswordField = 0;

    /** Dialog title text. */
    private String title = null;

    /** Positive button text. */
    private String positiveButtonText = null;

    /** Negative button text. */
    private String negativeButtonText = null;

    /**
     * Checks whether all fields of this structure were set or not.
     *
     * @return true, if all fields were set (each one has a non-default value).
     */
    public boolean checkAllFieldsSet() {
        // Zero and null mean "unset". Android resource IDs are never zero, so any real ID passes.
        // All six values are required; there are no optional ones here.
        return layoutResourceId != 0 &&
                layoutIdLoginField != 0 &&
                layoutIdPasswordField != 0 &&
                title != null &&
                positiveButtonText != null &&
                negativeButtonText != null;
    }

    /**
     * Getters are package-private, so only explorer classes read these values. The public setters
     * are the only way in for callers outside the package.
     */
    int getLayoutIdLoginField() {
        return layoutIdLoginField;
    }

    /** Sets R.Id value that denotes layout resource ID for 'login' field. */
    public void setLayoutIdLoginField(final int value) {
        layoutIdLoginField = value;
    }

    int getLayoutIdPasswordField() {
        return layoutIdPasswordField;
    }

    /** Sets R.Id value that denotes layout resource ID for 'password' field. */
    public void setLayoutIdPasswordField(final int value) {
        layoutIdPasswordField = value;
    }

    /**
     * Must be an R.layout ID that contains views with both the login ID and the password ID.
     */
    int getLayoutResourceId() {
        return layoutResourceId;
    }

    /** Sets R.Layout value that denotes layout resource ID for dialog. */
    public void setLayoutResourceId(final int value) {
        layoutResourceId = value;
    }

    String getTitle() {
        return title;
    }

    /** Sets title text. */
    public void setTitle(final String value) {
        title = value;
    }

    String getPositiveButtonText() {
        return positiveButtonText;
    }

    /** Sets positive button text. */
    public void setPositiveButtonText(final String value) {
        positiveButtonText = value;
    }

    String getNegativeButtonText() {
        return negativeButtonText;
    }

    /** Sets negative button text. */
    public void setNegativeButtonText(final String value) {
        negativeButtonText = value;
    }
}
