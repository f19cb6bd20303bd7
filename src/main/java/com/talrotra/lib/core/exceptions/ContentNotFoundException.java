/*
 * Message combines kind and id: kind "page" with id 5 gives "content 'page' with id 5 was not
 * found".
 */
package com.talrotra.lib.core.exceptions;

public final class ContentNotFoundException extends ContentException {

    public ContentNotFoundException(String contentKind, String contentId) {
        super("content '" + contentKind + "' with id " + contentId + " was not found");
    }
}
