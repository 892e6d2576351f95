/*
 * Lets one thread block until another thread signals or a timeout passes. Every method locks the
 * object itself, and waitFor consumes the signal it reports.
 */
package com.oblatix.sports.common;

/**
 * A one-shot latch: signal() wakes one waitFor(), or is kept until the next waitFor() comes.
 */
public class WaitObject {

    private boolean signaled;
    private boolean waiting = true;

    /**
     * Waits up to ms milliseconds (-1: forever). True when signalled, false on timeout or when
     * setWaiting(false) released it.
     */
    public synchronized boolean waitFor(long ms) {
        // A fixed deadline: with ms = 500 and a wake-up after 200 ms, the next wait gets about 300
        // ms. With ms = 0 the loop ends at once and returns only a signal that was already kept.
        long end = System.currentTimeMillis() + ms;
        try {
            // The condition is checked again after each wake-up, so spurious wake-ups don't end
            // the wait early.
            while (!signaled && waiting) {
                long left = end - System.currentTimeMillis();
                if (ms < 0) {
                    wait();
                } else if (left > 0) {
                    wait(left);
                } else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with the current signal state and keeps the thread's
            // interrupted flag set.
            Thread.currentThread().interrupt();
        }
        boolean result = signaled;
        // Cleared even after a timeout, so one signal satisfies only one waitFor.
        signaled = false;
        return result;
    }

    /** Drops a kept signal, so that a wait started after it is released only by a later signal. */
    public synchronized void reset() {
        signaled = false;
    }

    public synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    /** false releases the waiters without a signal, and later waits return false at once. */
    public synchronized void setWaiting(boolean waiting) {
        this.waiting = waiting;
        notifyAll();
    }
}
