package com.welronix.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A first-in first-out queue whose consumer waits for elements.
 */
public class BlockingQueue {
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public void put(Object o) {
		queue.add(o);
	}

	/**
	 * Takes the oldest element, waiting for one up to timeout seconds.
	 * 
	 * @return the element, or null when none came in time
	 */
	public Object get(int timeout) {
		try {
			return queue.poll(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
