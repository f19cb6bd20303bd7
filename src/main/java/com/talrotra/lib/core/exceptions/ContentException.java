/*
 * Base checked exception for content problems; it carries only a message.
 */
package com.talrotra.lib.core.exceptions;

public class ContentException extends Exception {

    public ContentException(String detailMessage) {
        super(detailMessage);
    }
}
