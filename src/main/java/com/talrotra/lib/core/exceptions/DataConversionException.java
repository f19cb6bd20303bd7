/*
 * Checked exception with a message; it stands outside the ContentException hierarchy.
 */
package com.talrotra.lib.core.exceptions;

public final class DataConversionException extends Exception {
    public DataConversionException(String detailMessage) {
        super(detailMessage);
    }
}
