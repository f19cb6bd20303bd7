/*
 * Collects, through chained setters, the settings needed to create an HttpMediator for each client
 * socket, and gives every mediator it builds the same SharedStore. Boosters, local host and
 * proxied host must be set before newMediator; the error URL may stay null.
 */
package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.utils.http.Host;

import java.net.Socket;

public final class MediatorsBuilder {

	private final SharedStore sharedStore;

	private String urlForErrors;
	private Boosters boosters;
	private Host localHost;
	private Host proxiedHost;

	public MediatorsBuilder() {
		sharedStore = new SharedStore();
	}

	public MediatorsBuilder setBoosters(Boosters boosters) {
		this.boosters = boosters;
		return this;
	}

	public MediatorsBuilder setLocalHost(Host host) {
		this.localHost = host;
		return this;
	}

	/**
	 * Does not store the host itself; it gives the shared store a cookie domain marker built from
	 * it, which every mediator then shares.
	 */
	public MediatorsBuilder setGameHost(Host proxiedHost) {
		sharedStore.setDomainMarker(new CookieWildcardDomain(proxiedHost));
		return this;
	}

	public MediatorsBuilder setProxiedHost(Host host) {
		this.proxiedHost = host;
		return this;
	}

	public MediatorsBuilder setUrlForErrors(String urlForErrors) {
		this.urlForErrors = urlForErrors;
		return this;
	}

	HttpMediator newMediator(Socket localClient) {

		if (null == boosters)
			throw new IllegalStateException("'boosters' has not been set");

		if (null == localHost)
			throw new IllegalStateException("'localHost' has not been set");

		if (null == proxiedHost)
			throw new IllegalStateException("'proxiedHost' has not been set");

		return new HttpMediator(
			localClient,
			boosters,
			sharedStore,
			localHost,
			proxiedHost,
			urlForErrors
		);
	}

	/**
	 * Requires the proxied host to have been set; the names are compared case-sensitively.
	 */
	public boolean proxiesDifferentHost(String host) {
		return !proxiedHost.getName().equals(host);
	}
}
