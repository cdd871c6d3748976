/*
 * Counts up atomically from 1001, so calls from any thread get distinct codes.
 */
package com.dj.music.micmic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    static int next() {
        return lastId.incrementAndGet();
    }
}
