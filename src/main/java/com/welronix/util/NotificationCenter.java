/*
 * Delivers notifications to observers that registered for a name, a sender, both, or neither. A
 * null name or sender acts as a wildcard. Each registration becomes a Row holding a Method to
 * invoke reflectively. The row is filed in one of four indexes, plus a per-observer list used for
 * removal. Rows hold the observer and sender weakly. When either is collected, its reference is
 * queued, and a static daemon thread locks the row's center and calls removeRow. Posting gathers
 * the matching rows under the center's lock, then invokes them after the lock is released.
 */
package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class NotificationCenter {
	public static interface NotificationRunnable {
		void run(Notification n);
	}
	
	/**
	 * Lets a callback object act as an observer: addObserver locates its run(Notification) method
	 * by name.
	 */
	private static class RunnableWrapper {
		NotificationRunnable runnable;
		public RunnableWrapper(NotificationRunnable r) { runnable = r; }
		
		public void run(Notification n) { runnable.run(n); }
	}
	
	private static class Row {
		/**
		 * Observer and sender are held weakly through RowWeakReference, so a row never keeps
		 * either one alive.
		 */
		WeakReference observer;
		Method selector;
		String name;
		WeakReference sender;
		/**
		 * Set right after construction. The cleanup thread needs it to lock and clean the right
		 * center.
		 */
		NotificationCenter center;
		
		public Row(Object observer, Method selector, String name, Object sender) {
			super();
			this.observer = new RowWeakReference(observer, this);
			this.selector = selector;
			this.name = name;
			this.sender = sender == null ? null : new RowWeakReference(sender, this);
		}
		
		public void post(Notification n) {
			// A collected observer is skipped silently. An exception from the handler is printed
			// and does not stop delivery to the other rows.
			Object obs = observer.get();
			if (obs != null) {
				try {
					selector.invoke(obs, n);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					System.err.println("Exception raised during posting of notification: " + e.getCause() + ". Ignoring.");
					e.getCause().printStackTrace();
				}
			}
		}
	}
	
	private static class RowWeakReference extends WeakReference {
		public Row row;
		public RowWeakReference(Object forObject, Row row) {
			super(forObject, cleanupQueue);
			this.row = row;
		}
	}
	
	private static final NotificationCenter defaultCenter = new NotificationCenter();
	private static final ReferenceQueue cleanupQueue = new ReferenceQueue();
	static {
		Thread cleanupThread = new Thread(new Runnable(){
			public void run() {
				while (true) {
					try {
						// Blocks until some row's observer or sender has been collected.
						RowWeakReference r = (RowWeakReference) cleanupQueue.remove();
						
						// The center that owns the row is locked and cleaned here.
						NotificationCenter center = r.row.center;
						synchronized (center) {
							center.removeRow(r.row);
						}
					} catch (InterruptedException e) { }
				}
			}
		}, "Notification Table Cleanup Thread");
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}
	
	public static NotificationCenter getDefaultCenter() {
		return defaultCenter;
	}
	
	/**
	 * Rows per observer, used by removeObserver. It is keyed weakly, so the entry vanishes once
	 * the observer is collected.
	 */
	private final WeakHashMap<Object, List<Row>> observerLookupTable = new WeakHashMap<Object, List<Row>>();
	
	// Rows with neither a name nor a sender.
	private final List<Row> noNameNoSender = new ArrayList<Row>();
	
	// Rows with a name but no sender, keyed by name.
	private final HashMap<String, List<Row>> noSenderTable = new HashMap<String, List<Row>>();
	
	// Rows with a sender but no name, keyed weakly by sender.
	private final WeakHashMap<Object, List<Row>> noNameTable = new WeakHashMap<Object, List<Row>>();
	
	// Rows with both a sender and a name, keyed weakly by sender and then by name.
	private final WeakHashMap<Object, HashMap<String, List<Row>>> table = new WeakHashMap<Object, HashMap<String, List<Row>>>();
	
	/**
	 * Unlinks a row from every index, and callers hold this center's lock. Lists remove rows by
	 * identity, since Row does not override equals. When the observer or sender is already
	 * collected, its lookup is skipped, because the WeakHashMap keyed on it drops that entry by
	 * itself.
	 */
	private void removeRow(Row row) {
		// Remove this row from observerLookupTable
		Object realObserver = row.observer.get();
		if (realObserver != null) {
			List<Row> observerList = observerLookupTable.get(realObserver);
			if (observerList != null) {
				observerList.remove(row);
				if (observerList.size() == 0)
					observerLookupTable.remove(realObserver);
			}
		}
		
		if (row.sender == null) {
			if (row.name == null) {
				noNameNoSender.remove(row);
			} else {
				List<Row> noSenderList = noSenderTable.get(row.name);
				if (noSenderList != null) {
					noSenderList.remove(row);
					if (noSenderList.size() == 0)
						noSenderTable.remove(row.name);
				} else {
					System.err.println("Inconsistency detected: active observer not present in noSenderTable for " + row.name);
				}
			}
		} else {
			Object realSender = row.sender.get();
			
			if (realSender != null) { // realSender could be null (e.g. because it has been garbage collected)
				if (row.name == null) {
					List<Row> noNameList = noNameTable.get(realSender);
					if (noNameList != null) {
						noNameList.remove(row);
						if (noNameList.size()==0) {
							noNameTable.remove(realSender);
						}
					} else {
						System.err.println("Inconsistency detected: active observer not present in noNameTable for " + realSender);
					}
				} else {
					HashMap<String, List<Row>> senderNameToListTable = table.get(realSender);
					if (senderNameToListTable == null) {
						System.err.println("Inconsistency detected: active observer not present in table for " + realSender + ":" + row.name);
					} else {
						List<Row> rowList = senderNameToListTable.get(row.name);
						if (rowList != null) {
							rowList.remove(row);
							if (rowList.size() == 0) {
								senderNameToListTable.remove(row.name);
								if (senderNameToListTable.size() == 0) {
									table.remove(realSender);
								}
							}
						} else {
							System.err.println("Inconsistency detected: active observer not present in senderNameToListTable for " + realSender + ":" + row.name);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The returned wrapper is the registered observer. Rows hold it only weakly, so the caller
	 * must keep it referenced or the registration disappears, and must pass it to removeObserver
	 * to unregister.
	 */
	public Object addObserver(String name, Object sender, NotificationRunnable runnable) {
		RunnableWrapper wrapper = new RunnableWrapper(runnable);
		addObserver(wrapper, "run", name, sender);
		return wrapper;
	}
	
	public void addObserver(Object observer, String selectorName, String name, Object sender) {
		Method target = null;
		Class c = observer.getClass();
		// Walks up the superclass chain using declared methods, so non-public handlers taking one
		// Notification are found. A match in the most derived class wins.
		while (c != null && target == null) {
			try {
				target = c.getDeclaredMethod(selectorName, Notification.class);
			} catch (NoSuchMethodException e) { }
			if (target == null) {
				c = c.getSuperclass();
			} else {
				break;
			}
		}
		if (target == null) {
			System.err.println("Method of name \"" + selectorName + "\" was not found on object of type " + observer.getClass().getCanonicalName() + " (" + observer + "). No observer will be registered.");
			return;
		}
		addObserver(observer, target, name, sender);
	}
	
	public void addObserver(Object observer, Method selector, String name, Object sender) {
		// Needed so the non-public methods found by name can be invoked.
		if (selector != null)
			selector.setAccessible(true);
		Row row = new Row(observer, selector, name, sender);
		row.center = this;
		
		synchronized (this) {
			List<Row> rows = observerLookupTable.get(observer);
			if (rows == null) {
				rows = new ArrayList<Row>();
				observerLookupTable.put(observer, rows);
			}
			rows.add(row);
			
			// Each row goes into exactly one of four indexes, chosen by which of name and sender
			// are null, so a single post reaches it at most once.
			if (name == null) {
				if (sender == null) {
					noNameNoSender.add(row);
				} else {
					List<Row> noNameList = noNameTable.get(sender);
					if (noNameList == null) {
						noNameList = new ArrayList<Row>();
						noNameTable.put(sender, noNameList);
					}
					noNameList.add(row);
				}
			} else {
				if (sender == null) {
					List<Row> noSenderList = noSenderTable.get(name);
					if (noSenderList == null) {
						noSenderList = new ArrayList<Row>();
						noSenderTable.put(name, noSenderList);
					}
					noSenderList.add(row);
				} else {
					HashMap<String, List<Row>> senderNameToListTable = table.get(sender);
					if (senderNameToListTable == null) {
						senderNameToListTable = new HashMap<String, List<Row>>();
						table.put(sender, senderNameToListTable);
					}
					List<Row> rowList = senderNameToListTable.get(name);
					if (rowList == null) {
						rowList = new ArrayList<Row>();
						senderNameToListTable.put(name, rowList);
					}
					rowList.add(row);
				}
			}
		}
	}
	
	public void postNotification(Notification notification) {
		String name = notification.getName();
		Object sender = notification.getObject();
		
		// Matching rows are copied under the lock and invoked after it is released, so handlers
		// may change registrations. A row removed meanwhile can still receive this post. Example:
		// for name "x" and sender s, rows registered as (null,null), ("x",null), (null,s) and
		// ("x",s) all fire.
		ArrayList<Row> listeners = new ArrayList<Row>();
		synchronized (this) {
			listeners.addAll(noNameNoSender);
			
			List<Row> l = noSenderTable.get(name);
			if (l != null)
				listeners.addAll(l);
			
			// A notification with a null sender reaches only rows registered without a sender.
			if (sender != null) {
				List<Row> noNameList = noNameTable.get(sender);
				if (noNameList != null)
					listeners.addAll(noNameList);
				
				HashMap<String, List<Row>> senderNameToListTable = table.get(sender);
				if (senderNameToListTable != null) {
					List<Row> pairList = senderNameToListTable.get(name);
					if (pairList != null)
						listeners.addAll(pairList);
				}
			}
		}
		
		// Sends out the notifications.
		for (Row row: listeners) {
			row.post(notification);
		}
	}
	
	public void postNotification(String name, Object object) {
		postNotification(new Notification(name, object));
	}
	
	public void postNotification(String name, Object object, Map userInfo) {
		postNotification(new Notification(name, object, userInfo));
	}
	
	/**
	 * Null name and sender match every registration of this observer.
	 */
	public void removeObserver(Object observer) {
		this.removeObserver(observer, null, null);
	}
	
	/**
	 * A null name or sender matches anything. When a sender is given, rows whose sender was
	 * already collected also match. Matches are collected first and removed afterwards, because
	 * removing from rows while iterating it would throw.
	 */
	public synchronized void removeObserver(Object observer, String name, Object sender) {
		List<Row> rows = observerLookupTable.get(observer);
		List<Row> changedRows = null;
		if (rows != null) {
			for (Row row: rows) {
				if (sender == null || (row.sender != null && (row.sender.get() == sender || row.sender.get() == null))) { // It seems natural to include those with a cleared reference
					if (name == null || (row.name != null && row.name.equals(name))) {
						if (changedRows == null)
							changedRows = new ArrayList<Row>();
						changedRows.add(row);
					}
				}
			}
			
			if (changedRows != null) {
				rows.removeAll(changedRows);
				for (Row row: changedRows) {
					removeRow(row);
				}
				
				if (rows.size() == 0)
					observerLookupTable.remove(observer);
			}
		}
	}
}
