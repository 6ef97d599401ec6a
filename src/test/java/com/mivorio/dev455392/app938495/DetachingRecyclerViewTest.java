/*
 * Opens an Audio500659 screen with both services bound and hands it a one-track playlist the way
 * its manager would. It then checks that, once the window's decor view is removed, the track list,
 * a DetachingRecyclerView, has let go of its adapter.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void screensTrackListDropsItsAdapterWhenDetached() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // Unlike in AudioServiceTest, the cache service is bound here, matched by its START
        // intent.
        Intent cacheStart = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheStart));
        Activity screen = Robolectric.buildActivity(Audio500659.class).setup().get();
        // the playlist manager hands the screen its playlist, and the list gets its adapter
        Audio500659_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio500659.class.getName(), "Audio500659/playlist")
                .addTracks(new String[]{"tone.wav"}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Idling runs the broadcast's delivery on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The cast to RecyclerView would pass for any list, so the type is asserted separately.
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        // removeViewImmediate detaches the decor view at once, so the hierarchy's
        // onDetachedFromWindow has run before the next assertion.
        screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
        assertNull(list.getAdapter());
    }
}
