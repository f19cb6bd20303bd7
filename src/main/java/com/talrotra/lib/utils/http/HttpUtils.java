/*
 * Gathers HTTP wire constants, such as line and header terminators as strings and as
 * default-charset bytes, request and response prefixes, and URL schemes. It also has two helpers:
 * one frees a response entity and one builds a wildcard local socket address.
 */
package com.talrotra.lib.utils.http;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.conn.BasicManagedEntity;

/**
 * 
 * The collection of the most common HTTP and networking utilities
 * 
 */
public final class HttpUtils {

    /**
     * Radix of the chunk size in chunked transfer encoding.
     * 
     */
    public static final int HTTP_CHUNK_SIZE_RADIX = 16;
    public static final int HTTP_PORT = 80;

    public static final String HTTP_URL_PREFIX = "http://";

    public static final String HTTP_GET_START_STRING = "GET ";
    public static final byte[] HTTP_GET_START_BYTES = HTTP_GET_START_STRING.getBytes();

    /**
     * String.format yields "\r\n"; the byte arrays here and below are derived from the strings, so
     * both forms stay in step.
     */
    public static final String HTTP_LINE_END_STRING = String.format("%c%c", '\r', '\n');
    public static final byte[] HTTP_LINE_END_BYTES = HTTP_LINE_END_STRING.getBytes();

    public static final String HTTP_HEADER_DIVIDER = ": ";
    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";

    /**
     * Two line ends in a row: the end of the last header line plus the empty line that closes the
     * header block.
     */
    public static final String HTTP_HEADERS_END_STRING = HTTP_LINE_END_STRING + HTTP_LINE_END_STRING;
    public static final byte[] HTTP_HEADERS_END_BYTES = HTTP_HEADERS_END_STRING.getBytes();

    public static final byte[] HTTP_LAST_CHUNK_TRAILER = "0".getBytes();
    /**
     * The bytes of "0\r\n\r\n", a zero-size chunk followed by the empty line, which ends a chunked
     * body with no trailer headers.
     */
    public static final byte[] HTTP_302_TRAILER = ("0" + HTTP_HEADERS_END_STRING).getBytes();

    public static final String HTTP_RESPONSE_START = "HTTP/1.1 ";

    public static final String HTTP_URL_SCHEME = "http";
    public static final String HTTPS_URL_SCHEME = "https";
    public static final String FILE_URL_SCHEME = "file";
    public static final String SMS_URL_SCHEME = "sms";

    private HttpUtils() {
	// no instances
    }

    /**
     * A null response or entity is a no-op, and an IOException is printed rather than thrown, so
     * the caller never has to handle it.
     */
    public static void finalizeResponse(HttpResponse response) {
	try {
	    if ((response != null) && (response.getEntity() != null)) {

		/*
		 * Managed entities release their connection directly, other
		 * entities are consumed
		 */
		if (response.getEntity() instanceof BasicManagedEntity) {
		    ((BasicManagedEntity) response.getEntity()).releaseConnection();
		} else {
		    response.getEntity().consumeContent();
		}

	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public static InetSocketAddress getLocalAddress() {
	// Port 0 with no host gives the wildcard address, and the OS picks a free port when it is
	// bound.
	return new InetSocketAddress(0);
    }

}
