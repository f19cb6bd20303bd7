/*
 * Holds one loaded page: its raw header bytes, body bytes, load time and a parsed header map. The
 * lookups try several header name spellings in order and return the first match.
 */
package com.talrotra.lib.game.cache.proxy;

import java.util.List;
import java.util.Map;

final class Page {
    private final byte[] content;
    private final byte[] head;
    private final long loadTime;

    /**
     * Not checked for null, so both header lookups need a non-null map.
     */
    private final Map<String, List<String>> parsedHeaders;

    Page(long loadTime, byte[] headers, byte[] body, Map<String, List<String>> headersMap) {

        if (null == headers)
            throw new IllegalArgumentException("'head' must be non-null reference");

        if (null == body)
            throw new IllegalArgumentException("'content' must be non-null reference");

        this.loadTime = loadTime;
        this.head = headers;
        this.content = body;
        this.parsedHeaders = headersMap;
    }

    byte[] getContent() {
        return content;
    }

    byte[] getHead() {
        return head;
    }

    /**
     * @return total size of head & content bytes;
     */
    long getSize() {
        return head.length + content.length;
    }

    long getLoadTime() {
        return loadTime;
    }

    /**
     * Returns the first non-null list for the names in the order given, even if that list is
     * empty, or null when no name matches.
     */
    List<String> getHttpHeader(String... canonicalNames) {
        List<String> values = null;
        for (String name : canonicalNames) {
            values = parsedHeaders.get(name);
            if (values != null)
                break;
        }
        return values;
    }

    /**
     * Unlike getHttpHeader, skips empty lists and returns just the first value of the first
     * non-empty one.
     */
    String getHttpHeaderOrNull(String... canonicalNames) {
        String value = null;
        for (String name : canonicalNames) {
            List<String> values = parsedHeaders.get(name);
            if (values != null && !values.isEmpty()) {
                value = values.get(0);
                break;
            }
        }
        return value;
    }
}
