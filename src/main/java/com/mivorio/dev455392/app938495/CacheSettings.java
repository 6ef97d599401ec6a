/*
 * Holds two process-wide cache flags read through static getters; nothing in this class assigns
 * them after initialization, so both getters return true.
 */
package com.mivorio.dev455392.app938495;

/**
 * The download cache's switches: the cache itself, and downloading queued items when a list is
 * shown. Both are on.
 */
public class CacheSettings {

    private static boolean enabled = true;
    private static boolean queueEnabled = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isQueueEnabled() {
        return queueEnabled;
    }
}
