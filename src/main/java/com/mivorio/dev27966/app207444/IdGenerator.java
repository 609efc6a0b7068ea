package com.mivorio.dev27966.app207444;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ on every call within the process, used as PendingIntent request codes so that
 * intents differing only in their extras are not taken for one another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
