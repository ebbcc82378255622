package com.gardedex.celinedionallsong;

public final class Singleton {
    private Singleton() {}

    /**
     * Holder class implementation is thread-safe in Java and thus no need for
     * synchronisation code.
     */
    final static class Holder {
        public final static Singleton instance = new Singleton();
    }

} // class Singleton
