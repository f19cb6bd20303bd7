/*
 * Runs billing calls against the market's bound billing service and tracks their replies. Public
 * calls and intents read by handleCommand each build a BillingRequest. run() sends the request at
 * once when the market binder is connected and saved state has been restored; otherwise it binds
 * again and queues the request in pendingRequests, which onServiceConnected drains in order. A
 * request the market answers with a request id of zero or more stays in sentRequests until a
 * response-code intent reaches checkResponseCode, which hands the code to the request and drops
 * it. Both collections are mirrored through ServiceStatePersister, onCreate rebuilds them from
 * saved rows, and results go to the MarketResponseHandler given to setListener.
 */
package com.talrotra.lib.billing.core.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.talrotra.lib.billing.core.db.InAppBillingRequest;
import com.talrotra.lib.billing.core.db.RawInAppBillingRequest;
import com.talrotra.lib.utils.StringUtils;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.Code2;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class BillingService extends Service {
	private static final String LOG_TAG = BillingService.class.getName();

	private static final java.util.logging.Logger LOG = java.util.logging.Logger
			.getLogger(LOG_TAG);

	/**
	 * Class ids are stored with each persisted request, and REQUESTS_CLASSES maps them back to the
	 * inner class that restoreBillingRequest rebuilds, so a saved id must keep both its string
	 * value and its map entry.
	 */
	private static final String CLASS_UID_IS_BILLING_SUPPORTED = "IsBillingSupported";

	private static final String CLASS_UID_NOTIFICATION_RECEIVE_CONFIRMATION = "NotificationReceiveConfirmation";

	private static final String CLASS_UID_PULL_PURCHASE_INFORMATION = "PullPurchaseInformation";

	private static final String CLASS_UID_PURCHASE_REQUESTED = "PurchaseRequested";

	private static final String CLASS_UID_TRANSACTIONS_RESTORATION_IS_NEEDED = "TransactionsRestorationIsNeeded";

	private static final HashMap<String, Class> REQUESTS_CLASSES;

	static {
		REQUESTS_CLASSES = new HashMap<String, Class>();
		REQUESTS_CLASSES.put(CLASS_UID_IS_BILLING_SUPPORTED,
				CheckBillingSupported.class);
		REQUESTS_CLASSES.put(CLASS_UID_NOTIFICATION_RECEIVE_CONFIRMATION,
				ConfirmNotifications.class);
		REQUESTS_CLASSES.put(CLASS_UID_PULL_PURCHASE_INFORMATION,
				GetPurchaseInformation.class);
		REQUESTS_CLASSES.put(CLASS_UID_PURCHASE_REQUESTED,
				RequestPurchase.class);
		REQUESTS_CLASSES.put(CLASS_UID_TRANSACTIONS_RESTORATION_IS_NEEDED,
				RestoreTransactions.class);
	}

	/**
	 * Shared no-op handler used whenever no listener is set, so listener is never null.
	 */
	private static final NullMarketResponseHandler NULL_LISTENER = new NullMarketResponseHandler();

	/**
	 * Requests waiting for a connected binder, in first-in first-out order: run() appends at the
	 * tail and runPendingRequests takes from the head, while restored pending requests are put at
	 * the head.
	 */
	private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Requests the market accepted, keyed by the request id it returned; checkResponseCode removes
	 * each one when its response code arrives.
	 */
	private final TLongObjectHashMap<BillingRequest> sentRequests = new TLongObjectHashMap<BillingRequest>();

	private final Security security = new Security();

	/**
	 * Created in onCreate; it is told of every change to pendingRequests and sentRequests so they
	 * can be rebuilt when the service is created again.
	 */
	private ServiceStatePersister persister;

	/**
	 * Null until onServiceConnected, and set back to null on disconnect or when a request catches
	 * a RemoteException; tryRun sends nothing while it is null.
	 */
	private IMarketBillingService marketBillingService;

	private ServiceConnection marketBillingServiceConnection;

	/**
	 * Set true only by the persister callback after saved requests are loaded. While it is false,
	 * run() queues every request instead of sending it, so restored requests, which are put at the
	 * head, go out before those new ones.
	 */
	private boolean restored = false;

	private MarketResponseHandler listener = NULL_LISTENER;

	@Override
	public void onCreate() {
		super.onCreate();

		restored = false;

		// The callback gets the saved pending and sent rows; a row whose class id can't be rebuilt
		// comes back null from restoreBillingRequest and is dropped. Pending rows are inserted one
		// by one with addFirst, so they end up ahead of anything queued meanwhile and in reverse
		// list order: rows [A, B] give a queue starting B, A.
		persister = new ServiceStatePersister(this,
				new Code2<ArrayList<RawInAppBillingRequest>, ArrayList<RawInAppBillingRequest>>() {
					public void invoke(
							final ArrayList<RawInAppBillingRequest> restoredPendingRequests,
							final ArrayList<RawInAppBillingRequest> restoredSentRequests) {
						synchronized (pendingRequests) {
							BillingRequest request = null;
							RawInAppBillingRequest bundle = null;

							for (int i = 0, size = restoredSentRequests.size(); i < size; ++i) {
								bundle = restoredSentRequests.get(i);
								request = restoreBillingRequest(bundle);
								if (request != null) {
									sentRequests.put(bundle.getRequestId(),
											request);
								}
							}

							for (int i = 0, size = restoredPendingRequests
									.size(); i < size; ++i) {
								request = restoreBillingRequest(restoredPendingRequests
										.get(i));
								if (request != null) {
									pendingRequests.addFirst(request);
								}
							}

							restored = true;
						}
					}
				});

		// Binding here lets restored and queued requests run from onServiceConnected once the
		// market binder arrives.
		bindToMarketBillingService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unbindService(marketBillingServiceConnection);

		persister.shutdown();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a local binder that exposes this service object directly, so clients in
		// the same process call checkBillingSupported, requestPurchase and restoreTransactions on
		// it.
		return new BillingServiceBinding(this);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		handleCommand(intent);
	}

	/**
	 * Dispatches market messages forwarded as intents; a null intent, a null action or an action
	 * not listed here does nothing.
	 */
	private void handleCommand(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (action == null) {
			return;
		}

		if (BillingServiceMessages.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			final String[] notifyIds = intent
					.getStringArrayExtra(BillingServiceMessages.EXTRA_NOTIFICATION_ID);

			confirmNotifications(notifyIds);
		} else if (BillingServiceMessages.ACTION_GET_PURCHASE_INFORMATION
				.equals(action)) {
			final String notificationId = intent
					.getStringExtra(BillingServiceMessages.EXTRA_NOTIFICATION_ID);

			// Only one notification id is carried by this intent, so it is wrapped in a
			// one-element array.
			getPurchaseInformation(new String[] { notificationId });
		} else if (BillingServiceMessages.ACTION_HANDLE_PURCHASE_STATE_CHANGE
				.equals(action)) {
			final String signedData = intent
					.getStringExtra(BillingServiceMessages.EXTRA_SIGNED_DATA);
			final String signature = intent
					.getStringExtra(BillingServiceMessages.EXTRA_SIGNATURE);

			purchaseStateChanged(signedData, signature);
		} else if (BillingServiceMessages.ACTION_HANDLE_RESPONSE_CODE
				.equals(action)) {
			// A missing request id becomes -1, which matches nothing in sentRequests because only
			// ids of zero or more are stored there; a missing response code defaults to the
			// RESULT_ERROR ordinal.
			final long requestId = intent.getLongExtra(
					BillingServiceMessages.EXTRA_REQUEST_ID, -1);
			final int responseCodeIndex = intent
					.getIntExtra(
							BillingServiceMessages.EXTRA_RESPONSE_CODE,
							AndroidMarketMessages.ResponseCode.RESULT_ERROR
									.ordinal());
			final AndroidMarketMessages.ResponseCode responseCode = AndroidMarketMessages.ResponseCode
					.valueOf(responseCodeIndex);

			checkResponseCode(requestId, responseCode);
		}
	}

	/**
	 * Creates a new ServiceConnection on each call, replacing the stored one, and asks the system
	 * to bind to the market billing service. True only means the bind was accepted: the binder
	 * itself arrives later in onServiceConnected. A refused bind or a SecurityException is logged
	 * and gives false.
	 */
	private boolean bindToMarketBillingService() {
		try {
			marketBillingServiceConnection = new ServiceConnection() {
				public void onServiceConnected(
						final ComponentName name, final IBinder service) {
					LOG.info("bind to the market billing service");

					marketBillingService = IMarketBillingService.Stub
							.asInterface(service);

					// Runs on every new connection, so each successful bind drains the queue.
					runPendingRequests();
				}

				public void onServiceDisconnected(
						final ComponentName name) {
					LOG.info("disconnected from the market billing service");

					marketBillingService = null;
				}
			};

			final Intent marketBillingServiceIntent = new Intent(
					"com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");

			boolean bindResult = bindService(marketBillingServiceIntent,
					marketBillingServiceConnection,
					Context.BIND_AUTO_CREATE);

			if (bindResult) {
				return true;
			} else {
				LOG.severe("could not bind to android market service: billing is not available");
			}
		} catch (final SecurityException e) {
			LOG.severe("security exception: " + e);
		}
		return false;
	}

	/**
	 * Rebuilds a request from a saved row. The class id picks an inner class from
	 * REQUESTS_CLASSES, and its declared constructor taking BillingService is called; Java passes
	 * the enclosing instance as the first constructor parameter of an inner class, so this finds
	 * each request type's no-argument constructor. loadFrom then fills in the saved fields. An
	 * unknown class id or any reflection failure is logged and returns null.
	 */
	private BillingRequest restoreBillingRequest(
			final RawInAppBillingRequest bundle) {
		try {
			final Class aClass = REQUESTS_CLASSES.get(bundle.getClassId());

			if (aClass != null) {
				final Constructor constructor = aClass
						.getDeclaredConstructor(new Class[] { BillingService.class });
				constructor.setAccessible(true);
				final BillingRequest result = (BillingRequest) constructor
						.newInstance(new Object[] { BillingService.this });
				result.loadFrom(bundle);
				return result;
			} else {
				LOG.severe("failed to restore sent request for the classId "
						+ bundle.getClassId());
			}
		} catch (final IllegalAccessException e) {
			LOG.severe("failed to restore sent request for the classId "
					+ bundle.getClassId() + ": " + e.getMessage());
		} catch (final InstantiationException e) {
			LOG.severe("failed to restore sent request for the classId "
					+ bundle.getClassId() + ": " + e.getMessage());
		} catch (final NoSuchMethodException e) {
			LOG.severe("failed to restore sent request for the classId "
					+ bundle.getClassId() + ": " + e.getMessage());
		} catch (final InvocationTargetException e) {
			LOG.severe("failed to restore sent request for the classId "
					+ bundle.getClassId() + ": " + e.getMessage());
		}

		return null;
	}

	/**
	 * Each public call returns run()'s result: true when the request was sent or queued, and false
	 * only when it could not be sent and binding also failed.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	public boolean requestPurchase(final String productId,
			final String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	private boolean confirmNotifications(final String[] notifyIds) {
		return new ConfirmNotifications(notifyIds).run();
	}

	private boolean getPurchaseInformation(final String[] notifyIds) {
		return new GetPurchaseInformation(notifyIds).run();
	}

	/**
	 * Sends RESTORE_TRANSACTIONS with a nonce from Security and passes the later response code to
	 * onRestoreTransactionsResponse. The nonce is saved with the request, so a restored request
	 * reloads it.
	 */
	private final class RestoreTransactions extends BillingRequest {
		private long nonce;

		RestoreTransactions() {
			super(CLASS_UID_TRANSACTIONS_RESTORATION_IS_NEEDED);
		}

		@Override
		public void saveTo(final ContentValues values) {
			super.saveTo(values);

			if (values == null) {
				throw new IllegalArgumentException(
						"'values' must be non-null reference");
			}

			values.put("nonce", nonce);
		}

		@Override
		public void loadFrom(final RawInAppBillingRequest data) {
			super.loadFrom(data);

			if (data != null) {
				nonce = data.getNonce();
			}
		}

		@Override
		protected long actualRun() throws RemoteException {
			// A new nonce is made on every send, including a resend of a restored request, and it
			// replaces the loaded one.
			nonce = security.generateNonce();

			final Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", nonce);

			final Bundle response = marketBillingService
					.sendBillingRequest(request);
			logResponseCode("RestoreTransactions", response);
			return response.getLong("REQUEST_ID",
					AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(final RemoteException e) {
			super.onRemoteException(e);

			// Removes from Security the nonce that was made for this failed send.
			security.removeNonce(nonce);
		}

		@Override
		protected void responseCodeReceived(
				final AndroidMarketMessages.ResponseCode responseCode) {
			listener.onRestoreTransactionsResponse(BillingService.this,
					responseCode);
		}
	}

	/**
	 * Sends GET_PURCHASE_INFORMATION for a set of notification ids with a fresh nonce. It does not
	 * override responseCodeReceived, so its response code is only used to drop it from
	 * sentRequests.
	 */
	private final class GetPurchaseInformation extends BillingRequest {
		private static final String SPLIT_PATTERN = ";";

		private long nonce;

		/**
		 * The ids are kept as one string so they go into the single associatedIds column, and
		 * actualRun splits them on ';' again; the default "" splits into one empty id.
		 */
		private String notifyIds = "";

		GetPurchaseInformation() {
			super(CLASS_UID_PULL_PURCHASE_INFORMATION);
		}

		GetPurchaseInformation(final String[] notifyIds) {
			super(CLASS_UID_PULL_PURCHASE_INFORMATION);

			this.notifyIds = StringUtils
					.flatten(notifyIds, SPLIT_PATTERN);
		}

		@Override
		public void saveTo(final ContentValues values) {
			super.saveTo(values);

			if (values == null) {
				throw new IllegalArgumentException(
						"'values' must be non-null reference");
			}

			values.put("nonce", nonce);
			values.put("associatedIds", notifyIds);
		}

		@Override
		public void loadFrom(final RawInAppBillingRequest data) {
			super.loadFrom(data);

			if (data != null) {
				nonce = data.getNonce();
				notifyIds = data.getAssociatedIds();
			}
		}

		@Override
		protected long actualRun() throws RemoteException {
			nonce = security.generateNonce();

			final Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS",
					notifyIds.split(SPLIT_PATTERN));

			final Bundle response = marketBillingService
					.sendBillingRequest(request);
			logResponseCode("GetPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(final RemoteException e) {
			super.onRemoteException(e);

			// Removes from Security the nonce that was made for this failed send.
			security.removeNonce(nonce);
		}
	}

	/**
	 * Sends CONFIRM_NOTIFICATIONS for ids kept as one ';'-separated string, as in
	 * GetPurchaseInformation; it uses no nonce and does not override responseCodeReceived.
	 */
	private final class ConfirmNotifications extends BillingRequest {
		private static final String SPLIT_PATTERN = ";";

		private String notifyIds = "";

		ConfirmNotifications() {
			super(CLASS_UID_NOTIFICATION_RECEIVE_CONFIRMATION);
		}

		ConfirmNotifications(final String[] notifyIds) {
			super(CLASS_UID_NOTIFICATION_RECEIVE_CONFIRMATION);

			this.notifyIds = StringUtils
					.flatten(notifyIds, SPLIT_PATTERN);
		}

		@Override
		public void saveTo(final ContentValues values) {
			super.saveTo(values);

			if (values == null) {
				throw new IllegalArgumentException(
						"'values' must be non-null reference");
			}

			values.put("associatedIds", notifyIds);
		}

		@Override
		public void loadFrom(final RawInAppBillingRequest data) {
			super.loadFrom(data);

			if (data != null) {
				notifyIds = data.getAssociatedIds();
			}
		}

		@Override
		protected long actualRun() throws RemoteException {
			final Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS",
					notifyIds.split(SPLIT_PATTERN));

			final Bundle response = marketBillingService
					.sendBillingRequest(request);
			logResponseCode("ConfirmNotifications", response);
			return response.getLong("REQUEST_ID",
					AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Sends REQUEST_PURCHASE for one product and hands the returned PendingIntent to the
	 * listener's startBuyPageActivity. The later response code goes to onRequestPurchaseResponse
	 * together with the product id.
	 */
	private final class RequestPurchase extends BillingRequest {
		private String productId = "";

		private String developerPayload = null;

		RequestPurchase() {
			super(CLASS_UID_PURCHASE_REQUESTED);
		}

		RequestPurchase(final String itemId, final String developerPayload) {
			super(CLASS_UID_PURCHASE_REQUESTED);

			productId = itemId;
			this.developerPayload = developerPayload;
		}

		RequestPurchase(final String itemId) {
			this(itemId, null);
		}

		@Override
		public void saveTo(final ContentValues values) {
			super.saveTo(values);

			if (values == null) {
				throw new IllegalArgumentException(
						"'values' must be non-null reference");
			}

			values.put("productId", productId);
			values.put("devPayload", developerPayload);
		}

		@Override
		public void loadFrom(final RawInAppBillingRequest data) {
			super.loadFrom(data);

			if (data != null) {
				productId = data.getProductId();
				developerPayload = data.getDeveloperPayload();
			}
		}

		@Override
		protected long actualRun() throws RemoteException {
			final Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", productId);
			// With no payload, the DEVELOPER_PAYLOAD key is left out of the bundle.
			if (developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD",
						developerPayload);
			}

			final Bundle response = marketBillingService
					.sendBillingRequest(request);
			logResponseCode("RequestPurchase", response);

			final PendingIntent pendingIntent = (PendingIntent) response
					.getParcelable("PURCHASE_INTENT");

			// Without a PendingIntent this returns the invalid request id constant; tryRun still
			// reports success, so the request is not queued again.
			if (pendingIntent == null) {
				LOG.severe("Error with RequestPurchase: failed to extract pending intent for key PURCHASE_INTENT");
				return AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID;
			} else {
				final Intent intent = new Intent();
				listener.startBuyPageActivity(pendingIntent, intent);
				return response.getLong("REQUEST_ID",
						AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID);
			}
		}

		@Override
		protected void responseCodeReceived(
				final AndroidMarketMessages.ResponseCode responseCode) {
			listener.onRequestPurchaseResponse(BillingService.this, productId,
					responseCode);
		}
	}

	/**
	 * Reports support at once: the response code is compared with RESULT_OK's ordinal and the
	 * result goes to onBillingSupported. Its answer is already delivered here, and it returns the
	 * invalid request id constant instead of reading REQUEST_ID.
	 */
	private final class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(CLASS_UID_IS_BILLING_SUPPORTED);
		}

		@Override
		protected long actualRun() throws RemoteException {
			final Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			final Bundle response = marketBillingService
					.sendBillingRequest(request);

			final int responseCode = response
					.getInt("RESPONSE_CODE");
			logResponseCode("CheckBillingSupported", response);

			final boolean supported = AndroidMarketMessages.ResponseCode.RESULT_OK
					.ordinal() == responseCode;

			listener.onBillingSupported(supported);

			return AndroidMarketMessages.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Base of every market call. run() chooses between sending now and queuing, tryRun() sends and
	 * records the request, and subclasses supply actualRun plus saveTo and loadFrom for their own
	 * fields. dbId is the persisted row's id, and requestId is the market's id for the sent call.
	 */
	public abstract class BillingRequest implements InAppBillingRequest {
		private final String classUid;

		private long dbId;

		private long requestId;

		public BillingRequest(final String classUid) {
			if (classUid == null) {
				throw new IllegalArgumentException(
						"'classUid' must be non-null reference");
			}

			this.classUid = classUid;
		}

		public final long getDbId() {
			return dbId;
		}

		public final void setDbId(final long dbId) {
			this.dbId = dbId;
		}

		/**
		 * Sends only when saved state is restored and tryRun succeeds. Otherwise it rebinds and,
		 * if the bind was accepted, appends itself to pendingRequests and records that with the
		 * persister. It returns false only when both sending and binding fail, and then the
		 * request is not kept.
		 */
		final boolean run() {
			boolean result = true;

			if (restored == false || !tryRun()) {
				if (bindToMarketBillingService()) {
					pendingRequests.add(this);
					persister.handlePendingRequest(this, true);
				} else {
					result = false;
				}
			}

			return result;
		}

		/**
		 * Returns true as soon as actualRun returns without a RemoteException, even if no usable
		 * request id came back. Only a request id of zero or more is stored and persisted: for
		 * example, id 12 waits in sentRequests for a response-code intent carrying 12. It returns
		 * false when no binder is connected or the call threw.
		 */
		final boolean tryRun() {
			if (marketBillingService != null) {
				try {
					requestId = actualRun();

					if (0L <= requestId) {
						sentRequests.put(requestId, this);

						persister.handleSentRequest(this, true);
					}

					return true;
				} catch (final RemoteException e) {
					onRemoteException(e);
				}
			} else {
				LOG.info("billing service is unavailable: ignoring request "
						+ this.getClass().getName());
			}

			return false;
		}

		/**
		 * Clearing the binder makes later tryRun calls fail, so run() rebinds and queues instead
		 * of calling a dead binder. Subclasses that hold a nonce override this and call super
		 * first.
		 */
		protected void onRemoteException(final RemoteException e) {
			LOG.severe("remote billing service crashed");
			marketBillingService = null;
		}

		/**
		 * Ignores the code by default; only RestoreTransactions and RequestPurchase override it.
		 */
		protected void responseCodeReceived(
				final AndroidMarketMessages.ResponseCode responseCode) {
		}

		protected abstract long actualRun() throws RemoteException;

		/**
		 * Keys common to every request bundle: the method name, API version 1 and this app's
		 * package name.
		 */
		protected final Bundle makeRequestBundle(final String method) {
			final Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME",
					getPackageName());
			return request;
		}

		protected final void logResponseCode(final String method,
				final Bundle response) {
			final AndroidMarketMessages.ResponseCode responseCode = AndroidMarketMessages.ResponseCode
					.valueOf(response
							.getInt("RESPONSE_CODE"));
			LOG.info(method + " received " + responseCode.toString());
		}

		/**
		 * Subclasses that override this call it first and then add their own columns, so requestId
		 * is written for every type.
		 */
		@Override
		public void saveTo(final ContentValues values) {
			if (values == null) {
				throw new IllegalArgumentException(
						"'values' must be non-null reference");
			}

			values.put("requestId", requestId);
		}

		/**
		 * A null row leaves the fields unchanged.
		 */
		public void loadFrom(final RawInAppBillingRequest data) {
			if (data != null) {
				requestId = data.getRequestId();
				dbId = data.getDbId();
			}
		}

		public final String getClassUid() {
			return classUid;
		}
	}

	/**
	 * Matches a response-code intent to the sent request with that id, delivers the code, and then
	 * forgets the request both in memory and in the persister. Unknown ids, including -1 from a
	 * missing extra, are ignored.
	 */
	private void checkResponseCode(final long requestId,
			final AndroidMarketMessages.ResponseCode responseCode) {
		final BillingRequest request = sentRequests.get(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);

			sentRequests.remove(requestId);
			persister.handleSentRequest(request, false);
		}
	}

	/**
	 * Sends queued requests from the head one at a time, removing each from the queue and the
	 * persister only after tryRun succeeds. At the first failure the request stays at the head, a
	 * new bind starts and the loop stops, so order is kept and the next onServiceConnected resumes
	 * from there.
	 */
	private void runPendingRequests() {
		for (BillingRequest request = pendingRequests.peek(); request != null; request = pendingRequests
				.peek()) {
			if (request.tryRun()) {
				pendingRequests.remove();
				persister.handlePendingRequest(request, false);
			} else {
				bindToMarketBillingService();
				break;
			}
		}
	}

	/**
	 * Parses the signed data into purchases and collects their non-null notification ids. The
	 * listener gets the raw data and signature plus a callback; when the listener invokes it,
	 * those ids are confirmed through CONFIRM_NOTIFICATIONS, and with no ids the callback does
	 * nothing.
	 */
	private void purchaseStateChanged(final String signedData,
			final String signature) {
		final List<ParsedPurchase> purchases = security
				.parsePurchase(signedData);

		final ArrayList<String> notifyList = new ArrayList<String>();
		ParsedPurchase purchase = null;
		String notificationId = null;

		for (int i = 0, size = purchases.size(); i < size; ++i) {
			purchase = purchases.get(i);
			notificationId = purchase.getNotificationId();
			if (notificationId != null) {
				notifyList.add(notificationId);
			}
		}

		listener.postPurchaseStateChange(this, signedData, signature,
				new Code0() {
					public void invoke() {
						if (notifyList.isEmpty() == false) {
							final String[] notifyIds = notifyList
									.toArray(new String[notifyList.size()]);

							final boolean confirmStatus = confirmNotifications(notifyIds);

							LOG.fine("confirm status == " + confirmStatus);
						}
					}
				});
	}

	/**
	 * A null listener falls back to the shared no-op handler, so listener never needs a null
	 * check.
	 */
	public void setListener(final MarketResponseHandler listener) {
		if (listener != null) {
			this.listener = listener;
		} else {
			this.listener = NULL_LISTENER;
		}
	}
}
