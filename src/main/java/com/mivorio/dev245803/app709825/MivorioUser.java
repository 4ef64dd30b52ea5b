package com.mivorio.dev245803.app709825;

/**
 * Uses initialization on demand idiom to lazy-load the singleton instance in a thread-safe way.
 *
 * @see Holder
 */
public final class MivorioUser {

    /**
     * Used as the instance container for MivorioUser.
     */
    static final class Holder {
        /**
         * <p>The lazily created instance.</p>
         */
        public static final MivorioUser INSTANCE = new MivorioUser();
    }

    /**
     * <p>Private Constructor.</p>
     */
    private MivorioUser() {
    }
}
