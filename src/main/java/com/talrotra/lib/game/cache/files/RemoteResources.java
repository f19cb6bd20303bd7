/*
 * What CacheMaintainer reads: obtainStatus backs loadConfig, getFailureKind backs
 * getFailureReason, and the rest supply the local folder, the config path kept from deletion and
 * the resource list.
 */
package com.talrotra.lib.game.cache.files;

import com.talrotra.lib.utils.NoSdCardException;
import com.talrotra.lib.utils.file.LowOnInternalStorageException;
import com.talrotra.lib.utils.http.WiFiNetworkRequiresSignOnException;

import java.io.File;
import java.util.ArrayList;

public interface RemoteResources {

    public boolean obtainStatus() throws WiFiNetworkRequiresSignOnException,
            LowOnInternalStorageException, NoSdCardException;

    public FailureKind getFailureKind();

    public File getLocalBaseFolder();

    public String getLocalConfigRelativePath();

    public ArrayList<RemoteResource> getResourcesSet();

}
