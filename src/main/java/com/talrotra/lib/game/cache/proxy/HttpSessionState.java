/*
 * Holds the parsed state of one proxied HTTP exchange and rewrites it so the client sees the proxy
 * while the server sees the proxied host. Request headers fed to addRequestHeader have the proxy's
 * host name and URL prefix in Host, Origin and Referer swapped for the proxied ones. Reply headers
 * fed to addReplyHeader have proxied Location URLs swapped back to the proxy and a game cookie
 * domain marker stripped from Set-Cookie. Along the way they yield body size, keep-alive, digest,
 * preloader flag and auth cookie. The write methods then emit the request or reply line and the
 * stored headers, and reset and resetReply clear state between exchanges.
 */
package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.game.AuthCookie;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.HttpUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpSessionState implements HttpHeadersHolder {

	/**
	 * Negative sentinels, so they can never clash with a body size parsed from Content-Length.
	 */
	public final static long SIZE_CONTINUOUS_STREAM = -2;
	public final static long SIZE_UNINITIALIZED = -3;
	public final static long SIZE_CHUNKED = -4;

	private final CookieWildcardDomain possibleGameCookieDomains;

	private final String thisProxyHostName;
	private final String thisProxyUrl;
	private final String proxiedHostName;
	private final String proxiedUrl;

	private long requestBodySize = SIZE_UNINITIALIZED;
	private long replyBodySize = SIZE_UNINITIALIZED;

	private String requestHostName = null;
	private String requestResourceUrl = null;

	private String requestMethod = null;

	private String replyFirstLine = null;
	private String replyRedirectUrlToProxied = null;

	private boolean serverSupportsKeepAlive = false;
	private boolean clientSupportsKeepAlive = false;

	/**
	 * Neither reset nor resetReply clears this, so the last auth cookie seen stays available
	 * across exchanges.
	 */
	private String replyLoginCookie = null;

	private String resourcesDigest = null;

	/**
	 * Keyed by the header name exactly as received; the special handling compares
	 * case-insensitively, but differently cased names still land in separate lists.
	 */
	private final HashMap<String, ArrayList<String>> replyHeaders = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, ArrayList<String>> requestHeaders = new HashMap<String, ArrayList<String>>();

	private boolean canUsePreloader = true;

	public HttpSessionState(Host proxiedHostName, Host thisProxyHostName, CookieWildcardDomain markerCookieForGame) {

		if (null == proxiedHostName)
			throw new IllegalArgumentException("'proxiedHostName' must be non-null reference");

		if (null == thisProxyHostName)
			throw new IllegalArgumentException("'thisProxyHostName' must be non-null reference");

		if (null == markerCookieForGame)
			throw new IllegalArgumentException("'markerCookieForGame' must be non-null reference");

		this.possibleGameCookieDomains = markerCookieForGame;

		this.thisProxyHostName = thisProxyHostName.getName();
		this.thisProxyUrl = thisProxyHostName.getUrl();
		this.proxiedHostName = proxiedHostName.getName();
		this.proxiedUrl = proxiedHostName.getUrl();
	}

	/**
	 * Clears everything for a new exchange except replyLoginCookie.
	 */
	public void reset() {
		requestBodySize = SIZE_UNINITIALIZED;
		replyBodySize = SIZE_UNINITIALIZED;
		requestHostName = null;
		requestResourceUrl = null;
		requestMethod = null;
		replyFirstLine = null;
		replyRedirectUrlToProxied = null;
		resourcesDigest = null;

		serverSupportsKeepAlive = false;
		clientSupportsKeepAlive = false;

		canUsePreloader = true;

		requestHeaders.clear();
		replyHeaders.clear();
	}

	/**
	 * Clears only the reply fields and keeps the parsed request; server keep-alive stays false
	 * until setServerSupportsKeepAlive is called again.
	 */
	public void resetReply() {
		replyBodySize = SIZE_UNINITIALIZED;
		replyFirstLine = null;
		replyRedirectUrlToProxied = null;

		serverSupportsKeepAlive = false;

		replyHeaders.clear();
	}

	public void setReplyFirstLine(String line) {
		replyFirstLine = line;
	}

	public String getRequestResourceUrl() {
		return requestResourceUrl;
	}

	/**
	 * Reads requestHostName, so the Host header must have been added first, and url must be
	 * non-empty. A relative path for the proxied host is made absolute: with proxiedUrl P,
	 * "index.html" becomes P + "/index.html" and "/a" becomes P + "/a". A url starting with
	 * "http", or a request for another host, is kept as is.
	 */
	public void setRequestResourceUrl(String url) {

		if (null == requestHostName)
			throw new IllegalStateException("host name is null");

		if (!url.startsWith("http") && proxiedHostName.equalsIgnoreCase(requestHostName)) {
			String path = '/' != url.charAt(0) ? "/" + url : url;
			requestResourceUrl = proxiedUrl + path;
		}
		else requestResourceUrl = url;
	}

	public long getRequestBodySize() {
		return requestBodySize;
	}

	public void setRequestBodySize(long size) {
		requestBodySize = size;
	}

	public long getReplyBodySize() {
		return replyBodySize;
	}

	public void setReplyBodySize(long replyBodySize) {
		this.replyBodySize = replyBodySize;
	}

	public String getRequestHostName() {
		return requestHostName;
	}

	public boolean isServerSupportsKeepAlive() {
		return serverSupportsKeepAlive;
	}

	public boolean isClientSupportsKeepAlive() {
		return clientSupportsKeepAlive;
	}

	public void addReplyHeader(String name, String value) {

		if ((null == name) || (null == value))
			return;

		ArrayList<String> values = replyHeaders.get(name);
		if (null == values) {
			values = new ArrayList<String>();
			replyHeaders.put(name, values);
		}

		if ("Content-Length".equalsIgnoreCase(name)) {
			// A malformed Content-Length throws NumberFormatException out of this method.
			replyBodySize = Long.parseLong(value);
		}
		else if ("Transfer-Encoding".equalsIgnoreCase(name) && value.contains("chunked")) {
			replyBodySize = SIZE_CHUNKED;
		}
		else if ("Connection".equalsIgnoreCase(name) && (value.contains("close") || value.contains("Close"))) {
			serverSupportsKeepAlive = false;
		}
		else if ("Location".equalsIgnoreCase(name) && value.startsWith(proxiedUrl)) {
			replyRedirectUrlToProxied = value;
			value = thisProxyUrl + value.substring(proxiedUrl.length());
		} else if ("Resources-Digest".equalsIgnoreCase(name)) {
			resourcesDigest = value;
		}
		else if ("Preloader".equalsIgnoreCase(name)){
			canUsePreloader = Boolean.parseBoolean(value);
		}
		else if ("Set-Cookie".equalsIgnoreCase(name)) {
			possibleGameCookieDomains.find(value);
			int occurrenceIndex = possibleGameCookieDomains.getOccurrenceIndex();
			if (occurrenceIndex >= 0) {
				String occurred = possibleGameCookieDomains.getOccurredMarker();
				if (value.length() > occurred.length() + occurrenceIndex) {
					value = value.replace(occurred + ";", "");
				}
				else {
					value = value.replace(occurred, "");
				}
			}

			String sessionCookie = sessionCookieOrNull(value);
			if (sessionCookie != null) {
				replyLoginCookie = sessionCookie;
			}
		}

		values.add(value);
	}

	public void addRequestHeader(String name, String value) {

		if ((null == name) || (null == value))
			return;

		ArrayList<String> values = requestHeaders.get(name);
		if (null == values) {
			values = new ArrayList<String>();
			requestHeaders.put(name, values);
		}

		// A Host equal to the proxy's own name becomes the proxied host, and requestHostName
		// records the result for setRequestResourceUrl.
		if ("Host".equalsIgnoreCase(name)) {
			if (thisProxyHostName.equalsIgnoreCase(value)) {
				value = proxiedHostName;
			}
			requestHostName = value;
		}
		else if ("Origin".equalsIgnoreCase(name) || "Referer".equalsIgnoreCase(name)) {
			if (value.startsWith(thisProxyUrl))
				value = proxiedUrl + value.substring(thisProxyUrl.length());
		}
		else if ("Keep-Alive".equalsIgnoreCase(name)) {
			clientSupportsKeepAlive = true;
		}
		else if ("Content-Length".equalsIgnoreCase(name)) {
			requestBodySize = Long.parseLong(value);
		}
		values.add(value);
	}

	public void writeReplyLine(PrintStream destination) {

		if (null == destination)
			throw new IllegalArgumentException("'destination' must be non-null reference");

		destination.print(replyFirstLine);
		destination.print(HttpUtils.HTTP_LINE_END_STRING);
	}

	/**
	 * The method and resource URL must be set first; the version written is always HTTP/1.1.
	 */
	public void writeRequestLine(PrintStream destination) {

		if (null == destination)
			throw new IllegalArgumentException("'destination' must be non-null reference");

		if ((null == requestMethod) || (null == requestResourceUrl))
			throw new IllegalStateException("method or resource's URL have not been provided");

		destination.print(requestMethod);
		destination.print(' ');
		destination.print(requestResourceUrl);
		destination.print(" HTTP/1.1");
		destination.print(HttpUtils.HTTP_LINE_END_STRING);
	}

	@Override
	public void writeRequestHeaders(PrintStream destination) {
		writeHeaders(destination, requestHeaders);
	}

	@Override
	public void writeReplyHeaders(PrintStream destination) {
		writeHeaders(destination, replyHeaders);
	}

	/**
	 * Each value of a multi-valued header gets its own "Name: value" line. Headers come out in
	 * HashMap iteration order, not arrival order, and a final empty line ends the header block.
	 */
	private void writeHeaders(PrintStream destination, HashMap<String, ArrayList<String>> headers) {

		if (null == destination)
			throw new IllegalArgumentException("'destination' must be non-null reference");

		if (null == headers)
			throw new IllegalArgumentException("'headers' must be non-null reference");

		for (Map.Entry<String, ArrayList<String>> header : headers.entrySet()) {
			final String headerName = header.getKey();
			final ArrayList<String> values = header.getValue();
			final int valuesSize = values.size();
			for (int i = 0; i < valuesSize; i++) {
				final String value = values.get(i);
				destination.print(headerName);
				destination.print(": ");
				destination.print(value);
				destination.print(HttpUtils.HTTP_LINE_END_STRING);
			}
		}

		destination.print(HttpUtils.HTTP_LINE_END_STRING);
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String method) {
		requestMethod = method;
	}

	public String getReplyRedirectToProxiedUrl() {
		return replyRedirectUrlToProxied;
	}

	public String getReplyFirstLine() {
		return replyFirstLine;
	}

	public String getResourcesDigest() {
		return resourcesDigest;
	}

	public void setServerSupportsKeepAlive() {
		serverSupportsKeepAlive = true;
	}

	public String getReplyLoginCookie() {
		return replyLoginCookie;
	}

	public ArrayList<String> getRequestHeader(String name) {
		return requestHeaders.get(name);
	}

	public boolean canUsePreloader() {
		return canUsePreloader;
	}

	@Override
	public HashMap<String, ArrayList<String>> getReplyHeaders() {
		return replyHeaders;
	}

	@Override
	public HashMap<String, ArrayList<String>> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Returns the text from one character past the auth cookie name up to the first ';', or null.
	 * With name N, "N=abc; Path=/" gives "abc"; a value with no ';', or with nothing between the
	 * separator and ';', gives null.
	 */
	public static String sessionCookieOrNull(String cookieValue) {

		String cookie = null;

		if ((null != cookieValue) && cookieValue.startsWith(AuthCookie.AUTH_COOKIE_NAME)) {
			final int valueStart = AuthCookie.AUTH_COOKIE_NAME.length() + 1;
			final int valueEnd = cookieValue.indexOf(';');
			if ((valueEnd >= 0) && (valueStart < valueEnd)) {
				cookie = cookieValue.substring(valueStart, valueEnd);
			}
		}
		return cookie;
	}

	/**
	 * Returns the first auth cookie found in list order, or null for a null list or when nothing
	 * matches.
	 */
	public static String findAuthCookieOrNull(final List<String> values) {

		if (null != values) {
			for (String value : values) {
				String cookie = sessionCookieOrNull(value);
				if (null != cookie) {
					return cookie;
				}
			}
		}

		return null;
	}
}
