package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The client of the store's in-app billing service (version 1), driven by
 * Purchase. Requests wait until the service is bound; its answers come back
 * as broadcasts, and each purchase passes Security's signature check before
 * Purchase hears of it. Where no billing service answers the binding, every
 * request fails and billing is reported unsupported.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private Context context;
	private IBinder service;
	private boolean bound, receiving;
	private final LinkedList<Request> pendingRequests = new LinkedList<Request>();
	/** Requests whose final answer is still to come as a RESPONSE_CODE broadcast, by request id. */
	private final HashMap<Long, Request> sentRequests = new HashMap<Long, Request>();

	/**
	 * One call of the billing service; subclasses hear its answers.
	 */
	private class Request {
		final Bundle bundle = new Bundle();

		Request(String method) {
			bundle.putString("BILLING_REQUEST", method);
			bundle.putInt("API_VERSION", 1);
			bundle.putString("PACKAGE_NAME", context.getPackageName());
		}

		/**
		 * Called with the service's immediate answer.
		 */
		void answered(Consts.ResponseCode code, Bundle response) {
		}

		/**
		 * Called with the final answer, or with RESULT_SERVICE_UNAVAILABLE when the
		 * request could not be sent.
		 */
		void responded(Consts.ResponseCode code) {
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Asks the service whether billing is supported; the answer goes to
	 * Purchase.setBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return run(new Request("CHECK_BILLING_SUPPORTED") {
			void answered(Consts.ResponseCode code, Bundle response) {
				Purchase.sharedInstance().setBillingSupported(code == Consts.ResponseCode.RESULT_OK);
			}

			void responded(Consts.ResponseCode code) {
				// A Purchase still being created has billing unsupported already.
				Purchase purchase = Purchase.sharedInstance();
				if (code != Consts.ResponseCode.RESULT_OK && purchase != null)
					purchase.setBillingSupported(false);
			}
		});
	}

	/**
	 * Starts buying productId: the store's buying page is launched, and the
	 * outcome comes later through Purchase.completePurchase or failedPurchase.
	 */
	public boolean requestPurchase(final String productId) {
		Request request = new Request("REQUEST_PURCHASE") {
			void answered(Consts.ResponseCode code, Bundle response) {
				PendingIntent buyingPage = response.getParcelable("PURCHASE_INTENT");
				if (code == Consts.ResponseCode.RESULT_OK && buyingPage != null)
					Purchase.sharedInstance().launchBuyingPage(buyingPage, new Intent());
			}

			void responded(Consts.ResponseCode code) {
				if (code != Consts.ResponseCode.RESULT_OK)
					Purchase.sharedInstance().failedPurchase(code, productId);
			}
		};
		request.bundle.putString("ITEM_ID", productId);
		return run(request);
	}

	/**
	 * Asks the store to send every order made by this user again; the end is
	 * reported through Purchase.restorePurchasesComplete.
	 */
	public boolean restoreTransactions() {
		Request request = new Request("RESTORE_TRANSACTIONS") {
			void responded(Consts.ResponseCode code) {
				Purchase.sharedInstance().restorePurchasesComplete(code);
			}
		};
		request.bundle.putLong("NONCE", Security.generateNonce());
		return run(request);
	}

	public void unbind() {
		if (receiving) {
			context.unregisterReceiver(this);
			receiving = false;
		}
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
		service = null;
	}

	/**
	 * Sends the request once the service is bound.
	 * 
	 * @return false if the service cannot be bound
	 */
	private boolean run(Request request) {
		if (service != null)
			return send(request);
		pendingRequests.add(request);
		if (!bound) {
			Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
			try {
				bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.w(TAG, "Not allowed to bind the billing service: " + e);
			}
			if (!bound) {
				failPendingRequests();
				return false;
			}
		}
		return true;
	}

	private boolean send(Request request) {
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			data.writeInt(1);
			request.bundle.writeToParcel(data, 0);
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			Bundle response = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
			Consts.ResponseCode code = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal()));
			long requestId = response.getLong("REQUEST_ID", -1);
			if (requestId != -1)
				sentRequests.put(requestId, request);
			request.answered(code, response);
			if (code != Consts.ResponseCode.RESULT_OK) {
				sentRequests.remove(requestId);
				request.responded(code);
			}
			return code == Consts.ResponseCode.RESULT_OK;
		} catch (Exception e) {
			Log.w(TAG, "Billing request failed: " + e);
			request.responded(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return false;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	private void failPendingRequests() {
		while (!pendingRequests.isEmpty())
			pendingRequests.removeFirst().responded(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (binder == null) {
			// Bound, but no billing service answers.
			unbind();
			failPendingRequests();
			return;
		}
		service = binder;
		if (!receiving) {
			IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
			filter.addAction(ACTION_NOTIFY);
			filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
			// The store's broadcasts come from another application.
			if (Build.VERSION.SDK_INT >= 33)
				context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			else
				context.registerReceiver(this, filter);
			receiving = true;
		}
		while (!pendingRequests.isEmpty())
			send(pendingRequests.removeFirst());
	}

	public void onServiceDisconnected(ComponentName name) {
		service = null;
		bound = false;
	}

	/**
	 * Receives the store's answers.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_RESPONSE_CODE.equals(action)) {
			Request request = sentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null)
				request.responded(Consts.ResponseCode.valueOf(intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal())));
		} else if (ACTION_NOTIFY.equals(action)) {
			Request request = new Request("GET_PURCHASE_INFORMATION");
			request.bundle.putLong("NONCE", Security.generateNonce());
			request.bundle.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			run(request);
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}

	/**
	 * Hands the orders that pass the signature check to Purchase, reports the
	 * others as failed, and tells the store they have been seen.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		ArrayList<Security.VerifiedPurchase> invalid = new ArrayList<Security.VerifiedPurchase>();
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature, invalid);
		if (purchases == null)
			return;
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (Security.VerifiedPurchase p : purchases) {
			if (p.notificationId != null)
				notifyIds.add(p.notificationId);
			Purchase.sharedInstance().completePurchase(this, p.purchaseState, p.productId, signedData, p.purchaseTime);
		}
		for (Security.VerifiedPurchase p : invalid)
			Purchase.sharedInstance().failedPurchase(Consts.ResponseCode.RESULT_ERROR, p.productId);
		if (!notifyIds.isEmpty()) {
			Request confirm = new Request("CONFIRM_NOTIFICATIONS");
			confirm.bundle.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
			run(confirm);
		}
	}
}
