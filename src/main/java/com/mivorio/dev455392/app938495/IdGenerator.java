/*
 * An atomic counter that starts at zero: the first id is 1, and concurrent callers get distinct
 * values.
 */
package com.mivorio.dev455392.app938495;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the process runs (e.g. PendingIntent request codes). */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
