/*
 * Wraps an unbounded LinkedBlockingQueue, so put never blocks, and take turns a wait limit or an
 * interrupt into a null result.
 */
package com.landicorp.robert.comm.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A queue between threads; take waits up to ms (0 or less: without limit). */
public class NotifyQueue<T> {
	private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();

	public void put(T item) {
		// offer on an unbounded queue always succeeds.
		queue.offer(item);
	}

	/** @return the head, or null on timeout or interrupt. */
	public T take(long ms) {
		try {
			return (ms <= 0) ? queue.take() : queue.poll(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public void clear() {
		queue.clear();
	}
}
