/*
 * Callbacks notified when the SD card is mounted or unmounted.
 */
package com.talrotra.lib.utils;

public interface MountUnmountListener {

    void sdCardUnMounted();

    void sdCardMounted();
}
