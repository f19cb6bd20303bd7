/*
 * Checked exception whose message combines the content kind, its id and the reason.
 */
package com.talrotra.lib.core.exceptions;

public class ContentFormatException extends ContentException {

    public ContentFormatException(String contentKind, String contentId, String message) {
        super("content '" + contentKind + "' with id " + contentId + " has bad format: " + message);
    }
}
