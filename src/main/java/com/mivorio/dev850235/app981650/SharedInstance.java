/*
 * Lazy singleton: Holder's static initializer creates the single instance when Holder is first
 * used, and the private constructor stops other instances.
 */
package com.mivorio.dev850235.app981650;

public final class SharedInstance {
    private SharedInstance() {
    }

    static final class Holder {
        public static final SharedInstance INSTANCE;

        static {
            INSTANCE = new SharedInstance();
        }
    }
}
