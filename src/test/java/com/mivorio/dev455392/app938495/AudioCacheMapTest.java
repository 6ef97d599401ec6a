/*
 * Exercises AudioCacheMap's capacity limit and merging under Robolectric. Both listeners append to
 * one reports list, so the order of status reports and delete reports can be asserted together as
 * a single string. Cached files are created at the path the map itself computes for a key, so the
 * test can check on disk that an evicted file was removed.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The cache map's rules.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Entries read "<key> <state>" for status changes and "deleted <key> <result>" for deletions.
     */
    private final List<String> reports = new ArrayList<>();

    private AudioCacheMap map(int maxSize) {
        AudioCacheMap map = new AudioCacheMap(maxSize, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean result) {
                reports.add("deleted " + key + " " + result);
            }
        });
        map.statusListener = new CacheHandle.CacheStatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
                reports.add(fromUri + " " + cacheState);
            }
        };
        return map;
    }

    private static File cachedFile(AudioCacheMap map, String key) throws IOException {
        File file = new File(map.createFilePath(key));
        // The file is empty; only its existence matters, for the later exists() check.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void recordsReportChangesAndOldestGoesOverCapacity() throws Exception {
        AudioCacheMap map = map(2);
        // A missing key reads empty, and setting empty values creates nothing
        map.setItemStatus("a", CacheItem.CacheState.NONE);
        map.setItemFlag("a", false);
        map.setItemInt("a", 0);
        assertFalse(map.isDownloaded("a"));
        assertEquals(CacheItem.CacheState.NONE, map.getItem("a").state);
        assertEquals("", map.getFilePath("a"));
        assertTrue(reports.isEmpty());

        File file = cachedFile(map, "a");
        map.setLocalPath("a", file.getPath());
        map.setItemStatus("a", CacheItem.CacheState.DOWNLOADED);
        // The same state set twice is reported twice, as the expected list below shows.
        map.setItemStatus("a", CacheItem.CacheState.DOWNLOADED);
        // The DOWNLOADED state alone is not enough for isReady; here it becomes true only after
        // the flag and the number have been set as well.
        assertFalse(map.isReady("a"));
        map.setItemFlag("a", true);
        map.setItemInt("a", 5);
        assertTrue(map.isReady("a"));
        assertEquals(file.getName(), map.getFileName("a"));
        assertEquals("[a NONE, a DOWNLOADED, a DOWNLOADED, a DOWNLOADED]", reports.toString());

        // A third record removes the oldest and its cached file
        reports.clear();
        map.setItemStatus("b", CacheItem.CacheState.QUEUED);
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);
        // The deletion is reported later than the status changes, so the loop sleeps 10 ms and
        // idles the main looper up to 200 times, about 2 s, until three reports are in.
        for (int i = 0; i < 200 && reports.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With capacity 2, adding c makes three records, so a, the oldest, is removed together
        // with its file, with result true.
        assertEquals("[b QUEUED, c QUEUED, deleted a true]", reports.toString());
        assertFalse(map.isDownloaded("a"));
        assertFalse(file.exists());
        assertTrue(map.isDownloaded("b") && map.isDownloaded("c"));
    }

    @Test
    public void mergeTakesOtherRecordsButKeepsOwnCachedFile() throws Exception {
        AudioCacheMap mine = map(10);
        File file = cachedFile(mine, "kept");
        mine.setLocalPath("kept", file.getPath());
        mine.setItemFlag("kept", true);
        mine.setItemStatus("replaced", CacheItem.CacheState.QUEUED);

        AudioCacheMap other = map(10);
        other.setItemStatus("kept", CacheItem.CacheState.PLAYING);
        other.setLocalPath("replaced", "/x/replaced.mp3");
        other.setItemFlag("replaced", true);
        other.setItemStatus("replaced", CacheItem.CacheState.DOWNLOADED);
        other.setItemStatus("added", CacheItem.CacheState.ERROR);

        // Expected outcome: kept keeps mine's own path and ready state despite other's PLAYING
        // record, replaced takes other's state and path, and added is copied in.
        mine.merge(other);
        assertTrue(mine.isReady("kept"));
        assertEquals(file.getPath(), mine.getFilePath("kept"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getItemStatus("replaced"));
        assertEquals("/x/replaced.mp3", mine.getFilePath("replaced"));
        assertEquals(CacheItem.CacheState.ERROR, mine.getItemStatus("added"));
        // The records are copies
        other.setItemStatus("added", CacheItem.CacheState.NONE);
        assertEquals(CacheItem.CacheState.ERROR, mine.getItemStatus("added"));
    }
}
