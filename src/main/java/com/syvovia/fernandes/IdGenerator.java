/*
 * incrementAndGet is atomic, so concurrent callers get distinct ids starting at 1; past
 * Integer.MAX_VALUE the ids wrap to negative values.
 */
package com.syvovia.fernandes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the life of the process, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
