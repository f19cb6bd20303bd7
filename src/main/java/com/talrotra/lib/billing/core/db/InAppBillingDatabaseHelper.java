/*
 * Opens the billing database file and, on first creation, builds the pending and sent tables from
 * the same column enum so both have one layout. At version 1, onUpgrade does nothing.
 */
package com.talrotra.lib.billing.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrotra.lib.core.db.sql.Generator;

import java.util.logging.Logger;

public final class InAppBillingDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_FILE_NAME = "com.talrotra.lib.core.db.InAppBilling";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which is empty, so existing
	 * tables would keep their old layout.
	 */
	private static final int DATABASE_VERSION_CURRENT = 1;

	private static final String LOG_TAG = InAppBillingDatabaseHelper.class.getName();

	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	public InAppBillingDatabaseHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION_CURRENT);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(Generator.generateTableCreation(SchemeInAppBillingRequests.TABLE_NAME_PENDING_REQUESTS,
					SchemeInAppBillingRequests.RequestsColumn.values()));
			db.execSQL(Generator.generateTableCreation(SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS,
					SchemeInAppBillingRequests.RequestsColumn.values()));
		} catch (SQLiteException e) {
			LOG.severe("failed to create db " + DATABASE_FILE_NAME);
			e.printStackTrace();
			// Rethrowing after logging lets the helper's open fail, instead of treating a database
			// whose tables were never created as ready.
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
