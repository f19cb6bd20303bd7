/*
 * Locates, in a cookie string, a Domain attribute matching a given host. It checks the host's
 * dot-prefixed suffixes first and then the exact host name. find stores its result in mutable
 * fields that the two getters read, so each result must be read before the next find call.
 */
package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.utils.http.Host;

import java.util.ArrayList;

/**
 * A wildcard domain wrapping logic to cut off from auth credentials.
 *
 */
final class CookieWildcardDomain {

    private final ArrayList<String> wildCardDomains;
    private final String exactDomain;
    private String occurred;
    private int occurrenceIndex;

    CookieWildcardDomain(Host domain) {
        String[] sublevels = domain.getName().split("\\.");
        int sublevelsCount = sublevels.length;
        wildCardDomains = new ArrayList<>(sublevelsCount + 1);
        StringBuilder wildcardDomain = new StringBuilder(domain.getName().length() + 1);

        // Suffixes are built from the last label backwards, so for "a.b.com" the list is
        // "Domain=.com", "Domain=.b.com", "Domain=.a.b.com", shortest first.
        for (int i = sublevelsCount - 1; i >= 0; --i) {
            wildcardDomain.insert(0, sublevels[i]).insert(0, '.');
            wildCardDomains.add("Domain=" + wildcardDomain.toString());
        }

        exactDomain = "Domain=" + domain.getName();
    }

    void find(String cookie) {
        occurrenceIndex = -1;
        occurred = null;

        if (cookie != null) {
            // The first match in list order wins, so the shortest suffix present in the cookie is
            // the one reported.
            for (int i = 0, l = wildCardDomains.size(); i < l; ++i) {
                String wdCandidate = wildCardDomains.get(i);
                occurrenceIndex = cookie.indexOf(wdCandidate);
                if (occurrenceIndex >= 0) {
                    occurred = wdCandidate;
                    break;
                }
            }

            // With no match at all, the index ends at -1 and the marker stays null, the same
            // result a null cookie gives.
            if (occurred == null) {
                occurrenceIndex = cookie.indexOf(exactDomain);
                if (occurrenceIndex >= 0) {
                    occurred = exactDomain;
                }
            }
        }
    }

    int getOccurrenceIndex() {
        return occurrenceIndex;
    }

    String getOccurredMarker() {
        return occurred;
    }
}
