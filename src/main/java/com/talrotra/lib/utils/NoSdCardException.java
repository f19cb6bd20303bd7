package com.talrotra.lib.utils;

/**
 * NoSdCardException - custom exception to indicate that no SD card is available.
 */
@SuppressWarnings("serial")
public final class NoSdCardException extends Exception {
}
