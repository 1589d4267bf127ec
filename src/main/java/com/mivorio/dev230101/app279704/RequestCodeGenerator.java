package com.mivorio.dev230101.app279704;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so PendingIntents made with them don't replace each other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        // The first code is 1001; past Integer.MAX_VALUE the codes wrap to negative values.
        return lastCode.incrementAndGet();
    }
}
