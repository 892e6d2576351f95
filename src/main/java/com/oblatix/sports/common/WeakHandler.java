/*
 * A Handler whose queued messages don't keep their owner alive, so subclasses must check
 * getOwner() for null before using it. The no-argument Handler constructor binds it to the
 * creating thread's Looper.
 */
package com.oblatix.sports.common;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly: once the owner is gone, getOwner() returns null.
 */
public class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        this.owner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}
