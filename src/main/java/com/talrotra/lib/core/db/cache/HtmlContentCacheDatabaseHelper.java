/*
 * Opens or creates the app-private SQLite file holding the HTML cache table, at schema version 1.
 * On first creation it builds a CREATE TABLE statement from the FileInfoColumn constants and runs
 * it. onUpgrade is empty, so raising the version number alone leaves existing tables as they are.
 */
package com.talrotra.lib.core.db.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrotra.lib.core.db.cache.SchemeHtmlContentCache.FileInfoColumn;
import com.talrotra.lib.core.db.sql.Generator;

import java.util.logging.Logger;

import static com.talrotra.lib.core.db.cache.SchemeHtmlContentCache.TABLE_NAME_LOCAL_FILES;

public final class HtmlContentCacheDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = HtmlContentCacheDatabaseHelper.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
    /**
     * Name of the database file; a different name makes SQLiteOpenHelper open or create a separate
     * file.
     */
    private static final String DATABASE_FILE_NAME = "com.talrotra.lib.core.db.HtmlContentCache";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher.
     */
    private static final int DATABASE_VERSION_CURRENT = 1;

    public HtmlContentCacheDatabaseHelper(Context context) {
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION_CURRENT);
    }

    /**
     * Runs only when the database file is first created. A failing CREATE TABLE is logged and
     * rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(Generator.generateTableCreation(TABLE_NAME_LOCAL_FILES, FileInfoColumn.values()));
        } catch (SQLiteException sqliteExc) {
            LOG.severe("failed to create db " + DATABASE_FILE_NAME);
            // Prints the stack trace in addition to the log line, then rethrows so opening the
            // database fails.
            sqliteExc.printStackTrace();
            throw sqliteExc;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
