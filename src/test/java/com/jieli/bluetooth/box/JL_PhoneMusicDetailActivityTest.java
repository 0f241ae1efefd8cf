/*
 * Robolectric tests for the phone-music detail screen and the media player service it binds to.
 * Each test adds tracks to the media store, clears the player's process-wide instance by
 * reflection, and sets up a fresh service whose binder Robolectric hands to the screen's bind
 * request. The screen and the test therefore share one player. One test taps the controls before
 * the binder arrives; the other plays tracks and checks that the screen's labels, seek bar and
 * buttons follow and drive that player.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * No shared base class, so each test grants permissions, adds media rows and registers the service
 * binding itself.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_PhoneMusicDetailActivityTest {

    /** The host's part: a track in the phone's media store. */
    private static void addTrack(Application app, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, "Album");
        // 180000 ms is 3:00, the "03:00" the end-time label must show.
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        values.put(MediaStore.Audio.Media.SIZE, 1000);
        // IS_MUSIC 1 marks the row as music, the kind of row the player's list is expected to
        // hold.
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The player is a process-wide instance; this run's service makes a fresh one for the screen to bind. */
    private static IBinder bindFreshPlayerService(Application app) throws Exception {
        Field instance = JL_MediaPlayer.class.getDeclaredField("mJLMusicPlayer");
        instance.setAccessible(true);
        // A null instance makes the service build a new player, so state from an earlier test
        // cannot carry over.
        instance.set(null, null);
        IBinder binder = Robolectric.setupService(JL_MediaPlayerService.class).onBind(null);
        // Any bindService call for this component gets this binder, handed over on a later turn of
        // the main looper.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JL_MediaPlayerService.class), binder);
        return binder;
    }

    private static String text(JL_PhoneMusicDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsTappedBeforeTheServiceBindsWaitForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        addTrack(app, "First", "Singer A");
        bindFreshPlayerService(app);
        // create() only: the screen is not started, and its binder has not arrived.
        ActivityController<JL_PhoneMusicDetailActivity> controller = Robolectric.buildActivity(JL_PhoneMusicDetailActivity.class).create();
        JL_PhoneMusicDetailActivity activity = controller.get();
        // The service's binder reaches the screen on a later turn of the main looper.
        activity.findViewById(R.id.music_details_previous).performClick();
        activity.findViewById(R.id.music_details_play_stop).performClick();
        activity.findViewById(R.id.music_details_next).performClick();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.music_playing_seekbar);
        // fromUser true, as a finger drag would report it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        controller.start().resume().visible();
        // Idling delivers the binder, so the taps above ran with no player bound.
        shadowOf(Looper.getMainLooper()).idle();
        // Bound now, the player was left alone by the taps before.
        assertTrue(activity.jl_mediaPlayer != null && !activity.jl_mediaPlayer.isPlaying());
    }

    @Test
    public void detailScreenFollowsAndDrivesTheBoundPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        addTrack(app, "First", "Singer A");
        addTrack(app, "Second", "Singer B");
        IBinder binder = bindFreshPlayerService(app);
        // The same player object the screen will bind to, so the test can drive it and read it
        // back.
        JL_MediaPlayer player = ((JL_MediaPlayerService.LocalBinder) binder).getService();
        assertEquals(2, player.getPhoneMusicList().size());
        // ... and the tracks' files.
        for (JL_MediaPlayer.Music music : player.getPhoneMusicList()) {
            // Each track's file gets a 180000 ms duration and no preparation delay, so play can
            // prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getMusicUrl()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }

        JL_PhoneMusicDetailActivity activity = Robolectric.buildActivity(JL_PhoneMusicDetailActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        player.play(player.getPhoneMusicList().get(0));
        // Two seconds of clock let playback and the progress updates advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("First", text(activity, R.id.music_details_music_name));
        assertEquals("Singer A", text(activity, R.id.music_details_musicer_name));
        // The spinning cover's animation lets the clock run on, so only "some progress" is sure.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.music_playing_seekbar);
        assertTrue(bar.getProgress() > 0);
        String played = text(activity, R.id.music_start_time);
        // The played time must be mm:ss and past zero; the assertion message is the actual text.
        assertTrue(played, played.matches("\\d\\d:\\d\\d") && !played.equals("00:00"));
        assertEquals("03:00", text(activity, R.id.music_end_time));

        // A drag on the bar seeks.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 50 on a 180000 ms track seeks to 90000 ms, half the duration.
        assertEquals(90000, player.getCurrentPosition());

        activity.findViewById(R.id.music_details_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", text(activity, R.id.music_details_music_name));
        assertEquals("Singer B", text(activity, R.id.music_details_musicer_name));

        activity.findViewById(R.id.music_details_play_stop).performClick();
        // Play/stop on a playing track pauses it.
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.music_details_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Previous starts playback again, here from paused, and moves back to First.
        assertTrue(player.isPlaying());
        assertEquals("First", text(activity, R.id.music_details_music_name));
    }
}
