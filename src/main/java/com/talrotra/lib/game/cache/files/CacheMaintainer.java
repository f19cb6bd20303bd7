/*
 * Works out which remote resources must be downloaded and which local files must be deleted so
 * that a local cache folder matches a RemoteResources description. loadConfig passes through the
 * description's obtainStatus. computeDiff compares the description's resource list with the files
 * found under the local base folder. It clears and refills two lists, which getFilesToLoad and
 * getFilesToDelete then hand out. getFailureReason passes through the description's failure kind.
 */
package com.talrotra.lib.game.cache.files;

import com.talrotra.lib.utils.NoSdCardException;
import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.file.LowOnInternalStorageException;
import com.talrotra.lib.utils.http.WiFiNetworkRequiresSignOnException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public final class CacheMaintainer {

    /**
     * Both lists are returned by reference from the getters, so callers holding them see their
     * contents replaced when computeDiff runs again.
     */
    private final ArrayList<File> filesToDelete = new ArrayList<File>();
    private final ArrayList<RelativePathFile> filesToLoad = new ArrayList<RelativePathFile>();

    private final RemoteResources resources;

    public CacheMaintainer(final RemoteResources parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException(
                    "'parameters' must be non-null reference");
        }
        resources = parameters;
    }

    public boolean loadConfig()
            throws WiFiNetworkRequiresSignOnException,
            LowOnInternalStorageException, NoSdCardException {
        return resources.obtainStatus();
    }

    // default implementation
    public void computeDiff() {
        computeDiff(null);
    }

    /**
     * A server entry is queued for download when it is missing locally or flagged as changed. A
     * local file is queued for deletion when no server entry named it and it is not the local
     * config file. A null extension set is handed to FilesUtils.findAllFiles as it is.
     */
    public void computeDiff(final HashSet<String> desiredFilesExtensions) {

        final ArrayList<RemoteResource> serverResources = resources
                .getResourcesSet();
        final HashSet<String> localResources = FilesUtils.findAllFiles(
                resources.getLocalBaseFolder(), desiredFilesExtensions);

        filesToLoad.clear();
        filesToDelete.clear();

        for (final RemoteResource serverResource : serverResources) {
            String relativePath = serverResource.getRelativePath();
            // Paths are given a leading "/", so one form serves both to build the target file and
            // to look it up in the local set. For example, "img/a.png" becomes "/img/a.png", and
            // "./a.png" and "/./a.png" (Config's form of "./a.png") become "/a.png".
            if (!relativePath.startsWith("/")) {
                relativePath = "/" + relativePath;
            }
            if (relativePath.startsWith("/./")) {
                relativePath = relativePath.substring(2);
            }

            final File targetFile = new File(resources.getLocalBaseFolder(), relativePath);
            // Entries whose path resolves outside the base folder are dropped and never
            // downloaded; for example "../x" becomes "/../x", whose canonical path lies beside the
            // base folder rather than inside it.
            if (!isInsideFolder(resources.getLocalBaseFolder(), targetFile)) {
                continue;
            }

            // The lookup only matches when findAllFiles yields relative paths in the same
            // leading-slash form built above.
            final boolean isInLocalResources = localResources
                    .contains(relativePath);

            // Removing matched paths leaves localResources holding just the files that no server
            // entry mentions, which become the deletions below.
            if (isInLocalResources && !serverResource.isChanged()) {
                localResources.remove(relativePath);
                continue;
            }

            filesToLoad.add(new RelativePathFile(
                    targetFile,
                    relativePath));
            if (isInLocalResources) {
                localResources.remove(relativePath);
            }
        }

        // The local config file is kept even though no server entry lists it.
        localResources.remove(resources.getLocalConfigRelativePath());

        for (final String localResource : localResources) {
            filesToDelete.add(new File(resources.getLocalBaseFolder(),
                    localResource));
        }
    }

    private static boolean isInsideFolder(final File base, final File candidate) {
        try {
            final String basePath = base.getCanonicalPath();
            final String candidatePath = candidate.getCanonicalPath();
            // The separator is appended so that a sibling such as "/data/cache2/a" does not pass
            // as inside "/data/cache". The base folder itself also fails, so an entry of "/" is
            // skipped.
            final String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return candidatePath.startsWith(prefix);
        } catch (final IOException ex) {
            return false;
        }
    }

    public ArrayList<RelativePathFile> getFilesToLoad() {
        return filesToLoad;
    }

    public ArrayList<File> getFilesToDelete() {
        return filesToDelete;
    }

    public FailureKind getFailureReason() {
        return resources.getFailureKind();
    }

}
