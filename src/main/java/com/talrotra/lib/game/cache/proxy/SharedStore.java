/*
 * Holds state that several threads read and write. The cookie value and the canUsePreloader flag,
 * which starts true, are each guarded by their own monitor through the Sync accessors. The cookie
 * domain marker has two pairs of accessors on the same field and no locking. setCookieValue writes
 * without locking, so callers that need it ordered with getCookieValueSync must hold the monitor
 * returned by getCookieValueMonitor.
 */
package com.talrotra.lib.game.cache.proxy;

/**
 * A storage class that is shared between threads.
 */
final class SharedStore {

	private final Object cookieValueMonitor = new Object();
	
	private String cookieValue = null;
	
	private final Object canUsePreloaderMonitor = new Object();
	
	private boolean canUsePreloader = true;

	private CookieWildcardDomain cookieDomainMarker = null;
	
	void setCookieValue(String value) {
		cookieValue = value;
	}
	
	Object getCookieValueMonitor() {
		return cookieValueMonitor;
	}
	
	String getCookieValueSync() {
		synchronized (cookieValueMonitor) {
			return cookieValue;
		}
	}
	
	void setCookieValueSync(String value) {
		synchronized (cookieValueMonitor) {
			cookieValue = value;
		}
	}
	
	boolean canUsePreloaderSync() {
		synchronized (canUsePreloaderMonitor) {
			return canUsePreloader;
		}
	}
	
	void setCanUsePreloaderSync(boolean value) {
		synchronized (canUsePreloaderMonitor) {
			canUsePreloader = value;
		}
	}

    public CookieWildcardDomain getCookieDomainMarker() {
        return cookieDomainMarker;
    }

    public void setCookieDomainMarker(CookieWildcardDomain domainMarker) {
        cookieDomainMarker = domainMarker;
    }

	CookieWildcardDomain getDomainMarker() {
		return cookieDomainMarker;
	}
	
	void setDomainMarker(CookieWildcardDomain domainMarker) {
		cookieDomainMarker = domainMarker;
	}
}
