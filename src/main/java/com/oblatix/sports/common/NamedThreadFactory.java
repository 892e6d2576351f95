/*
 * Creates threads for an executor, naming each one prefix plus a running number that starts at 1,
 * and giving all of them the same priority.
 */
package com.oblatix.sports.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names pool threads prefix + number and gives them one priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final int priority;
    /**
     * Atomic, so threads created at the same time still get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix, int priority) {
        this.prefix = prefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
        // Thread.setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
        // MAX_PRIORITY.
        thread.setPriority(priority);
        return thread;
    }
}
