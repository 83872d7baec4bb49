/*
 * Each call returns the next value of one shared atomic counter, 1, 2, 3 and so on, even across
 * threads.
 */
package com.galrotia.lagunatallengkapoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents built from like intents stay apart.
 */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
