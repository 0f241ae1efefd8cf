/*
 * Binds JL_MusicPlayService the way a screen does. The service's binder is registered with the
 * shadow application, so bindService hands it to JL_MusicServiceConnection, which then gives the
 * JL_MusicPlayer to the listener. Each track is registered with ShadowMediaPlayer with a duration,
 * so playback ends once the main looper clock has run that long. The first test follows callbacks
 * and return values through playing in order, pause, the end of the list and random play. The
 * second test checks when the connection passes a player on and when it does not.
 */
package com.jieli.bluetooth.box.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.jieli.bluetooth.box.framework.JL_MusicLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JL_MusicPlayServiceTest {

    private static JL_MusicLoader.MusicInfo track(String name, int duration) {
        String url = "/sdcard/Music/" + name + ".mp3";
        // ShadowMediaPlayer can prepare only a data source it has media info for. The duration
        // sets when completion fires, and the 0 is the preparation delay, so the player is ready
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return new JL_MusicLoader.MusicInfo(url, name, "artist", duration);
    }

    @Test
    public void boundPlayerPlaysTheListInOrderAndStopsAtItsEnd() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.setupService(JL_MusicPlayService.class).onBind(null);
        // Maps the service's component to the binder, so that the bindService below has something
        // to hand to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JL_MusicPlayService.class), binder);
        // A one-element array, so that the anonymous listener can store the player it receives.
        final JL_MusicPlayer[] bound = new JL_MusicPlayer[1];
        assertTrue(app.bindService(new Intent(app, JL_MusicPlayService.class),
                new JL_MusicServiceConnection(new JL_MusicServiceConnection.ConnectionListener() {
                    @Override
                    public void bind(JL_MusicPlayer musicPlayer) {
                        bound[0] = musicPlayer;
                    }

                    @Override
                    public void unbind() {
                    }
                }), Context.BIND_AUTO_CREATE));
        // The connection callback is posted to the main looper, and idling the looper delivers it,
        // so bound[0] is filled.
        shadowOf(Looper.getMainLooper()).idle();
        JL_MusicPlayer player = bound[0];
        assertNotNull(player);

        final List<String> events = new ArrayList<>();
        player.registerMusicPlayerCallback(new JL_MusicPlayer.JL_MusicPlayerCallback() {
            public void onPlay() { events.add("play"); }
            public void onStop() { events.add("stop"); }
            public void onPlayMusicIndex(int index) { events.add("index " + index); }
            public void onPlayProgress(int progress) { }
            public void onPlayTime(int time) { }
            public void onTotalTime(int time) { events.add("total " + time); }
            public void onPlayMode(int mode) { }
        });
        player.setMusicList(new ArrayList<>(Arrays.asList(track("first", 3000), track("second", 4000))));

        assertTrue(player.play(0));
        shadowOf(Looper.getMainLooper()).idle();
        // One play reports, in this order, that it started, the index it plays and that track's
        // total time in milliseconds.
        assertEquals(Arrays.asList("play", "index 0", "total 3000"), events);
        assertTrue(player.isPlaying());

        // The end of a track moves on to the next one.
        events.clear();
        // Advancing the clock by 3000 ms, the first track's length, completes it, and the player
        // goes on to index 1.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("play", "index 1", "total 4000"), events);
        assertEquals("second", player.getCurrentMusicName());

        events.clear();
        // playOrPause returns the new playing state. The first call pauses and reports "stop", and
        // the second resumes and reports "play".
        assertFalse(player.playOrPause());
        assertFalse(player.isPlaying());
        assertTrue(player.playOrPause());
        assertEquals(Arrays.asList("stop", "play"), events);

        // In order, the end of the last track stops, and there is no next one.
        events.clear();
        // The second track lasts 4000 ms. In order mode its end only stops the player, with no new
        // index.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("stop"), events);
        assertFalse(player.playNext());

        // Random play on a one-track list plays that track again.
        player.setMusicList(new ArrayList<>(Arrays.asList(track("second", 4000))));
        player.setNextPlayMode();
        player.setNextPlayMode();
        // setNextPlayMode steps through the modes and returns the new one. From the starting mode,
        // the third step lands on MODE_RANDOM.
        assertEquals(JL_MusicPlayer.MODE_RANDOM, player.setNextPlayMode());
        // With only one track, random play can only pick that track.
        assertTrue(player.playNext());
        assertEquals("second", player.getCurrentMusicName());
        // Random play on an empty list plays nothing.
        player.setMusicList(new ArrayList<JL_MusicLoader.MusicInfo>());
        // With an empty list, both directions return false.
        assertFalse(player.playNext());
        assertFalse(player.playPrev());
    }

    @Test
    public void aClearedOrDisconnectedConnectionSkipsBinding() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.setupService(JL_MusicPlayService.class).onBind(null);
        ComponentName name = new ComponentName(app, JL_MusicPlayService.class);
        final List<JL_MusicPlayer> bound = new ArrayList<>();
        JL_MusicServiceConnection.ConnectionListener listener = new JL_MusicServiceConnection.ConnectionListener() {
            public void bind(JL_MusicPlayer musicPlayer) { bound.add(musicPlayer); }
            public void unbind() { }
        };
        // The screen let go before the service came, then the service died.
        JL_MusicServiceConnection cleared = new JL_MusicServiceConnection(listener);
        // clear() is called before the service arrives, so neither the connect nor the disconnect
        // calls the listener.
        cleared.clear();
        cleared.onServiceConnected(name, binder);
        cleared.onServiceDisconnected(name);
        assertTrue(bound.isEmpty());
        // The service died and was bound again.
        JL_MusicServiceConnection connection = new JL_MusicServiceConnection(listener);
        connection.onServiceConnected(name, binder);
        connection.onServiceDisconnected(name);
        // The first connect binds. After the disconnect, the second connect is not passed on, so
        // the listener has been called once in all.
        connection.onServiceConnected(name, binder);
        assertEquals(1, bound.size());
    }
}
