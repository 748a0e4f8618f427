package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;

import java.lang.reflect.Method;

/**
 * Process-wide wrapper around one BillingService. Purchase results are forwarded to the listener
 * given to initialize().
 */
public class Purchase
{
	/**
	 * Null until initialize() runs; each later call replaces it.
	 */
	private static Purchase instance;
	private PurchaseListener listener;
	private BillingService mBillingService;
	/**
	 * Stays false until setBillingSupported(true) is called. Nothing in this class sets it.
	 */
	private boolean inAppBillingSupported;
	
	/**
	 * Preference key recording that a restore finished with RESULT_OK. restorePurchases() does
	 * nothing while it is true.
	 */
	private static final String AlreadyRestoredPurchasesKey = "com.welronix.system.Purchase.restored";
	
	public interface PurchaseListener
	{
		public void completedPurchase(String productIdentifier, Consts.PurchaseState state, String data);
		public void completedAsCancledOrRefunded(String productIdentifier, Consts.PurchaseState state, String data);
		public void failedPurchase(String productIdentifier, Object errorReason);
		
		/**
		 * Its return value is what getPublicKey() hands out.
		 */
		public String getSecretSauce();
	}
	
	
	/**
	 * Creates the billing service and checks whether in-app billing is supported.
	 */
	private Purchase(PurchaseListener listener)
	{
		this.listener = listener;
		mBillingService = new BillingService();
		
		// The context is set before the support check, so the first request through the service
		// already has one.
		mBillingService.setContext(ConcreteApplication.getConcreteApplication());
		mBillingService.checkBillingSupported();
		
		//make sure that purchases are cleanly shutdown when the program close
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			
			// The hook captures this instance, so each initialize() call registers another hook
			// that unbinds its own service at shutdown.
			@Override
			public void run() {
				if (mBillingService != null)
				{
					mBillingService.unbind();
				}
				
			}
		}, true);
	}
	
	/**
	 * Initialize the in-app billing system. Most things you won't actually need to call. The listener
	 * has a function for getting the public key necessary for in-app billing. The listener will also
	 * be notified when purchases succeed and fail
	 * @param listener the listener for purchase events
	 */
	public static void initialize(PurchaseListener listener)
	{
		// Every call builds a new BillingService and registers a shutdown hook. The previous
		// instance is dropped from sharedInstance(), but its hook stays registered.
		instance = new Purchase(listener);
	}
	
	/**
	 * Retrieve the shared instance of in-app billing that has been previously initialized.
	 * -Returns null if it hasn't been initialized yet
	 * @return the shared instance, or null
	 */
	public static Purchase sharedInstance()
	{
		return instance;
	}
	
	/**
	 * It is probably best if you don't touch this function as it checks that the in app
	 * billing is working properly. However, if you do need to check something about in app
	 * billing, you should call this
	 */
	public void checkBillingSupported()
	{
		mBillingService.checkBillingSupported();
	}
	
	/**
	 * Executes when a purchase has been completed.
	 * Notifies the listener whether the product was purchased or
	 * cancelled/refunded.
	 * 
	 * @param service the billing service
	 * @param state the purchase state
	 * @param productIdentifier the product identifier
	 * @param signedData the data passed on to the listener
	 * @param purchaseTime the purchase time
	 */
	public void completePurchase(BillingService service, Consts.PurchaseState state, String productIdentifier, String signedData, long purchaseTime)
	{
		// listener is dereferenced without a check here and in failedPurchase. initialize() must
		// therefore be given a non-null listener before billing callbacks arrive.
		Log.i("Purchase", "Completed purchase of " + productIdentifier + ": " + state);
		// Only PURCHASED reaches completedPurchase. Every other state, such as a cancellation or
		// refund, goes to completedAsCancledOrRefunded.
		if (state == Consts.PurchaseState.PURCHASED)
		{
			listener.completedPurchase(productIdentifier, state, signedData);
		}
		else
		{
			listener.completedAsCancledOrRefunded(productIdentifier, state, signedData);
		}
	}
	
	/**
	 * Occurs if a transaction fails.
	 * 
	 * @param error the reason for the failure
	 * @param id the product identifier
	 */
	public void failedPurchase(Object error, String id)
	{
		Log.i("Purchase", "Failed purchase of " + id + ": " + error);
		listener.failedPurchase(id, error);
	}
	
	/**
	 * You probably do not need to worry about this one
	 * @return the listener's key, or an empty string if there is no listener
	 */
	public String getPublicKey()
	{
		if (listener == null)
		{
			// With no listener the key is the empty string rather than null.
			return "";
		}
		return listener.getSecretSauce();
	}
	
	/**
	 * If you're curious whether or not in app billing was successfully started up, call
	 * this.
	 * @return True if supported, else false
	 */
	public boolean isBillingSupported()
	{
		return this.inAppBillingSupported;
	}
	
	
	/**
	 * Signature of startIntentSender, looked up by reflection.
	 */
	private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class };
	
	/** Starts a purchase
	 * Launches the purchasing page using startIntentSender if it is available,
	 * otherwise by sending the PendingIntent directly.
	 * */
	public void launchBuyingPage(PendingIntent t, Intent i)
	{
		// getMethod finds only public methods of the runtime class. A subclass that exposes
		// startIntentSender with this signature therefore takes the first path. Lookup failures
		// are swallowed and lead to the PendingIntent fallback.
		Method startIntentSender = null;
		Object[] startIntentArgs = new Object[5];
		try {
			startIntentSender = this.getClass().getMethod("startIntentSender",
					START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {

		} catch (NoSuchMethodException e) {
		}
		if (startIntentSender != null) {
			 try {
				 startIntentArgs[0] = t.getIntentSender();
				 startIntentArgs[1] = i;
				 // The three ints fill the flagsMask, flagsValues and extraFlags slots of
				 // START_INTENT_SENDER_SIG, all 0.
				 startIntentArgs[2] = Integer.valueOf(0);
				 startIntentArgs[3] = Integer.valueOf(0);
				 startIntentArgs[4] = Integer.valueOf(0);
	        	// Failures here, including exceptions thrown by the invoked method, are only
	        	// printed; the listener is not told.
	        	startIntentSender.invoke(this, startIntentArgs);
	        } catch (Exception e) {
	        	System.err.println("Error starting activity: " + e);
	        }
		} else {
			try {
				// Falls back to sending the PendingIntent with the application as context, result
				// code 0 and i as the fill-in intent.
				t.send(ConcreteApplication.getConcreteApplication(), 0, i);
			}
			catch (PendingIntent.CanceledException e) {
	        	System.err.println("Error starting activity: " + e);
			}
		}
	}
	
	/**
	 * Start the purchase for the specified product
	 * -Will returns true if the system started up properly. A false could mean in app billing is not supported
	 * @param productIdentifier the product to purchase
	 * @return true if the purchase request was started
	 */
	public boolean purchase(String productIdentifier)
	{
		// This call does not set inAppBillingSupported itself. The flag read next is whatever
		// setBillingSupported last stored.
		mBillingService.checkBillingSupported();
		if(inAppBillingSupported)
		{
			return mBillingService.requestPurchase(productIdentifier);
		}
		else
		{
			// Always false on this branch.
			return inAppBillingSupported;
		}
	}
	
	/**
	 * Restores all previous purchases
	 * It will return a true if it was successfully started and if the product actually needs
	 * restoring. It will return false if in app billing isn't supported or if we've already restored
	 * the purchases
	 * @return true if restoring was started
	 */
	public boolean restorePurchases()
	{
		Log.i("Purchase", "Beginning to restore purchases");
		if(Preferences.getSharedPreferences().getBoolean(AlreadyRestoredPurchasesKey))
		{
			return false;
		}
		else
		{
			Log.i("Purchase", "Attempting to restore purchases");
			mBillingService.checkBillingSupported();
			if(inAppBillingSupported)
			{
				return mBillingService.restoreTransactions();
			}
			else
			{
				return false;
			}
		}
	}
	
	
	/**
	 * When the restore purchases has finished, it calls this function
	 * @param finished the response code of the restore
	 */
	public void restorePurchasesComplete(Consts.ResponseCode finished)
	{
		Log.i("Purchase", "Attempted to restore purchases: " + finished);
		// Any other code clears the flag, so a later restorePurchases() tries again.
		if(finished == Consts.ResponseCode.RESULT_OK)
		{
			Preferences.getSharedPreferences().set(AlreadyRestoredPurchasesKey, true);
		}
		else
		{
			Preferences.getSharedPreferences().set(AlreadyRestoredPurchasesKey, false);
		}
	}
	
	/**
	 * purchase() and restorePurchases() refuse to start until this has stored true.
	 */
	public void setBillingSupported(boolean supported)
	{
		this.inAppBillingSupported = supported;
	}
	
}
