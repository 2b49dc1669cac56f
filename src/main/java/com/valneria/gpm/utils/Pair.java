/*
 * Holds two values of independent types; both references are final, but the objects they point to
 * may still change.
 */
package com.valneria.gpm.utils;

/**
 * An immutable pair of two values.
 */
public class Pair<L, R> {
    private final L mLeft;
    private final R mRight;

    public Pair(L left, R right) {
        mLeft = left;
        mRight = right;
    }

    public L getLeft() {
        return mLeft;
    }

    public R getRight() {
        return mRight;
    }
}
