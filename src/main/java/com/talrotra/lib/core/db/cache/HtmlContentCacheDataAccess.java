/*
 * Reads and writes rows of the local-files cache table through a SQLiteDatabase the caller
 * supplies. loadCacheInfo turns every row into a CachedFile keyed by its local path. remove
 * deletes rows by database id inside one transaction, and addOrUpdateFileHash inserts a new row or
 * rewrites the path and hash of an existing one. The one-slot argument array and the ContentValues
 * object are reused by every call, so two calls running at once on one instance would overwrite
 * each other's values.
 */
package com.talrotra.lib.core.db.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrotra.lib.core.db.cache.SchemeHtmlContentCache.FileInfoColumn;
import com.talrotra.lib.core.db.sql.Generator;

import java.util.HashMap;
import java.util.logging.Logger;

import static com.talrotra.lib.core.db.cache.SchemeHtmlContentCache.TABLE_NAME_LOCAL_FILES;

/**
 * Clients should take care of synchronization.
 */
public final class HtmlContentCacheDataAccess {

    private static final String ID_EQUALS_WHERE_CLAUSE;
    private static final String LOG_TAG = HtmlContentCacheDataAccess.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    static {
        // Built from the schema's id column name; the single "?" is bound through argumentsBuffer.
        ID_EQUALS_WHERE_CLAUSE = FileInfoColumn.ID.getName() + " = ?";
    }
    /**
     * Reused by addOrUpdateFileHash and cleared at the start of each call, so its contents only
     * hold for the current call.
     */
    private final ContentValues valuesList;
    /**
     * One slot because both where clauses bind only the row id; each use overwrites it.
     */
    private final String[] argumentsBuffer;
    private final SQLiteDatabase db;

    public HtmlContentCacheDataAccess(SQLiteDatabase db) {
        // Rejecting null here makes a bad argument fail at construction rather than at the first
        // query.
        if (db == null)
            throw new IllegalArgumentException("'db' must be non-null reference");

        argumentsBuffer = new String[1];
        valuesList = new ContentValues();

        this.db = db;
    }

    public HashMap<String, CachedFile> loadCacheInfo() {
        // Asks for every row, with columns in FilesListProjection declaration order and no filter
        // or ordering.
        Cursor cursor = db.query(TABLE_NAME_LOCAL_FILES, FilesListProjection.COLUMNS, null, null, null, null, null);
        try {
            HashMap<String, CachedFile> result = new HashMap<String, CachedFile>();
            while (cursor.moveToNext()) {
                // An ordinal works as a cursor index only because COLUMNS is built from values()
                // in the same order.
                long dbId = cursor.getLong(FilesListProjection.ID.ordinal());
                String filePath = cursor.getString(FilesListProjection.FILE_LOCAL_PATH.ordinal());
                String fileHash = cursor.getString(FilesListProjection.FILE_HASH.ordinal());

                CachedFile cachedFile = new CachedFile(dbId);
                cachedFile.setHash(fileHash);
                cachedFile.setPath(filePath);

                // On a duplicate path the row read later replaces the earlier one in the map and
                // is only logged. For example, rows with ids 3 and 7 for one path leave whichever
                // came second, and both rows stay in the table.
                CachedFile cachedFileAlreadyStored = result.put(filePath, cachedFile);
                if (cachedFileAlreadyStored != null)
                    LOG.severe("several records for the same file " + filePath);
            }
            return result;
        } finally {
            // Runs even when a getter throws, so the cursor is always closed.
            cursor.close();
        }
    }

    public void remove(Iterable<CachedFile> files) {
        // A null list is a no-op and opens no transaction.
        if (files != null) {
            db.beginTransaction();
            try {
                for (CachedFile file : files) {
                    argumentsBuffer[0] = String.valueOf(file.getDbId());
                    int deletedCount = db.delete(TABLE_NAME_LOCAL_FILES, ID_EQUALS_WHERE_CLAUSE, argumentsBuffer);
                    // Zero means no row had that id; it is logged and the transaction still
                    // commits the other deletes.
                    if (deletedCount <= 0)
                        LOG.severe(String.format("failed to delete file (db id %d) %s", file.getDbId(), file.getPath()));
                }
                // Reached only after every delete has run; if one throws, endTransaction rolls
                // back all of them.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void addOrUpdateFileHash(CachedFile cachedFile, String cachedFilePath, String md5Hash) {
        // Drops the values left from the previous call before this call fills them again.
        valuesList.clear();
        valuesList.put(FileInfoColumn.FILE_HASH.getName(), md5Hash);

        // With no existing entry a new row is inserted, and its id comes from the AUTOINCREMENT
        // key.
        if (cachedFile == null) {
            valuesList.put(FileInfoColumn.FILE_LOCAL_PATH.getName(), cachedFilePath);
            db.insert(TABLE_NAME_LOCAL_FILES, null, valuesList);
        } else {
            // The update branch writes the path already stored in cachedFile; cachedFilePath is
            // not used here.
            valuesList.put(FileInfoColumn.FILE_LOCAL_PATH.getName(), cachedFile.getPath());
            argumentsBuffer[0] = String.valueOf(cachedFile.getDbId());
            db.update(TABLE_NAME_LOCAL_FILES, valuesList, ID_EQUALS_WHERE_CLAUSE, argumentsBuffer);
        }
    }

    // region About table content
    private static enum FilesListProjection {
        /**
         * Constant order fixes the query's column order and therefore each constant's cursor
         * index.
         */
        ID(FileInfoColumn.ID.getName()),
        FILE_LOCAL_PATH(FileInfoColumn.FILE_LOCAL_PATH.getName()),
        FILE_HASH(FileInfoColumn.FILE_HASH.getName());

        private final String column;
        /**
         * Holds each constant's toString(), that is its column name, in declaration order.
         */
        static final String[] COLUMNS = Generator.asStrings(values());

        private FilesListProjection(String column) {
            this.column = column;
        }

        @Override
        public String toString() {
            return column;
        }
    }

    // endregion
}
