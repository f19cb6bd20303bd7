/*
 * Checked exception with no fields or message of its own.
 */
package com.talrotra.lib.utils.file;

public final class LowOnInternalStorageException extends Exception {
}
