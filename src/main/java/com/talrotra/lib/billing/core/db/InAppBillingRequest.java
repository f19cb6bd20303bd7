/*
 * Describes a request that can be stored: saveTo fills values under the FIELD_ keys, getClassUid
 * fills the NOT NULL class column, and setDbId receives the new row id.
 */
package com.talrotra.lib.billing.core.db;

import android.content.ContentValues;

public interface InAppBillingRequest  {

	String FIELD_REQUEST_ID = "requestId";

	String FIELD_PRODUCT_ID = "productId";

	String FIELD_DEVELOPER_PAYLOAD = "devPayload";

	String FIELD_ASSOCIATED_IDS = "associatedIds";

	String FIELD_NONCE = "nonce";

	void saveTo(ContentValues values);

	String getClassUid();

	void setDbId(long dbId);

}
