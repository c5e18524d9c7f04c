package com.brarolio.laguriofebrianoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, e.g. for PendingIntents that must not replace each other.
 */
final class RequestIds {
    /**
     * Starts somewhere in 0..65535, taken from the clock, then counts up by one per call.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

    private RequestIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
