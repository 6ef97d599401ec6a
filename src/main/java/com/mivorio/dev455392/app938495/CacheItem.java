/*
 * A serializable per-track cache record whose public fields its users set directly; instances come
 * only from empty().
 */
package com.mivorio.dev455392.app938495;

import java.io.Serializable;

/**
 * One track's record in the download cache: its state, whether its file is in the cache folder
 * (pinned) and the name of that file.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean pinned;
    public String fileName = "";
    public CacheState state = CacheState.NONE;

    /**
     * Private so that records are made through empty(), which starts with pinned false, an empty
     * file name and NONE.
     */
    private CacheItem() {
    }

    /**
     * A new record with no file and state NONE; never null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
