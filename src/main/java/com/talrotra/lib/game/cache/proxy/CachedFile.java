/*
 * Wraps one readable file from the cache directory and builds its HTTP reply header block once, at
 * construction. getHttpHeaders hands back that prepared block, while getContentStream opens the
 * file body for reading.
 */
package com.talrotra.lib.game.cache.proxy;

import android.content.res.AssetManager;

import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.http.HeaderBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Represents a single cached file.
 *
 */
final class CachedFile {

    private final File resource;
    private final byte[] httpStyleContentDescription;
    private static final int EXPECTED_HEADERS_SIZE = 256;
    private static final String LOG_TAG = CachedFile.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
    private static final int KNOWN_MIME_TYPES_COUNT = 5;
    /**
     * Lookup by extension is case-sensitive, so an extension such as "PNG" finds no entry.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>(KNOWN_MIME_TYPES_COUNT);

    static {
        MIME_TYPES.put("js", "application/x-javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
    }

    CachedFile(AssetManager assetManager, File file, String currentTime, String modificationDate) throws IOException {
        if (assetManager == null) {
            throw new IllegalArgumentException(
                    "'assetManager' must be non-null reference");
        }
        if (file == null) {
            throw new IllegalArgumentException("'file' must be non-null reference");
        }
        resource = file;
        String ext = FilesUtils.getExtensionOrNull(resource);
        // A file with no extension or with an unlisted one gets null here. It then falls back to
        // application/unknown and the miss is logged as severe.
        String mime = MIME_TYPES.get(ext);
        if (mime == null) {
            LOG.severe("can't deduce mime type for extension " + ext);
            mime = "application/unknown";
        }
        HeaderBuilder sb = new HeaderBuilder(EXPECTED_HEADERS_SIZE);
        sb.append("HTTP/1.1 200 OK");
        sb.append("Date: ", currentTime);
        sb.append("Content-Type: ", mime);
        sb.append("Connection: close");
        sb.append("Last-Modified: ", modificationDate);
        // Content-Length is fixed at the file length seen at construction. If the file changes
        // later, this header and getFileSize, which reads the length live, can disagree.
        sb.append("Content-Length: ", resource.length());
        sb.freeze();
        // The header text is encoded once with the package encoding, and every getHttpHeaders call
        // returns this same array.
        httpStyleContentDescription = sb.convertToString().getBytes(Constants.ENCODING);
    }

    FileInputStream  getContentStream() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(resource);
    }
    
    String getName() {
        return resource.getName();

    }

    long getFileSize() {
        return resource.length();
    }

    byte[] getHttpHeaders() {
        return httpStyleContentDescription;
    }
}
