/*
 * Names the sent and pending request tables and defines one column set that both use. Each column
 * has a SQLite type, modifiers and a name. getDeclaration gives the text used to create a table,
 * and getName and toString give the name used in queries.
 */
package com.talrotra.lib.billing.core.db;

import com.talrotra.lib.core.db.sql.SqLiteBaseType;
import com.talrotra.lib.core.db.sql.SqLiteType;
import com.talrotra.lib.core.db.sql.TableColumn;
import com.talrotra.lib.core.db.sql.TableColumnModifier;

public final class SchemeInAppBillingRequests {

	public final static String TABLE_NAME_SENT_REQUESTS = "InAppBillingSentRequests";

	public final static String TABLE_NAME_PENDING_REQUESTS = "InAppBillingPendingRequests";

	private SchemeInAppBillingRequests() {
	}

	public enum RequestsColumn implements TableColumn {

		/**
		 * addRequest never sets _id, so SQLite assigns it on insert and that value becomes the
		 * request's database id.
		 */
		ID(new SqLiteType(
				SqLiteBaseType.INTEGER,
				TableColumnModifier.PRIMARY_KEY,
				TableColumnModifier.AUTOINCREMENT), "_id"),
		/**
		 * CLASS_NAME and REQUEST_ID are the only NOT NULL columns apart from the key, so an insert
		 * that lacks either of them fails.
		 */
		CLASS_NAME(new SqLiteType(
				SqLiteBaseType.TEXT,
				TableColumnModifier.CAN_NOT_BE_NULL), "class_name"),
		ASSOCIATED_IDS(new SqLiteType(
				SqLiteBaseType.TEXT), "associated_ids"),
		NONCE(new SqLiteType(
				SqLiteBaseType.INTEGER), "nonce"),
		PRODUCT_ID(new SqLiteType(
				SqLiteBaseType.TEXT), "product_id"),
		DEVELOPER_PAYLOAD(new SqLiteType(
				SqLiteBaseType.TEXT), "developer_payload"),
		REQUEST_ID(new SqLiteType(
				SqLiteBaseType.INTEGER,
				TableColumnModifier.CAN_NOT_BE_NULL), "request_id");


		private final String name;

		private final SqLiteType type;

		private RequestsColumn(SqLiteType type, String name) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getDeclaration() {
			// Joins the column name and its type text with one space, for example "_id " followed
			// by the INTEGER primary key declaration.
			return name + " " + type.getDeclaration();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

}
