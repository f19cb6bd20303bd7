/*
 * Holds one row exactly as loadRequests reads it from either table, with the stored class name
 * kept as a string and no typed request rebuilt from it.
 */
package com.talrotra.lib.billing.core.db;

public final class RawInAppBillingRequest {

	private long dbId;

	/**
	 * Holds the value of the class_name column, which addRequest filled from the request's class
	 * uid.
	 */
	private final String classId;

	/**
	 * The request id and nonce are primitives, so a value stored in the table is always turned
	 * into a number here.
	 */
	private final long requestId;

	private final long nonce;

	private final String productId;

	private final String developerPayload;

	private final String associatedIds;

	public RawInAppBillingRequest(final long dbId,
								  final String classId,
								  final long requestId,
								  final long nonce,
								  final String productId,
								  final String developerPayload,
								  final String associatedIds)
	{
		this.dbId = dbId;
		this.classId = classId;
		this.requestId = requestId;
		this.nonce = nonce;
		this.productId = productId;
		this.developerPayload = developerPayload;
		this.associatedIds = associatedIds;
	}

	public long getDbId() {
		return dbId;
	}

	public String getClassId() {
		return classId;
	}

	public long getRequestId() {
		return requestId;
	}

	public long getNonce() {
		return nonce;
	}

	public String getProductId() {
		return productId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getAssociatedIds() {
		return associatedIds;
	}

}
