/*
 * Frees a native handle once a Java object becomes phantom-reachable. Each reference is registered
 * on one shared queue. A daemon thread takes queued references, calls the destroyer with the
 * stored handle unless invalidate() ran, and then unlinks them. A static doubly linked list,
 * changed only under the class lock, keeps each pending reference strongly reachable until that
 * happens.
 */
package com.welronix.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public class NativeObjectDestructionReference extends PhantomReference {

	private boolean valid=true;
	private NativeObjectDestroyer destroyer;
	private long object;
	private static final ReferenceQueue NATIVE_DESTRUCTION_QUEUE;
	private static NativeObjectDestructionReference root;
	private NativeObjectDestructionReference previous,next;
	static {
		NATIVE_DESTRUCTION_QUEUE=new ReferenceQueue();
		Thread cleanupThread=new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						NativeObjectDestructionReference ref=(NativeObjectDestructionReference)NATIVE_DESTRUCTION_QUEUE
								.remove();
						if (ref.valid)
							ref.destroyer.destroy(ref.object);
						synchronized (NativeObjectDestructionReference.class) {
							removeReference(ref);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}, "Native Object Cleanup Thread");
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}
	
	public NativeObjectDestructionReference(Object referent,long object,NativeObjectDestroyer destroyer) {
		super(referent,NATIVE_DESTRUCTION_QUEUE);
		this.destroyer=destroyer;
		this.object=object;
		synchronized (NativeObjectDestructionReference.class) {
			addReference(this);
		}
	}
	
	private static void addReference(NativeObjectDestructionReference ref) {
		ref.next=root;
		if (root!=null) {
			root.previous=ref;
		}
		root=ref;
	}
	
	private static void removeReference(NativeObjectDestructionReference ref) {
		if (ref.next!=null) {
			ref.next.previous=ref.previous;
		}
		if (ref.previous!=null) {
			ref.previous.next=ref.next;
		} else {
			root=ref.next;
		}
	}
	
	public void invalidate() {
		valid=false;
		synchronized (NativeObjectDestructionReference.class) {
			removeReference(this);
			// These self-links make any later removeReference call rewrite only this node, leaving
			// root and the neighbors untouched.
			previous=next=this;
		}
	}
}
