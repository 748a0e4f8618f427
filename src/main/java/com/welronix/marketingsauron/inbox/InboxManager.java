/*
 * Keeps the app's marketing inbox as one shared instance. At construction it loads saved messages
 * and a per-message read/deleted list from Store. It then fetches the message list from a server
 * on a pool thread and merges it in. The items list is replaced copy-on-write under the instance
 * lock rather than edited in place, and dirty flags record what changed so the before-pause hook
 * writes back only those parts. Unread-count and item changes are announced through
 * NotificationCenter on the main thread, and Parse push channels are set up once the marketing
 * config is available.
 */
package com.welronix.marketingsauron.inbox;

import android.app.Application;
import android.os.Bundle;

import com.welronix.marketingsauron.FileUtils;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.parse.Parse;
import com.parse.PushService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InboxManager {
	/**
	 * Created lazily by getSharedManager under the class lock.
	 */
	private static InboxManager sharedManager = null;
	/** The setting that names the inbox server's address in place of INBOX_SERVER_URL. */
	public static final String SERVER_URL_KEY = "InboxServerURL";
	/**
	 * Default base address; doCheckMail appends "requestInbox.php?" directly, so it must end with
	 * a slash.
	 */
	private static final String INBOX_SERVER_URL = "https://marketing.inbox-vendor.example/";
	
	/**
	 * Keyed by message ID; each value is a map holding "read" and/or "deleted" booleans, so a
	 * deletion still holds when the server sends the message again.
	 */
	private Map<String, Map> readList;
	/**
	 * Replaced with a new Vector on every change rather than mutated, so a loop over an older list
	 * is not disturbed by a refresh.
	 */
	private List<InboxItem> items;
	/**
	 * Set when readList changes; cleared by the before-pause hook after a successful write.
	 */
	private boolean readListDirty;
	/**
	 * Set when the items list changes; cleared by the before-pause hook after writing the items.
	 */
	private boolean inboxItemsDirty;
	private InboxView currentInboxView;
	/**
	 * Guards against overlapping fetches; set in checkForMailNow and cleared when doCheckMail
	 * ends.
	 */
	private boolean checkingForMail;
	/**
	 * Last announced count; updateUnreadCount posts a notification only when a new count differs
	 * from it.
	 */
	private int unreadCount;
	private URLConnection urbanAirshipRegisterConnection;
	private String notificationDeviceToken;
	/**
	 * Set in the constructor from the "appID" parameter and read back through getFAMURL.
	 */
	private String FAMURL;
	/**
	 * Makes registerForPushNotifications act only on its first call.
	 */
	private boolean parseRegistered;
	/**
	 * Static and set only after Parse.initialize succeeds; subscribeOrUnsubscribe does nothing
	 * until then.
	 */
	private static boolean parseInitialized;
	
	/**
	 * Prefix for this class's preference keys.
	 */
	private static final String PREFERENCES_STORE = "CSInboxManager:";
	
	public static final String MESSAGE_ID = "Message ID";
	public static final String UNREAD_COUNT_CHANGED_NOTIFICATION = "CSInboxManagerUnreadCountChangedNotification";
	public static final String INBOX_ITEMS_CHANGED_NOTIFICATION = "CSInboxManagerInboxItemsChangedNotification";
	public static final String INBOX_VIEW_WILL_APPEAR_NOTIFICATION = "CSInboxManagerInboxViewWillAppearNotification";
	public static final String INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION = "CSInboxManagerInboxViewDidDisappearNotification";
	public static final String INBOX_MESSAGE_OPENED = "CSInboxManagerMessageOpenedNotification";
	
	private InboxManager(){
		try {
			// The read list is stored as property-list bytes whose root object is the map itself.
			byte[] data = Store.readData("CSInboxReadlist");
			if(data != null){
				PropertyList list = new PropertyList(data);
				readList = (Map)list.getRootObject();
			}
			data = Store.readData("CSInboxItems");
			if(data != null){
				// When the loader cannot create a class by name, the delegate supplies an
				// InboxSaverHelper, the type used as the saved root.
				InboxSaverHelper helper = (InboxSaverHelper)PLStateLoader.decodeObjectWithData(data, 
						0, data.length, new PLStateLoader.Delegate() {
					
					@Override
					public PLSavable cannotInstantiateObject(PLStateLoader theLoader, String className)
							throws StateSaverException {
						return new InboxSaverHelper();
					}
					
					@Override
					public void willReplaceObject(PLStateLoader theLoader,
							PLSavable oldObject, PLSavable newObject)
							throws StateSaverException {
					}
					
					@Override
					public void willFinishDecoding(PLStateLoader theLoader) throws StateSaverException {
					}
					
					@Override
					public PLSavable didDecodeObject(PLStateLoader theLoader, PLSavable object)
							throws StateSaverException {
						return null;
					}
					
					@Override
					public Class cannotDecodeObject(PLStateLoader theLoader, String className)
							throws StateSaverException {
						return null;
					}

					@Override
					public void didFinishDecoding(PLStateLoader theLoader)
							throws StateSaverException {
					}
				});
				items = helper.items;
			}
		}catch (Exception e) {
			System.err.println("Caught exception loading inbox: " + e);
			e.printStackTrace();
		}
		if(readList == null){
			readList = new Hashtable<String, Map>();
		}
		if(items == null){
			items = new Vector<InboxItem>();
		}
		// Carries saved read flags onto the loaded items, since the items' read state and the read
		// list are stored separately.
		for (InboxItem i : items) {
			String messageID = i.getMessageID();
			Map d = readList.get(messageID);
			Object readVal = d != null ? d.get("read") : null;
			if (PropertyListFetcher.convertToBoolean(readVal)) {
				i.setInitialReadValue(true);
			}
		}
		// unreadCount starts at 0, so a nonzero loaded count is announced here.
		updateUnreadCount();
		// Saves only the parts marked dirty when the app pauses.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			
			@Override
			public void run() {
				if(inboxItemsDirty){
					InboxSaverHelper helper = new InboxSaverHelper();
					// Every assignment to items in this class stores a Vector, so this cast
					// matches the helper's field type.
					helper.items = (Vector<InboxItem>) items;
					Store.writeData("CSInboxItems", PLStateSaver.encodedDataWithRootObject(helper));
					inboxItemsDirty = false;
				}
				if(readListDirty){
					try {
						final ByteArrayOutputStream stream = new ByteArrayOutputStream();
						PropertyListWriter.writeObjectToStream(readList, stream);
						Store.writeData("CSInboxReadlist", stream.toByteArray());
						readListDirty = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		});
		// Refreshes the inbox each time the app resumes; the guard in checkForMailNow drops
		// overlapping requests.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				checkForMailNow();
			}
		});
		setFAMURL("http://www.inbox-vendor.example/redir/" + MarketingService.getParameters().get("appID") + "_android_vendor.html");
	}
		
	/**
	 * The instance is created under the class lock, but only the caller that created it starts the
	 * first fetch, and it does so outside the lock.
	 */
	public static InboxManager getSharedManager() {
		boolean justCreated = false;
		synchronized (InboxManager.class) {
			if (sharedManager == null) {
				sharedManager = new InboxManager();
				justCreated = true;
			}
		}
		if(justCreated){
			sharedManager.checkForMailNow();
		}
		return sharedManager;
	}
	
	public List<InboxItem> getInboxItems(){
		return items;
	}

	public boolean isInboxShowing() {
		// Counts as showing only while the view exists and belongs to the scene now current.
		return currentInboxView != null && currentInboxView.getScene() == Director.getCurrentScene();
	}
	/**
	 * Returns the unread item with the latest date, or null when the list is empty or everything
	 * is read.
	 */
	private InboxItem getNewestUnreadMessage(){
		InboxItem newestItemSoFar = null;
		List<InboxItem> items = getInboxItems();
		for (InboxItem ii : items){
			if(ii.getRead()){
				continue;
			}
			if(newestItemSoFar == null || ii.getDate().compareTo(newestItemSoFar.getDate())>0){
				newestItemSoFar = ii;
			}
		}
		return newestItemSoFar;
	}
	/**
	 * Rebuilds the cache's required set from current items: each icon URL at the row icon size,
	 * plus content URLs unless caching is forbidden; the HashSet drops duplicates.
	 */
	private void cleanCache(){
		URLCache cache = URLCache.getSharedCache();
		Set<URL> requiredURLs = new HashSet<URL>();
		int iconSize = InboxRowView.getInboxIconSize();
		for(InboxItem item : getInboxItems()){
			URL iconURL = item.getExternalIconURLForSize(iconSize);
			if(iconURL != null){
				requiredURLs.add(iconURL);
			}
			if(!item.isCachingForbidden()){
				requiredURLs.add(item.getContentURL());	
			}
		}
		// Clearing first means URLs of removed items are no longer required.
		cache.clearRequiredURLs();
		for (URL url : requiredURLs) {
			cache.addRequiredURLToCache(url);
		}
	}
	/** @return true if any items were removed */
	private boolean cleanInboxItems(Set<String> messageIDs){
		List<InboxItem> itemsToRemove = null;
		for (InboxItem item : getInboxItems()) {
			if(!messageIDs.contains(item.getMessageID())){ // the item is no longer in the server's message list
				if(itemsToRemove == null){
					itemsToRemove = new ArrayList<InboxItem>();
				}
				itemsToRemove.add(item);
			}
		}
		if(itemsToRemove != null){
			synchronized (this) {
				List<InboxItem> newItems = new Vector<InboxItem>(items);
				newItems.removeAll(itemsToRemove);
				items = newItems;
			}
		}
		return itemsToRemove != null;
	}
	/**
	 * Drops entries for IDs the server no longer lists, so read or deleted flags are forgotten
	 * once a message leaves the server; IDs are gathered first because removing while iterating
	 * keySet would break the loop.
	 */
	private void cleanReadList(Set<String> messageIDs){
		List<String> removeFromReadList = null;
		synchronized (readList) {
			for (String id : readList.keySet()) {
				if (!messageIDs.contains(id)) {
					if (removeFromReadList == null) {
						removeFromReadList = new ArrayList<String>();
					}
					removeFromReadList.add(id);
				}
			}
			if (removeFromReadList != null) {
				for (String id : removeFromReadList) {
					readList.remove(id);
				}
				readListDirty = true;
			}
		}
	}
	/**
	 * Merges the server's "messages" list into items. Example: items [A, B] and a server list [B,
	 * C]; B is updated from its dictionary, C is added, A is removed by cleanInboxItems, and the
	 * result is sorted by date.
	 */
	private void updateInboxItems(Map dict){
		Object obj = dict.get("messages");
		// A missing or non-list "messages" value returns before any cleanup, so a malformed reply
		// never empties the inbox.
		if (! (obj instanceof List<?>) ){
			return;
		}
		List<?> messages = (List<?>)obj;
		List<InboxItem> addedItems = null;
		boolean changed = false;
		Set<String> seenMessageIDs = new HashSet<String>(messages.size());
		for (Object messageObject : messages) {
			if (!(messageObject instanceof Map))
				continue;
			Map message = (Map)messageObject;
			String messageID = PropertyListFetcher.convertToString(message.get("messageID"));
			// Entries without an ID are skipped and not added to seenMessageIDs.
			if (messageID == null) {
				System.out.println("Illegal message; missing messageID. message = " + message);
				continue;
			}
			
			seenMessageIDs.add(messageID);
			
			boolean foundItem = false;
			synchronized (this) {
				int size = items.size();
				for (int x=0; x < size; x ++){
					InboxItem ii = items.get(x);
					if(ii.getMessageID().equals(messageID)){
						// The update call comes first so it runs even when changed is already
						// true.
						changed = ii.updateWithDictionary(message) || changed;
						foundItem = true;
						break;
					}
				}
			}
			if(!foundItem){
				Map readListItem = readList.get(messageID);
				// messages the user deleted are not added again
				if (readListItem == null || !PropertyListFetcher.convertToBoolean(readListItem.get("deleted"))) {
					if(addedItems==null){
						addedItems = new Vector<InboxItem>();
					}
					addedItems.add(new InboxItem(message));
					changed = true;
				}
			}
		}
		// Adding an item also sets changed, so new items are always sorted into place; added items
		// are placed first, followed by the existing ones, before sorting.
		if(addedItems != null || changed) synchronized (this) {
			List<InboxItem> newItems;
			if(addedItems == null) {
				newItems = new Vector<InboxItem>(items);
			} else {
				newItems = addedItems;
				newItems.addAll(items);
			}
			if(changed){
				// newest first
				Collections.sort(newItems, new Comparator<InboxItem>() {

					public int compare(InboxItem lhs, InboxItem rhs) {
						// Comparing rhs to lhs reverses the natural order, giving descending
						// dates.
						return rhs.getDate().compareTo(lhs.getDate());
					}
				});
			}
			items = newItems;
		}
		// cleanInboxItems is evaluated first, so it runs on every valid reply whatever the value
		// of changed.
		boolean somethingChanged = cleanInboxItems(seenMessageIDs) || changed;
		inboxItemsDirty = inboxItemsDirty || somethingChanged;
		// Pruned on every valid reply, even when no item changed.
		cleanReadList(seenMessageIDs);
		if(somethingChanged){
			updateUnreadCount();
		}
		if(somethingChanged){
			cleanCache();

			// then fire off a message saying the inbox changed
			Director.runOnMainThread(new Runnable() {
				public void run() {
					NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION, InboxManager.this);
				}
			});
		}
	}
	/**
	 * If the config is already loaded, registration happens now; otherwise it waits for the
	 * configuration-loaded notification.
	 */
	public void registerForPushNotifications(){
		if(!parseRegistered){
			parseRegistered = true;
			NotificationCenter.getDefaultCenter().addObserver(this, "doRegisterForPushNotifications", MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
			if (MarketingService.getConfig() != null) {
				doRegisterForPushNotifications(null);
			}
		}
	}
	
	/**
	 * Reads config.services.parse and returns null if any level is missing or is not a map.
	 */
	private Map getParseConfigDict() {
		Map config = MarketingService.getConfig();
		if (config == null)
			return null;
		
		Object services = config.get("services");
		if (!(services instanceof Map))
			return null;
		
		Object parse = ((Map)services).get("parse");
		return parse instanceof Map ? (Map)parse : null;
	}
	
	private void doRegisterForPushNotifications(Notification n) {
		// The observer is removed first, so the notification-driven path runs at most once.
		NotificationCenter.getDefaultCenter().removeObserver(this, MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
		
		final Map parseDict = getParseConfigDict();
		if (parseDict == null)
			return; // Parse not configured
		
		// Missing keys default to empty strings, which the check below rejects.
		final String appID = PropertyListFetcher.convertToString(parseDict.get("appID"), "");
		final String clientKey = PropertyListFetcher.convertToString(parseDict.get("clientKey"), "");
		if (appID.length() == 0 || clientKey.length() == 0)
			return; // Invalid config
		
		Application context = ConcreteApplication.getConcreteApplication().getApplication();
		Parse.initialize(context, appID, clientKey);
		parseInitialized = true;
		subscribeOrUnsubscribe();
	}
	
	/**
	 * Brings Parse subscriptions in line with the wanted set. Example: current {"", "news"} and
	 * wanted {"", "sales"} unsubscribe "news", then subscribe "" and "sales". When notifications
	 * are disabled the wanted set is empty, so every current channel is dropped.
	 */
	private void subscribeOrUnsubscribe() {
		if (!parseInitialized)
			return;
		
		final Map parseDict = getParseConfigDict();
		if (parseDict == null)
			return;
		
		Vector<?> channels = PropertyListFetcher.convertToVector(parseDict.get("channels"));
		if (channels == null)
			channels = new Vector();
		
		Set<String> wantSubs = new HashSet<String>();
		if (getPushNotificationsEnabled()) {
			for (Object o : channels) {
				if (o instanceof String) {
					wantSubs.add((String)o);
				}
			}
			wantSubs.add(""); // We're always subscribed to the global ("no-name") channel if this app has subscription enabled.
		}
		
		final ConcreteApplication concreteApp = ConcreteApplication.getConcreteApplication();
		final Application app = concreteApp.getApplication();
		final Set<String> curSubs = PushService.getSubscriptions(app);
		Set<String> unsubs = new HashSet<String>(curSubs);
		unsubs.removeAll(wantSubs);
		for (String channel : unsubs) {
			PushService.unsubscribe(app, channel);
		}
		
		for (String channel : wantSubs) {
			// Subscribe is called for every wanted channel, including ones already subscribed.
			PushService.subscribe(app, channel, concreteApp.getClass());
		}
	}
	
	public String getFAMURL() {
		return FAMURL;
	}
	public void setFAMURL(String f) {
		FAMURL = f;
	}

	
	public void checkForMailNow() {
		// The flag is tested and set under one lock, so the resume hook and getSharedManager
		// cannot start two fetches at once.
		synchronized (this) {
			if (checkingForMail) {
				return;
			}
			checkingForMail = true;
		}

		MarketingService.pool.execute(new Runnable() {
			public void run() {
				doCheckMail();
			}
		});
	}
	private void doCheckMail(){
		URL url=MarketingService.getURLByAppendingParameters(MarketingService.getParameters(),
				Preferences.getSharedPreferences().getString(SERVER_URL_KEY, INBOX_SERVER_URL) + "requestInbox.php?");
		try {
			Map dict = FileUtils.createDictionaryWithContentsOfURL(url);
			if (dict!=null){
				updateInboxItems(dict);
			}
		} finally {
			checkingForMail = false;
		}
	}
	
	void removeInboxItem(String messageID) {
		// The deleted mark is recorded even when the item is not in the list, so a later fetch
		// will not add it.
		getReadListEntry(messageID).put("deleted", Boolean.TRUE);
		readListDirty = true;
		synchronized (this) {
			int index = -1;
			int size = items.size();
			for (int x=0; x < size; x ++) {
				InboxItem i = items.get(x);
				if (i.getMessageID().equals(messageID)) {
					index = x;
					break;
				}
			}
			if (index != -1) {
				List<InboxItem> newItems = new Vector<InboxItem>(items);
				newItems.remove(index);
				items = newItems;
				inboxItemsDirty = true;
				updateUnreadCount();
				Director.runOnMainThread(new Runnable() {
					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION, InboxManager.this);
					}
				});
			}
		}
	}
	
	/* package-private */ void updateUnreadCount() {
		// Counts from each item's own read state, not from readList.
		int newCount = 0;
		synchronized (this) {
			for (InboxItem ii : items) {
				if (!ii.getRead()) {
					newCount ++;
				}
			}
		}
		boolean changed = newCount != unreadCount;
		unreadCount = newCount;
		if (changed) {
			Director.runOnMainThread(new Runnable() {
				public void run() {
					NotificationCenter.getDefaultCenter().postNotification(UNREAD_COUNT_CHANGED_NOTIFICATION, InboxManager.this);
				}
			});
		}
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	/* package-private */ void setInboxItemRead(String messageID, boolean read) {
		// Creates the entry if missing; it writes and recounts only when the stored value differs.
		Map readListItem = getReadListEntry(messageID);
		if (PropertyListFetcher.convertToBoolean(readListItem.get("read")) != read) {
			readListItem.put("read", Boolean.valueOf(read));
			readListDirty = true;
			updateUnreadCount();
		}
	}
	
	/**
	 * Any non-map value under the ID is replaced by a new empty entry.
	 */
	private Map getReadListEntry(String messageID) {
		Object readListItem = readList.get(messageID);
		if (readListItem instanceof Map) {
			return (Map)readListItem;
		}
		readListItem = new Hashtable<String, Object>(2);
		readList.put(messageID, (Map)readListItem);
		return (Map)readListItem;
	}
	
	public void showInbox() {
		// With no unread message this passes null, which shows the inbox without opening a
		// message.
		InboxItem i = getNewestUnreadMessage();
		showInbox(i);
	}
	public void showInbox(InboxItem itemToOpen) {
		// The view is created and added to the current scene only once; later calls reuse it and
		// just open the given message.
		if(currentInboxView == null){
			currentInboxView = new InboxView();
			// The observer is limited to this view, so a disappear notification from another view
			// is not delivered here.
			NotificationCenter.getDefaultCenter().addObserver(this, "inboxDidDisappear", INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, currentInboxView);
			NotificationCenter.getDefaultCenter().postNotification(INBOX_VIEW_WILL_APPEAR_NOTIFICATION, currentInboxView);
			Scene cs = Director.getCurrentScene();
			cs.addChild(currentInboxView);
			cs.setFocusedView(currentInboxView);
			
			FlurryInterface.logFlurryEvent("Marketing: Open Inbox", null);
		}
		if(itemToOpen!=null){
			currentInboxView.openMessage(itemToOpen);
		}
	}
	
	/**
	 * Looks for a "msgID" in the push's JSON data and opens that message, falling back to the
	 * newest unread one. Null extras, non-object JSON or malformed JSON show nothing.
	 */
	public void showInboxInResponseToPushNotification(Bundle extras) {
		if (extras == null)
			return;
		final String dataString = extras.getString("com.parse.Data");
		if (dataString == null)
			return;
		
		try {
			final Object data = new JSONTokener(dataString).nextValue();
			
			if (data instanceof JSONObject) {
				final JSONObject jo = (JSONObject)data;
				InboxItem item = null;
				
				// See if we can find a message ID.
				if (jo.has("msgID")) {
					final String msgID = jo.getString("msgID");
					if (msgID != null) {
						for (InboxItem it : getInboxItems()) {
							if (it.getMessageID().equals(msgID)) {
								item = it;
								break;
							}
						}
					}
				}
				
				if (item != null) {
					showInbox(item);
				} else {
					showInbox();
				}
			}
		} catch (JSONException e) {
			// Ignore
		}
	}
	
	private void inboxDidDisappear(Notification n){
		// currentInboxView is cleared only if it is the view that left, so a notification from an
		// older view cannot drop a newer one.
		InboxView toBeKilled = (InboxView) n.getObject();
		NotificationCenter.getDefaultCenter().removeObserver(this, INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, toBeKilled);
		if(toBeKilled == currentInboxView){
			currentInboxView = null;
		}
	}
	
	public boolean getPushNotificationsEnabled() {
		final Preferences prefs = Preferences.getSharedPreferences();
		// Stored inverted as a "disabled" flag under the class prefix.
		return !prefs.getBoolean(PREFERENCES_STORE + "pushNotificationsDisabled");
	}
	
	public void setPushNotificationsEnabled(boolean enabled) {
		// Does nothing when the value is unchanged; otherwise it stores the value and updates
		// channel subscriptions.
		if (enabled == getPushNotificationsEnabled())
			return;
		final Preferences prefs = Preferences.getSharedPreferences();
		prefs.set(PREFERENCES_STORE + "pushNotificationsDisabled", !enabled);
		subscribeOrUnsubscribe();
	}

	/**
	 * Root object written to Store for the items, saving the vector under the key "i" and reading
	 * it back with the same key.
	 */
	private static class InboxSaverHelper implements PLSavable{
		public Vector<InboxItem> items;
		
		
		@SuppressWarnings("unchecked")
		@Override
		public void initWithStateLoader(PLStateLoader dec)
				throws StateSaverException {
			items = (Vector<InboxItem>)dec.getVector("i", true);
		}

		@Override
		public void saveState(PLStateSaver enc) {
			enc.set("i", items);
		}
		
	}
}
