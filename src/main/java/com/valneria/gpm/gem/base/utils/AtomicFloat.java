/*
 * Stores a float as its raw int bits in an AtomicInteger and converts on each read and
 * compare-and-set.
 */
package com.valneria.gpm.gem.base.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A float updated atomically, kept as its int bits.
 */
public class AtomicFloat {
    private final AtomicInteger mBits;

    public AtomicFloat(float value) {
        mBits = new AtomicInteger(Float.floatToIntBits(value));
    }

    public float get() {
        return Float.intBitsToFloat(mBits.get());
    }

    /**
     * This compares bit patterns, not float values, so 0.0f and -0.0f differ, while any NaN
     * matches a stored NaN because floatToIntBits folds every NaN into one pattern.
     */
    public boolean compareAndSet(float expect, float update) {
        return mBits.compareAndSet(Float.floatToIntBits(expect), Float.floatToIntBits(update));
    }
}
