package com.welronix.marketingsauron.inbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.URLCache;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A message from the inbox server. The server sends it as a dictionary with the keys
 * "messageID", "subject", "summary", "date" (a date), "url" (the content, which is asked for with
 * the marketing parameters appended), "icons" (icon URLs keyed by their size in pixels) and
 * "noCache" (true if the content must not be cached). The item archives that dictionary; whether
 * it has been read is kept in the InboxManager's read list.
 */
public class InboxItem implements PLSavable {
	private static final String ICON_DID_CHANGE_NOTIFICATION = "CSInboxItemIconDidChangeNotification";
	private static final String CONTENT_DID_LOAD_NOTIFICATION = "CSInboxItemContentDidLoadNotification";
	private static final String CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION = "CSInboxItemContentDidFailToLoadNotification";

	/** The grey square shown until an icon has been downloaded. */
	private static Image placeholderIcon;

	private Map message;
	private boolean read;
	private Image icon;
	private URL iconURL;
	private boolean iconRequested;

	/** For the state loader. */
	public InboxItem() {
	}

	InboxItem(Map message) {
		this.message = message;
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		try {
			message = (Map) new PropertyList(loader.getData("message")).getRootObject();
		} catch (IOException e) {
			throw new StateSaverException("Unreadable inbox item: " + e);
		}
	}

	public void saveState(PLStateSaver saver) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			PropertyListWriter.writeObjectToStream(message, stream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		saver.set("message", stream.toByteArray());
	}

	/**
	 * Take over the server's newer dictionary of this message.
	 * 
	 * @return true if anything changed
	 */
	synchronized boolean updateWithDictionary(Map newMessage) {
		if (newMessage.equals(message)) {
			return false;
		}
		message = newMessage;
		icon = null;
		iconRequested = false;
		return true;
	}

	public String getMessageID() {
		return PropertyListFetcher.convertToString(message.get("messageID"));
	}

	public String getSubject() {
		return PropertyListFetcher.convertToString(message.get("subject"), "");
	}

	public String getSummary() {
		return PropertyListFetcher.convertToString(message.get("summary"), "");
	}

	public Date getDate() {
		return PropertyListFetcher.convertToDate(message.get("date"), new Date(0));
	}

	public boolean getRead() {
		return read;
	}

	/** Set the read state as it was saved, without recording it again. */
	void setInitialReadValue(boolean read) {
		this.read = read;
	}

	/** Mark the message read or unread, and record that in the inbox's read list. */
	public void setRead(boolean read) {
		this.read = read;
		InboxManager.getSharedManager().setInboxItemRead(getMessageID(), read);
	}

	public boolean isCachingForbidden() {
		return PropertyListFetcher.convertToBoolean(message.get("noCache"));
	}

	/** @return the URL of the content, with the marketing parameters as its query */
	public URL getContentURL() {
		String url = PropertyListFetcher.convertToString(message.get("url"));
		return url != null ? MarketingService.getURLByAppendingParameters(MarketingService.getParameters(), url) : null;
	}

	/**
	 * @param size the icon size in pixels
	 * @return the URL of the smallest icon at least that big, else of the biggest, or null
	 */
	public URL getExternalIconURLForSize(int size) {
		Object icons = message.get("icons");
		if (!(icons instanceof Map)) {
			return null;
		}
		String best = null;
		int bestSize = 0;
		for (Object key : ((Map) icons).keySet()) {
			int iconSize = PropertyListFetcher.convertToInt(key);
			if (best == null || (bestSize < size ? iconSize > bestSize : iconSize >= size && iconSize < bestSize)) {
				best = PropertyListFetcher.convertToString(((Map) icons).get(key));
				bestSize = iconSize;
			}
		}
		try {
			return best != null ? new URL(best) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Return the icon for the size, once it has been downloaded. Until then a placeholder is
	 * returned, the download starts, and ICON_DID_CHANGE_NOTIFICATION is posted on the main
	 * thread when it ends.
	 * 
	 * @param size the icon size in pixels
	 */
	public synchronized Image loadIcon(int size) {
		URL url = getExternalIconURLForSize(size);
		if (icon != null && url != null && url.equals(iconURL)) {
			return icon;
		}
		if (url != null) {
			URLCache cache = URLCache.getSharedCache();
			byte[] data = cache.cachedDataExistsForURL(new URL[] { url }) ? cache.getCachedDataForURL(new URL[] { url },
					false, null) : null;
			Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
			if (bitmap != null) {
				icon = Image.createImage(bitmap);
				iconURL = url;
				return icon;
			}
			if (!iconRequested) {
				iconRequested = true;
				cache.addURLToCache(url, new Runnable() {
					public void run() {
						Director.runOnMainThread(new Runnable() {
							public void run() {
								NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, InboxItem.this);
							}
						});
					}
				});
			}
		}
		if (placeholderIcon == null || placeholderIcon.getWidth() != size) {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xffa0a0a0);
			placeholderIcon = Image.createImage(bitmap);
		}
		return placeholderIcon;
	}

	/**
	 * Fetch the content on a worker thread, through the URL cache unless caching is forbidden,
	 * and post CONTENT_DID_LOAD_NOTIFICATION or CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION.
	 */
	public void loadContent() {
		MarketingService.pool.execute(new Runnable() {
			public void run() {
				URL contentURL = getContentURL();
				URLCache cache = URLCache.getSharedCache();
				Map[] headers = new Map[1];
				byte[] content = contentURL != null ? cache.getCachedDataForURL(new URL[] { contentURL }, true, headers) : null;
				if (content != null && isCachingForbidden()) {
					cache.removeURLFromCache(contentURL);
				}
				if (content == null) {
					NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION, InboxItem.this);
				} else {
					Map userInfo = new HashMap();
					userInfo.put("CSInboxItemContentKey", content);
					userInfo.put("CSInboxItemContentHeadersKey", headers[0]);
					userInfo.put("CSInboxItemURLKey", contentURL);
					NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_LOAD_NOTIFICATION, InboxItem.this, userInfo);
				}
			}
		});
	}
}
