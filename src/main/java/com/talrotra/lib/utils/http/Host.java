package com.talrotra.lib.utils.http;

/**
 * HTTP host wrapper
 */
public final class Host {

    private final String name;
    private final String url;

    public Host(String name) {

	if ((name == null) || (name.startsWith(HttpUtils.HTTP_URL_PREFIX)))
	    throw new IllegalArgumentException("illegal host name: " + name);

	this.name = name;
	this.url = HttpUtils.HTTP_URL_PREFIX + name;
    }

    public String getName() {
	return name;
    }

    public String getUrl() {
	return url;
    }
}
