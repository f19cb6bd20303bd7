/*
 * Builds an HTTP header block as one string: each append adds a line ended by CRLF, freeze adds
 * the blank line that closes the block and locks the builder, and only then can convertToString be
 * called.
 */
package com.talrotra.lib.utils.http;

/**
 * Simple utility to create HTTP headers
 * 
 */
public final class HeaderBuilder {

    /**
     * Once set by freeze, every append and a second freeze throw, while convertToString throws
     * until it is set.
     */
    private boolean frozen = false;
    private final StringBuilder formatter;

    public HeaderBuilder(int capacity) {
	formatter = new StringBuilder(capacity);
    }

    public HeaderBuilder append(String line) {
	if (frozen)
	    throw new IllegalStateException("the object has been frozen");

	formatter.append(line).append(HttpUtils.HTTP_LINE_END_STRING);

	return this;
    }

    /**
     * Prefix and postfix are joined with no separator, so the prefix must carry the divider:
     * append("Host: ", "h") adds "Host: h\r\n".
     */
    public HeaderBuilder append(String prefix, String postfix) {
	if (frozen)
	    throw new IllegalStateException("the object has been frozen");

	formatter.append(prefix).append(postfix).append(HttpUtils.HTTP_LINE_END_STRING);

	return this;
    }

    public HeaderBuilder append(String prefix, long postfix) {
	if (frozen)
	    throw new IllegalStateException("the object has been frozen");

	formatter.append(prefix).append(postfix).append(HttpUtils.HTTP_LINE_END_STRING);

	return this;
    }

    public void freeze() {
	if (frozen)
	    throw new IllegalStateException("the object has been frozen");

	// This CRLF follows the last line's own CRLF, giving the empty line that ends an HTTP header
	// block.
	formatter.append(HttpUtils.HTTP_LINE_END_STRING);
	frozen = true;
    }

    public String convertToString() {
	if (!frozen)
	    throw new IllegalStateException("the object has not been frozen");

	return formatter.toString();
    }

}
