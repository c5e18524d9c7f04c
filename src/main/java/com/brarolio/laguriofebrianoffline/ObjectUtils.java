package com.brarolio.laguriofebrianoffline;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        // a's equals decides, so equal(a, b) matches equal(b, a) only when that equals is
        // symmetric.
        return a == null ? b == null : a.equals(b);
    }
}
