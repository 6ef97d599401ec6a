/*
 * Tags the cache service and defines the callback it uses to report a track's new cache state by
 * its URI.
 */
package com.mivorio.dev455392.app938495;

/**
 * Marks a service that keeps per-track cache records (AudioCacheService). Its nested listener
 * reports each change of a record's state.
 */
public interface CacheHandle {

    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }
}
