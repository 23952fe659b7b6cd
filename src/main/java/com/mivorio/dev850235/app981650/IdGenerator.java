/*
 * One shared atomic counter is incremented on each call, so the first value is 1 and simultaneous
 * callers each get a different value.
 */
package com.mivorio.dev850235.app981650;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one once, so PendingIntents that differ only in their extras
 * stay apart.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
