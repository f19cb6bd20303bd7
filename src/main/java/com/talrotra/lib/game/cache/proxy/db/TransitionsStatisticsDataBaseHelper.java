/*
 * Opens the transition statistics database file at schema version 1. On first open,
 * SQLiteOpenHelper calls onCreate, which builds both tables from the column enums via Generator.
 */
package com.talrotra.lib.game.cache.proxy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrotra.lib.core.db.sql.Generator;

import java.util.logging.Logger;

/**
 * SQLite database helper for collecting statistics about transitions
 * between game pages.
 */
public final class TransitionsStatisticsDataBaseHelper extends SQLiteOpenHelper {

    public TransitionsStatisticsDataBaseHelper(Context context) {

        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION_CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try{

        	// GamePages is created first because Transitions columns hold its ids. A creation
        	// error is logged and then rethrown.
        	db.execSQL(Generator.generateTableCreation(SchemeTransitionsStatistics.TABLE_GAME_PAGES, SchemeTransitionsStatistics.GamePagesColumn.values()));
            db.execSQL(Generator.generateTableCreation(SchemeTransitionsStatistics.TABLE_TRANSITIONS, SchemeTransitionsStatistics.TransitionsColumn.values()));
            
        }catch (SQLiteException e){

            LOG.severe("failed to create db "+ DATABASE_FILE_NAME);
            e.printStackTrace();
            // Rethrowing makes the helper's open fail instead of handing out a database without
            // its tables.
            throw e;
        }
    }

    /**
     * This method is empty, so raising the version leaves the existing tables and rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Database file name.
     */
    private static final String DATABASE_FILE_NAME="com.talrotra.lib.game.cache.TransitionsStatistics";

    /**
     * The version is passed to SQLiteOpenHelper. Raising it triggers onUpgrade, which does
     * nothing.
     */
    private static final int DATABASE_VERSION_CURRENT=1;

    private static final String LOG_TAG=TransitionsStatisticsDataBaseHelper.class.getName();

    private static final Logger LOG=Logger.getLogger(LOG_TAG);
}
