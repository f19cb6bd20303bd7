/*
 * Rebuilds parts of an android.net.Uri in a caller-supplied StringBuilder that each method clears
 * first, so one buffer can be reused across calls. Each method returns null when the Uri or the
 * buffer is null.
 */
package com.talrotra.lib.utils.http;

import android.net.Uri;

/**
 * URI utilities
 * 
 */
public final class UriUtils {

    private UriUtils() {
	// no instances
    }

    /**
     * Get hierarchical part of the URI to serve as a resource location
     */
    public static String getHierarchicalPart(StringBuilder formatter, Uri url) {
	String result = null;
	if ((url != null) && (formatter != null)) {
	    formatter.setLength(0);

	    String schema = url.getScheme();
	    String authority = url.getEncodedAuthority();
	    String path = url.getEncodedPath();

	    if (schema != null)
		formatter.append(schema).append("://");
	    if (authority != null)
		formatter.append(authority);
	    if (path != null)
		formatter.append(path);

	    result = formatter.toString();
	}
	return result;
    }

    public static String getAllExceptAuthority(StringBuilder formatter, Uri url) {
	String result = null;
	if ((url != null) && (formatter != null)) {
	    formatter.setLength(0);

	    String path = url.getEncodedPath();
	    String query = url.getEncodedQuery();
	    String fragment = url.getEncodedFragment();

	    if (path != null)
		formatter.append(path);

	    if (query != null)
		formatter.append('?').append(query);

	    if (fragment != null)
		formatter.append('#').append(fragment);

	    result = formatter.toString();
	}

	return result;
    }
}
