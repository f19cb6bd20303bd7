package com.talrotra.lib.game.cache.proxy;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implemented by classes that read sets of HTTP headers.
 *
 */
interface HttpHeadersHolder {

    /**
     * Each header name maps to a list, so repeated headers keep all their values.
     */
    HashMap<String, ArrayList<String>> getRequestHeaders();

    HashMap<String, ArrayList<String>> getReplyHeaders();

    void writeRequestHeaders(PrintStream out);

    void writeReplyHeaders(PrintStream out);
}
