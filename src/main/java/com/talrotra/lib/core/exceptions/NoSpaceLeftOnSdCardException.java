/*
 * Checked exception with no message or fields; the type alone carries the meaning.
 */
package com.talrotra.lib.core.exceptions;

public final class NoSpaceLeftOnSdCardException extends Exception {
}
