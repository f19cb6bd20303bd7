/*
 * Checked exception that declares no members, so only its no-argument constructor exists.
 */
package com.talrotra.lib.utils.http;

public final class WiFiNetworkRequiresSignOnException extends Exception {

}
