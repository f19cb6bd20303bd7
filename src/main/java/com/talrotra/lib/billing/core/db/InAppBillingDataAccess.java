/*
 * Keeps billing requests in two tables with the same layout, one for pending requests and one for
 * sent ones, through a database handle that the caller supplies. Each public add, remove and load
 * method only picks a table name and hands it to a shared private helper. Adding has the request
 * write its fields into ContentValues, renames them to column names, adds the class uid, inserts
 * the row and passes the new row id back to the request. Loading reads every row through a fixed
 * projection and returns RawInAppBillingRequest objects. clear empties both tables in one
 * transaction.
 */
package com.talrotra.lib.billing.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrotra.lib.core.db.sql.Generator;

import java.util.ArrayList;
import java.util.logging.Logger;

public final class InAppBillingDataAccess {

	private static final String LOG_TAG = InAppBillingDataAccess.class.getName();

	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * The handle is used as given; this class never opens or closes it, so the caller must keep it
	 * open for as long as this object is used.
	 */
	private final SQLiteDatabase db;

	public InAppBillingDataAccess(SQLiteDatabase db) {
		if (null == db) {
			throw new IllegalArgumentException("'db' must be non-null reference");
		}
		this.db = db;
	}

	public void removeSentRequest(long id) {
		removeRequest(id, SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS);
	}

	public void removePendingRequest(long id) {
		removeRequest(id, SchemeInAppBillingRequests.TABLE_NAME_PENDING_REQUESTS);
	}

	public void addPendingRequest(InAppBillingRequest request) {
		addRequest(request, SchemeInAppBillingRequests.TABLE_NAME_PENDING_REQUESTS);
	}

	public void addSentRequest(InAppBillingRequest request) {
		addRequest(request, SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS);
	}

	public ArrayList<RawInAppBillingRequest> loadSentRequests() {
		return loadRequests(SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS);
	}

	public ArrayList<RawInAppBillingRequest> loadPendingRequests() {
		return loadRequests(SchemeInAppBillingRequests.TABLE_NAME_PENDING_REQUESTS);
	}

	/**
	 * Both deletes run in one transaction, so if the second throws, endTransaction runs without
	 * setTransactionSuccessful and the first delete is rolled back too.
	 */
	public void clear() {
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM " + SchemeInAppBillingRequests.TABLE_NAME_PENDING_REQUESTS);
			db.execSQL("DELETE FROM " + SchemeInAppBillingRequests.TABLE_NAME_SENT_REQUESTS);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads every row of the given table with no filter or order. Cursor indexes come from the
	 * projection enum's ordinals, so an empty table gives an empty list.
	 */
	private ArrayList<RawInAppBillingRequest> loadRequests(String tableName) {
		Cursor cursor = db.query(tableName,
				RequestToAndroidMarketProjection.COLUMNS,
				null, null, null, null, null);
		ArrayList<RawInAppBillingRequest> result;
		try {
			result = new ArrayList<RawInAppBillingRequest>(cursor.getCount());
			while (cursor.moveToNext()) {
				long dbId = cursor.getLong(RequestToAndroidMarketProjection.ID.ordinal());
				long nonce = cursor.getLong(RequestToAndroidMarketProjection.REQUEST_NONCE.ordinal());
				String classUid = cursor.getString(RequestToAndroidMarketProjection.REQUEST_CLASS_NAME.ordinal());
				String associatedIds = cursor.getString(RequestToAndroidMarketProjection.REQUEST_ASSOCIATED_IDS.ordinal());
				long requestId = cursor.getLong(RequestToAndroidMarketProjection.REQUEST_REQUEST_ID.ordinal());
				String developerPayload = cursor.getString(RequestToAndroidMarketProjection.REQUEST_DEVELOPER_PAYLOAD.ordinal());
				String productId = cursor.getString(RequestToAndroidMarketProjection.REQUEST_PRODUCT_ID.ordinal());

				RawInAppBillingRequest request = new RawInAppBillingRequest(dbId,
						classUid,
						requestId,
						nonce,
						productId,
						developerPayload,
						associatedIds);

				result.add(request);
			}
		} finally{
			cursor.close();
		}
		return result;
	}

	/**
	 * Deletes by _id with a bound argument. A missing row is only logged, not thrown, so removing
	 * id 42 from a table without it logs a severe message and returns normally.
	 */
	private void removeRequest(long id, String tableName) {
		if (null == tableName) {
			throw new IllegalArgumentException("'tableName' must be non-null reference");
		}
		final int deletedCount = db.delete(tableName,
				SchemeInAppBillingRequests.RequestsColumn.ID.getName() + " = ?",
				new String[] {String.valueOf(id)});
		if (0 >= deletedCount) {
			LOG.severe("request scheduled for deletion from " + tableName + " with id " + id + " has not been found");
		}
	}

	private void addRequest(InAppBillingRequest request, String tableName) {
		if (null == request) {
			throw new IllegalArgumentException("'request' must be non-null reference");
		}
		if (null == tableName) {
			throw new IllegalArgumentException("'tableName' must be non-null reference");
		}
		ContentValues values = new ContentValues();
		request.saveTo(values);
		// The conversion copies only the five FIELD_* keys into a fresh set keyed by column name,
		// so any other key saveTo writes is dropped and _id is never set.
		values = convertRequestIntoInternalForm(values);
		// The class name has to go in after the conversion, because the conversion builds a new
		// ContentValues that would lose it; the column is NOT NULL, so a null uid makes the insert
		// fail.
		values.put(SchemeInAppBillingRequests.RequestsColumn.CLASS_NAME.getName(), request.getClassUid());

		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the id is written
		// back only for a real row and a failed insert leaves the request's id unchanged.
		long rowId = db.insert(tableName, null, values);
		if (0L <= rowId) {
			request.setDbId(rowId);
		}
	}

	/**
	 * A key that saveTo did not write comes back as null and is stored as null. Because request_id
	 * is NOT NULL, a missing request id makes the whole insert fail.
	 */
	private ContentValues convertRequestIntoInternalForm(ContentValues values) {
		ContentValues result = new ContentValues();
		Long requestId = values.getAsLong(InAppBillingRequest.FIELD_REQUEST_ID);
		String productId = values.getAsString(InAppBillingRequest.FIELD_PRODUCT_ID);
		String associatedIds = values.getAsString(InAppBillingRequest.FIELD_ASSOCIATED_IDS);
		Long nonce = values.getAsLong(InAppBillingRequest.FIELD_NONCE);
		String developerPayload = values.getAsString(InAppBillingRequest.FIELD_DEVELOPER_PAYLOAD);

		result.put(SchemeInAppBillingRequests.RequestsColumn.ASSOCIATED_IDS.getName(), associatedIds);
		result.put(SchemeInAppBillingRequests.RequestsColumn.NONCE.getName(), nonce);
		result.put(SchemeInAppBillingRequests.RequestsColumn.PRODUCT_ID.getName(), productId);
		result.put(SchemeInAppBillingRequests.RequestsColumn.DEVELOPER_PAYLOAD.getName(), developerPayload);
		result.put(SchemeInAppBillingRequests.RequestsColumn.REQUEST_ID.getName(), requestId);
		return result;
	}

	/**
	 * Declaration order here is the order of the query's columns, and loadRequests reads each
	 * value at its constant's ordinal, so reordering or inserting constants must keep both in
	 * step.
	 */
	private static enum RequestToAndroidMarketProjection {
		ID(SchemeInAppBillingRequests.RequestsColumn.ID.getName()),
		REQUEST_CLASS_NAME(SchemeInAppBillingRequests.RequestsColumn.CLASS_NAME.getName()),
		REQUEST_ASSOCIATED_IDS(SchemeInAppBillingRequests.RequestsColumn.ASSOCIATED_IDS.getName()),
		REQUEST_NONCE(SchemeInAppBillingRequests.RequestsColumn.NONCE.getName()),
		REQUEST_PRODUCT_ID(SchemeInAppBillingRequests.RequestsColumn.PRODUCT_ID.getName()),
		REQUEST_DEVELOPER_PAYLOAD(SchemeInAppBillingRequests.RequestsColumn.DEVELOPER_PAYLOAD.getName()),
		REQUEST_REQUEST_ID(SchemeInAppBillingRequests.RequestsColumn.REQUEST_ID.getName());

		final static String[] COLUMNS = Generator.asStrings(values());

		private final String column;

		private RequestToAndroidMarketProjection(String column) {
			this.column = column;
		}

		@Override
		public String toString() {
			return column;
		}

	}

}
