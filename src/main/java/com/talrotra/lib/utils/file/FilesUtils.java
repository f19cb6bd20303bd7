/*
 * Static helpers for files on local storage: extension lookup and matching, MD5 hashing, creating
 * and deleting files, walking a folder tree, and copying asset trees or ZIP streams into folders.
 * The tree walks in findAllFiles, fromAssets2SDCard and unzip keep an explicit list used as a
 * stack instead of recursion, always taking the last pushed item first. Both copy routines stream
 * each file through one reused buffer and one reused MessageDigest, resetting the digest per file.
 * Each returns one FileAndHash per written file, carrying its hex-encoded hash. unzip relies on
 * isInsideFolder and createFileIfNotExists to place every entry.
 */
package com.talrotra.lib.utils.file;

import android.content.res.AssetManager;
import android.os.Environment;

import com.talrotra.lib.utils.StreamUtils;
import com.talrotra.lib.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FilesUtils {

    /**
     * Buffer size in bytes (16384) used by the copy loops in fromAssets2SDCard and unzip.
     */
    public static final int LARGE_BUFFER_SIZE = 16 * 1024;
    /**
     * Algorithm name passed to MessageDigest.getInstance by every hashing method here; MD5 yields
     * 16-byte digests.
     */
    public static final String COMMON_HASH_NAME = "MD5";

    private static final String LOG_TAG = FilesUtils.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private FilesUtils() {}

    /**
     * Takes everything after the last dot of the whole path, without the dot, so "docs/a.txt"
     * gives "txt". A path with no dot, or one ending in a dot such as "a.", gives null. Unlike
     * hasExtension, the result carries no dot and keeps its case.
     */
    public static String getExtensionOrNull(File file)
    {
        String path = file.getPath();
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0 || path.length() <= dotIndex + 1)
            return null;

        return path.substring(dotIndex + 1);
    }

    /**
     * Hashes the file by draining it through a DigestInputStream, which feeds every read into the
     * digest, so buffer is only scratch space. Null arguments, or a missing file or a folder,
     * throw IllegalArgumentException. Any failure while hashing is logged to log and returns the
     * one-byte array {0} instead of the 16-byte MD5, so callers can tell the two apart by length.
     */
    public static byte[] md5Digest(final File file, final byte buffer[], Logger log)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("'buffer' must be non-null reference");
        }

        if (file == null)
            throw new IllegalArgumentException("'file' must be non-null reference");

        if (file.isDirectory() || !file.exists())
            throw new IllegalArgumentException(file + " is not existing or it is a folder");

        byte result[];
        try
        {
            MessageDigest digest = MessageDigest.getInstance(COMMON_HASH_NAME);
            {
                InputStream stream = new FileInputStream(file);
                try
                {
                    // Reassigning stream makes the finally block close the digest wrapper, which
                    // also closes the underlying file stream.
                    stream = new DigestInputStream(stream, digest);

                    // read stream to EOS
                    while(true)
                        if (stream.read(buffer, 0, buffer.length) <= 0)
                            break;

                } finally {
                    stream.close();
                }
            }

            result = digest.digest();

        } catch (Throwable error) {
            log.severe("failed to compute digest for " + file);
            error.printStackTrace(System.err);
            result = new byte[] {0};
        }

        return result;
    }

    /**
     * Creates missing parent folders and then the empty file, and does nothing if the file already
     * exists. Failures are only logged through log, never thrown, so the file may still be absent
     * afterwards.
     */
    public static void createFileIfNotExists(final File file, final Logger log)
    {
        if (!file.exists())
        {
            File folder = file.getParentFile();
            if (!folder.exists() && !folder.mkdirs())
                log.severe("failed to mkdirs " + folder);

            try {
                if (!file.createNewFile())
                    log.severe("failed to create file " + file);

            } catch (IOException ex) {
                log.severe("failed to create file " + file + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Same as createFileIfNotExists but synchronized on the FilesUtils class, so concurrent
     * callers of this variant cannot interleave the exists check and the creation. Calls to the
     * unsynchronized variant are not serialized with it.
     */
    public static synchronized void createFileIfNotExistsThreadSafe(final File file, final Logger log)
    {
        createFileIfNotExists(file, log);
    }

    /**
     * Wraps the single extension in a set. It must include its dot, e.g. ".xml", because
     * hasExtension compares suffixes that start at the dot.
     */
    public static HashSet<String> findAllFiles(final File folder, final String fileExtension)
    {
        HashSet<String> fileExtensions = new HashSet<String>();
        fileExtensions.add(fileExtension);
        return findAllFiles(folder, fileExtensions);
    }

    /**
     * Walks the tree depth-first and collects regular files whose extension is in fileExtensions,
     * or every file when the set is null or empty. The start folder's path is cut off each result,
     * so for folder "/data/x" the file "/data/x/a/b.xml" yields "/a/b.xml". A HashSet is returned,
     * so no order is kept.
     */
    public static HashSet<String> findAllFiles(final File folder, final HashSet<String> fileExtensions)
    {
        if (folder == null)
            throw new IllegalArgumentException("'folder' must be non-null reference");

        HashSet<String> paths = new HashSet<String>();

        ArrayList<File> search_front = new ArrayList<File>();
        search_front.add(folder);

        final int start_folder_path_length = folder.getPath().length();

        while (!search_front.isEmpty())
        {
            // Taking from the end makes the list behave as a stack and avoids shifting elements on
            // removal.
            int index = search_front.size() - 1;

            File item = search_front.get(index);
            search_front.remove(index);

            if (item.isFile())
            {
                String path = item.getPath();

                if (fileExtensions != null && !fileExtensions.isEmpty())
                    if (!hasExtension(path, fileExtensions))
                        continue;

                path = path.substring(start_folder_path_length);
                paths.add(path);

            } else {
                // listFiles returns null for anything that is neither a file nor a readable
                // folder, and such items are skipped.
                File folder_content[] = item.listFiles();
                if (folder_content != null)
                {
                    for(File child : folder_content)
                        search_front.add(child);
                }
            }
        }

        return paths;
    }

    /**
     * Compares the lowercased suffix including the dot, so set entries must look like ".xml". A
     * path with no dot never matches.
     */
    public static boolean hasExtension(final String path, final HashSet<String> extensions)
    {
        if (path == null || extensions == null)
            return false;

        String lowercase_path = path.toLowerCase();
        int dot_pos = lowercase_path.lastIndexOf('.');
        if (dot_pos < 0)
            return false;

        String item_extension = lowercase_path.substring(dot_pos);

        return extensions.contains(item_extension);
    }

    /**
     * Tries every file in order and logs each one that could not be deleted instead of stopping. A
     * null list does nothing.
     */
    public static void bulkDelete(final ArrayList<File> files, final Logger log)
    {
        if (files != null)
        {
            final int size = files.size();
            for(int i = 0; i < size; ++i)
            {
                File file = files.get(i);
                if (!file.delete())
                    log.severe("failed to delete file: " + file);
            }
        }
    }

    /**
     * Copies every asset under assetsFolder (default "./") into sdCardFolder (default the external
     * storage directory), keeping the relative layout. It returns one FileAndHash per copied file
     * with the MD5 of its bytes. A file that cannot be opened or copied is logged and skipped. A
     * failure to list a folder or to obtain the digest ends the walk and returns what was copied
     * so far. If the thread is interrupted, the walk stops after the current file.
     */
    public static ArrayList<FileAndHash> fromAssets2SDCard(AssetManager assets, String assetsFolder, File sdCardFolder)
    {
        if (assets == null) {
            throw new IllegalArgumentException("'assets' must be non-null reference");
        }

        ArrayList<FileAndHash> extracted = new ArrayList<FileAndHash>();

        try
        {
            if (assetsFolder == null)
                assetsFolder = "./";

            if (sdCardFolder == null)
                sdCardFolder = Environment.getExternalStorageDirectory();

            // Initialize stack to recursively find all resources within "assets".
            ArrayList<String> searchFront = new ArrayList<String>();
            for(String item : assets.list(assetsFolder))
                searchFront.add(assetsFolder + File.separatorChar + item);

            MessageDigest digest = MessageDigest.getInstance(COMMON_HASH_NAME);
            byte copyBuffer[] = new byte[FilesUtils.LARGE_BUFFER_SIZE];
            while (!searchFront.isEmpty())
            {
                String item = searchFront.remove(searchFront.size() - 1);

                // An item counts as a file when its last dot comes after its last separator, as in
                // "data/x.xml". Names without such a dot are expanded as folders through
                // assets.list.
                int item_dot_pos = item.lastIndexOf('.');
                int item_lst_slash_pos = item.lastIndexOf(File.separatorChar);

                // heuristic which detects whether encountered "item" a file or folder.
                if (item_dot_pos > item_lst_slash_pos)
                {
                    // The leading separator is kept: with assetsFolder "data", item
                    // "data/xml/a.xml" gives "/xml/a.xml", which File(sdCardFolder, ...) places
                    // under sdCardFolder.
                    String relativePath = item.substring(assetsFolder.length());
                    {
                        File file = new File(sdCardFolder, relativePath);
                        {
                            File folder = file.getParentFile();
                            if (!folder.exists())
                                if (!folder.mkdirs())
                                    LOG.warning("failed to create folder on SD-card: " + folder);
                        }
                        FileOutputStream fos;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (IOException e) {
                            LOG.warning("failed to deploy file from asset onto SD-card: " + e.getMessage());
                            // Nothing was opened for this asset yet, so the walk simply moves on
                            // to the next item.
                            continue;
                        }
                        {
                            try {
                                InputStream is = assets.open(item, AssetManager.ACCESS_STREAMING);
                                boolean interrupted;

                                try {
                                    // The digest is shared across files, so it is reset before
                                    // each one.
                                    digest.reset();

                                    while(true)
                                    {
                                        int bytesCount = is.read(copyBuffer);
                                        if (bytesCount > 0)
                                        {
                                            fos.write(copyBuffer, 0, bytesCount);
                                            digest.update(copyBuffer, 0, bytesCount);
                                        } else {
                                            break;
                                        }
                                    }

                                    extracted.add(new FileAndHash(file, relativePath, StringUtils.toHexString(digest.digest())));

                                    // The flag is read while the asset is still open but acted on
                                    // only after it is closed, so the list returned on
                                    // interruption includes this file.
                                    interrupted = Thread.currentThread().isInterrupted();
                                } finally {
                                    is.close();
                                }

                                // stop deploying once the thread has been interrupted
                                if (interrupted)
                                    return extracted;

                            } catch (IOException e) {
                                LOG.warning("failed to deploy file from asset onto SD-card: " + e.getMessage());
                            } finally {
                                fos.close();
                            }
                        }
                    }
                } else {
                    String folder_items[] = assets.list(item);
                    for(String folder_item : folder_items)
                        searchFront.add(item + File.separatorChar + folder_item);
                }
            }

        } catch (IOException e) {
            LOG.severe("failed to deploy files from asset onto SD-card: " + e.getMessage());
            e.printStackTrace(System.err);
        } catch (NoSuchAlgorithmException e) {
            LOG.severe("failed to deploy files from asset onto SD-card: " + e.getMessage());
            e.printStackTrace(System.err);
        }

        return extracted;
    }

    /**
     * Extracts each ZIP entry under destinationFolder and returns one FileAndHash per file entry,
     * holding the entry path with a leading "/" and the MD5 of its bytes. An entry whose canonical
     * target leaves destinationFolder aborts the extraction with IOException. Interruption is
     * checked before each entry and throws InterruptedException, leaving files already written in
     * place. reporter, when given, is told after each file but not after folders.
     */
    public static ArrayList<FileAndHash> unzip(InputStream zipStream, File destinationFolder, UnzipProgressReporter reporter)
            throws IOException, InterruptedException, NoSuchAlgorithmException {

        if (zipStream == null)
            throw new IllegalArgumentException("'zipFile' must be non-null reference");

        if (destinationFolder == null)
            throw new IllegalArgumentException("'destinationFolder' must be non-null reference");

        if (destinationFolder.isFile())
            throw new IllegalArgumentException(destinationFolder + " is not a folder");

        ArrayList<FileAndHash> extracted = new ArrayList<FileAndHash>();

        ZipInputStream zis = new ZipInputStream(zipStream);
        byte buffer[] = new byte[FilesUtils.LARGE_BUFFER_SIZE];
        MessageDigest digest = MessageDigest.getInstance(COMMON_HASH_NAME);

        for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry())
        {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();

            String abs_path = zipEntry.getName();
            // A leading "/" is added so stored paths are uniform; File(destinationFolder, "/a/b")
            // still resolves to destinationFolder/a/b.
            if ('/' != abs_path.charAt(0))
                abs_path = "/" + abs_path;

            File file = new File(destinationFolder, abs_path);
            if (!isInsideFolder(destinationFolder, file))
                throw new IOException("zip entry points outside of destination folder: " + zipEntry.getName());

            if (zipEntry.isDirectory()) {
                if (!file.exists()) {
                    // mkdir creates only the last level. Parent folders for later files are made
                    // by createFileIfNotExists.
                    if (!file.mkdir()) {
                        LOG.warning("failed to make directory " + zipEntry);
                    }
                }

            } else {
                // Creates missing parent folders, since a file entry may arrive before its folder
                // entry or without one.
                createFileIfNotExists(file, LOG);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    digest.reset();

                    while (true)
                    {
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends the copy for this file.
                        int available_bytes = zis.read(buffer);
                        if (available_bytes <= 0)
                            break;

                        fileOutputStream.write(buffer, 0, available_bytes);
                        digest.update(buffer, 0, available_bytes);
                    }

                    extracted.add(new FileAndHash(file, abs_path, StringUtils.toHexString(digest.digest())));

                    if (reporter != null)
                        reporter.fileUnzipped();

                } finally {
                    StreamUtils.close(fileOutputStream);
                }
            }
        }

        return extracted;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The folder itself counts as
     * inside. Otherwise the file path must start with the folder path plus a separator, so
     * "/data/app2/x" is not inside "/data/app".
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(folderPath))
            return true;

        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
