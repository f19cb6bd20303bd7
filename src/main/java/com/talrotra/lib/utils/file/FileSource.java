package com.talrotra.lib.utils.file;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

/**
 * Abstraction of file.
 *
 * May hold reference to in-app resource id, general or asset file.
 *
 **/
public final class FileSource {
    /** The assets marker for file name which could be used with {@link #make(String, String, String, android.content.Context)}. */
    public static final String ASSETS_MARKER = "android_asset:";

    private final int resourceId;
    private final File file;
    private final String assetFileName;

    /** Make instance which holds reference to in-app resource file. */
    public FileSource(final int resourceId) {
        this.resourceId = resourceId;

        this.file = null;
        this.assetFileName = null;
    }

    /** Make instance from general file. */
    public FileSource(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("'file' must be non-null reference");
        }

        this.file = file;

        this.resourceId = 0;
        this.assetFileName = null;
    }

    /** Make instance from asset file. */
    public FileSource(final String assetFileName) {
        if (assetFileName == null) {
            throw new IllegalArgumentException("'assetFileName' must be non-null reference");
        }

        this.resourceId = 0;
        this.file = null;

        this.assetFileName = assetFileName;
    }

    /**
     * Make FileSource according to provided parameters.
     *
     * @param fileName may contains special marker {@link FileSource#ASSETS_MARKER}
     *                 to indicate that file is from assets directory, or full path
     *                 to file in file system (if it ends by 'extension' value),
     *                 or resource name (to use with resources).
     * @param extension the file extension, to check if this is path of general file.
     * @param resourceType the type of resource, to create resource id.
     * @param context the application's environment.
     * @return not null instance. If 'fileName' or 'context' is null, exception is thrown.
     */
    public static FileSource make(final String fileName,
                                  final String extension,
                                  final String resourceType,
                                  final Context context) {
        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' must be non-null reference");
        }

        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        // The assets marker is checked first, so "android_asset:a.xml" becomes asset "a.xml" even
        // though it ends with the extension.
        if (fileName.startsWith(ASSETS_MARKER)) {
            return new FileSource(fileName.substring(ASSETS_MARKER.length()));
        }

        // Only fileName is lowercased, so 'extension' must be lowercase and non-null to match.
        if (fileName.toLowerCase().endsWith(extension)) {
            return new FileSource(new File(fileName));
        }

        // getIdentifier returns 0 for an unknown name, and the result is still a resource source
        // with id 0.
        return new FileSource(context.getResources()
                .getIdentifier(fileName, resourceType, context.getPackageName()));
    }

    /**
     * A resource source is recognised only because it has neither a file nor an asset name.
     */
    public boolean isResourceFile() {
        return assetFileName == null && file == null;
    }
    public boolean isGeneralFile() {
        return file != null;
    }
    public boolean isAssetFile() {
        return assetFileName != null;
    }

    // region getters

    public int getResourceId() {
        // There is no resource check on the id itself, so 0 is returned if the name was not found.
        if (!isResourceFile()) {
            throw new IllegalStateException("this is not a in-app resources file");
        }
        return resourceId;
    }

    public File getFile() {
        if (!isGeneralFile()) {
            throw new IllegalStateException("this is not a general file");
        }
        return file;
    }
    // endregion

    public XmlProvider asXmlFile(final Resources resources) {
        // The checks run in this order: general file, then asset, then in-app resource.
        return isGeneralFile() ? new XmlFromFile(file) :
            isAssetFile() ? new XmlFromAsset(resources, assetFileName) :
                    new InAppXmlResources(resources, resourceId);
    }

    @Override
    public String toString() {
        // The last branch is reached only for general files, so 'file' is non-null there.
        return isResourceFile() ? ("in-app resource #" + resourceId):
                isAssetFile() ? ("in-app asset: " + assetFileName) : file.getPath();
    }
}
