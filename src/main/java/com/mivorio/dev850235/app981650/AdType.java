/*
 * Integer constants naming ad networks; the class cannot be instantiated.
 */
package com.mivorio.dev850235.app981650;

/**
 * The ad networks a helper reports through getAdType().
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
