/*
 * Runs JL_MediaPlayer against rows written into the shadow media store and the shadow MediaPlayer.
 * Moving the main looper clock stands in for tracks preparing and ending. The tests cover list
 * building, play modes, random history, loved and history lists, media buttons, the service-backed
 * instance and tracks that cannot be prepared. Rows written by playerWith stay in the store for
 * the rest of a test, so a second playerWith call sees every earlier row as well.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.jieli.audio.media_player.JL_MediaPlayer.Music;
import com.jieli.audio.media_player.JL_MediaPlayer.PLAY_MODE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_MediaPlayerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The process-wide player; each test starts as a fresh process, without one.
        Field instance = JL_MediaPlayer.class.getDeclaredField("mJLMusicPlayer");
        instance.setAccessible(true);
        // Without this reset, instantiate could hand back a player left over from another test.
        instance.set(null, null);
    }

    /** The host's part: the media store's rows ("Ring" is no music) and the files ("-" has none). */
    private JL_MediaPlayer playerWith(String... titles) {
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, "By " + title);
            values.put(MediaStore.Audio.Media.ALBUM, "Album");
            values.put(MediaStore.Audio.Media.DURATION, 1000);
            // "Ring" is stored as non-music, so the player must leave it out of its list.
            values.put(MediaStore.Audio.Media.IS_MUSIC, title.equals("Ring") ? 0 : 1);
            mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        JL_MediaPlayer player = new JL_MediaPlayer(mApp);
        for (Music music : player.getPhoneMusicList()) {
            if (!music.getMusicTitle().startsWith("-")) {
                // Only tracks whose title does not start with "-" get media info: 1000 ms long
                // with no preparation delay. A track without media info cannot be loaded by the
                // shadow player, which is how the tests make a track unplayable.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getMusicUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        return player;
    }

    private static List<String> titles(List<Music> musics) {
        List<String> titles = new ArrayList<>();
        for (Music music : musics) {
            titles.add(music.getMusicTitle());
        }
        return titles;
    }

    /** The player reports a prepared track through the main looper, as Android's does. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void trackEnds() {
        // 1000 ms matches the duration given to every track in playerWith, so this moves the clock
        // past the end of the current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void phoneMusicListHoldsTheMediaStoresMusicInIdOrder() {
        JL_MediaPlayer player = playerWith("Beta", "Ring", "Alpha");
        List<Music> list = player.getPhoneMusicList();
        // Rows come back in insertion (id) order, Beta before Alpha, and the non-music "Ring" is
        // left out.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(list));
        assertEquals("By Alpha", list.get(1).getMusicArtist());
        assertEquals(1000, list.get(1).getMusicDuration());
        // The argument filters by a part of the title: "lph" matches only Alpha.
        assertEquals(Arrays.asList("Alpha"), titles(new JL_MediaPlayer(mApp).getPhoneMusicList("lph")));
        final List<List<Music>> told = new ArrayList<>();
        player.registerMusicPlayerCallback(new JL_MediaPlayerCallback() {
            public void onMusicAllListUpdated(List<Music> musics) { told.add(musics); }
        });
        // Registering a callback reports the current list to it at once, exactly once.
        assertEquals(Arrays.asList(list), told);
    }

    @Test
    public void nextPrevAndTrackEndFollowThePlayMode() {
        JL_MediaPlayer player = playerWith("A", "B", "C");
        List<Music> list = player.getPhoneMusicList();
        assertTrue(player.play(list.get(0)));
        // From the first track, previous wraps around to the last one: A goes to C, and next from
        // C wraps back to A.
        assertTrue(player.playPrev());
        assertEquals("C", player.getCurrentMusicName());
        assertTrue(player.playNext());
        assertEquals("A", player.getCurrentMusicName());
        // With the default mode, the end of A moves on to B.
        trackEnds();
        assertEquals("B", player.getCurrentMusicName());

        player.setPlayMode(PLAY_MODE.ONE_LOOP);
        trackEnds();
        // ONE_LOOP replays B at its end and keeps playing.
        assertEquals("B", player.getCurrentMusicName());
        assertTrue(player.isPlaying());
        // Moves to C, the last track. Under SEQUENCE the end of the last track stops playback
        // instead of wrapping to A.
        player.playNext();
        player.setPlayMode(PLAY_MODE.SEQUENCE);
        trackEnds();
        assertEquals("C", player.getCurrentMusicName());
        assertFalse(player.isPlaying());
        player.setPlayMode(PLAY_MODE.NONE);
        // In NONE mode next refuses to move.
        assertFalse(player.playNext());

        // The pop-up's button steps through the modes.
        final List<PLAY_MODE> modes = new ArrayList<>();
        player.registerMusicPlayerCallback(new JL_MediaPlayerCallback() {
            public void onMusicPlayMode(PLAY_MODE mode) { modes.add(mode); }
        });
        for (int i = 0; i < 4; i++) {
            player.setNextPlayMode();
        }
        // Five modes are reported from four calls: the first entry, NONE, is the current mode
        // reported on registration. The order traced is NONE, ALL_LOOP, ALL_RANDOM, ONE_LOOP,
        // SEQUENCE.
        assertEquals(Arrays.asList(PLAY_MODE.NONE, PLAY_MODE.ALL_LOOP, PLAY_MODE.ALL_RANDOM, PLAY_MODE.ONE_LOOP, PLAY_MODE.SEQUENCE), modes);
    }

    @Test
    public void randomNextNeverRepeatsAndPrevWalksBackThroughThePicks() {
        JL_MediaPlayer player = playerWith("A", "B", "C", "D");
        player.setPlayMode(PLAY_MODE.ALL_RANDOM);
        player.play(player.getPhoneMusicList().get(0));
        List<String> picks = new ArrayList<>();
        // Eight random steps over four tracks; none of them may land on the track that was playing
        // just before it.
        for (int i = 0; i < 8; i++) {
            String before = player.getCurrentMusicName();
            assertTrue(player.playNext());
            assertNotEquals(before, player.getCurrentMusicName());
            picks.add(player.getCurrentMusicName());
        }
        // Seven prevs walk back from picks[7] through picks[6] to picks[0], so random mode keeps
        // the order of its picks.
        for (int i = 6; i >= 0; i--) {
            player.playPrev();
            assertEquals(picks.get(i), player.getCurrentMusicName());
        }
    }

    @Test
    public void lovedAndHistoryListsFollowPlaysLovesAndRemovals() {
        JL_MediaPlayer player = playerWith("A", "B", "C");
        List<Music> list = new ArrayList<>(player.getPhoneMusicList());
        player.play(list.get(2));
        idle();
        // The second call returns false because C is already loved.
        assertTrue(player.setCurrentMusicToLoved());
        assertFalse(player.setCurrentMusicToLoved());
        player.addLoveMusic(list.get(0));
        // The loved list comes back as A, C even though C was loved first.
        assertEquals(Arrays.asList("A", "C"), titles(player.getLovedMusics()));

        // Loved play steps through the loved tracks only.
        player.playLoveMusic();
        idle();
        assertEquals(PLAY_MODE.LOVE, player.getCurrentPlayMode());
        // Loved play starts from A, the first loved track, and next goes on to C, skipping B.
        assertEquals("A", player.getCurrentMusicName());
        player.playNext();
        idle();
        assertEquals("C", player.getCurrentMusicName());
        // A paused loved track resumes.
        player.getCurrentPlayMusic().setLove(true);
        player.pause();
        // Since the current track is loved and paused, playLoveMusic resumes it instead of
        // starting over from A.
        player.playLoveMusic();
        assertTrue(player.isPlaying());
        // Each new play is recorded in order: C, then A, then C. Resuming a paused track adds no
        // entry.
        assertEquals(Arrays.asList("C", "A", "C"), titles(player.getHistoryMusics()));

        assertTrue(player.removeLoveMusic(list.get(0)));
        assertFalse(player.removeLoveMusic(list.get(0)));
        player.removeMusic(list.get(2));
        assertEquals(Arrays.asList("A", "B"), titles(player.getPhoneMusicList()));
        // Removing C from the phone list also removes it from the loved list. With A already
        // unloved, the loved list is left empty.
        assertTrue(player.getLovedMusics().isEmpty());
    }

    private void press(int keyCode) {
        // Each press sends both a down and an up event to the receiver. The step checks below show
        // that only one of the two acts, so each press moves a single track.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(mApp, ActionBroadcastReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        idle();
    }

    @Test
    public void mediaButtonsPlayPauseAndSkipOncePerPress() {
        JL_MediaPlayer player = playerWith("A", "B", "C");
        player.play(player.getPhoneMusicList().get(0));
        idle();
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("B", player.getCurrentMusicName());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("A", player.getCurrentMusicName());
    }

    @Test
    public void serviceBackedInstanceReachesEveryListenerOnce() {
        final List<JL_MediaPlayer> got = new ArrayList<>();
        JL_MediaPlayer.OnMusicPlayerInstListener listener = new JL_MediaPlayer.OnMusicPlayerInstListener() {
            public void onInstantiated(JL_MediaPlayer musicPlayer) { got.add(musicPlayer); }
        };
        // The host hands the service's binder to the binding, then creates the service.
        ServiceController<JL_MediaPlayerService> service = Robolectric.buildService(JL_MediaPlayerService.class);
        // The binder exists before the service is created, so the bind can be answered while the
        // service is still being set up.
        IBinder binder = service.get().onBind(null);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, JL_MediaPlayerService.class), binder);
        JL_MediaPlayer.instantiate(mApp, listener);
        // instantiate starts the service as well as binding to it.
        assertEquals(JL_MediaPlayerService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
        JL_MediaPlayer player = ((JL_MediaPlayerService.LocalBinder) binder).getService();
        // After the service is created and the looper runs, the listener receives the service's
        // player exactly once.
        assertEquals(Arrays.asList(player), got);
        JL_MediaPlayer.instantiate(mApp, listener);
        // Once the player exists, a new listener call is answered at once with the same instance.
        assertEquals(Arrays.asList(player, player), got);
        assertSame(player, JL_MediaPlayer.instantiate(mApp));
    }

    @Test
    public void anUnplayableTrackIsSkippedAndAnEmptyListPlaysNothing() {
        JL_MediaPlayer empty = new JL_MediaPlayer(mApp);
        assertTrue(empty.getPhoneMusicList().isEmpty());
        // With an empty list, play and playOrPause both return false.
        assertFalse(empty.play());
        assertFalse(empty.playOrPause());
        JL_MediaPlayer player = playerWith("A", "-B", "C");
        player.play(player.getPhoneMusicList().get(0));
        // The next track is "-B", which cannot be prepared, so playNext returns false. The player
        // then skips to C, which is playing after the looper runs.
        assertFalse(player.playNext());
        idle();
        assertEquals("C", player.getCurrentMusicName());
        assertTrue(player.isPlaying());
        // Loved play with no loved track falls back to the whole list.
        player.setPlayMode(PLAY_MODE.LOVE);
        // LOVE mode with nothing loved returns false, switches the mode to ALL_LOOP and lands on
        // A.
        assertFalse(player.playNext());
        assertEquals(PLAY_MODE.ALL_LOOP, player.getCurrentPlayMode());
        assertEquals("A", player.getCurrentMusicName());
    }

    @Test
    public void whenEveryTrackFailsToPrepareTheSkippingStops() {
        // The files are gone: each track is tried once, then nothing plays.
        JL_MediaPlayer player = playerWith("-A", "-B", "-C");
        // Every track fails to prepare, so play and next both return false without looping
        // forever.
        assertFalse(player.play(player.getPhoneMusicList().get(0)));
        assertFalse(player.playNext());
        // The files go while a track plays: at its end each track is tried once.
        player = playerWith("D", "E");
        List<Music> list = player.getPhoneMusicList();
        // The store still holds -A, -B and -C from the first player, so index 3 is D.
        player.play(list.get(3));
        idle();
        for (Music music : list) {
            // From here on, every track's data source throws when loaded, including D and E, which
            // had media info before.
            ShadowMediaPlayer.addException(DataSource.toDataSource(music.getMusicUrl()), new IOException("deleted"));
        }
        trackEnds();
        // At D's end each track is tried once and then playback stops.
        assertFalse(player.isPlaying());
    }

    @Test
    public void beforeAnyTrackAndWithNoMusicButtonsAndLovePlayOrDoNothing() {
        // None of these presses may start anything, whether in the default mode or in random mode.
        JL_MediaPlayer empty = new JL_MediaPlayer(mApp);
        assertTrue(empty.getPhoneMusicList().isEmpty());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        empty.setPlayMode(PLAY_MODE.ALL_RANDOM);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertFalse(empty.isPlaying());
        // Nothing chosen yet: there is no track to love, and "next" starts the first one.
        JL_MediaPlayer player = playerWith("A", "B");
        // Before any track is chosen there is nothing to love, so the call returns false and the
        // loved list stays empty.
        assertFalse(player.setCurrentMusicToLoved());
        assertTrue(player.getLovedMusics().isEmpty());
        // A next press with nothing chosen starts the first track, A.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("A", player.getCurrentMusicName());
        assertTrue(player.isPlaying());
    }
}
