/*
 * Tests of the phone-music page as MainActivity shows it with a simulated speaker connected, built
 * on helpers inherited from JL_AppTestBase. phoneMusicPageWith runs first in every test: it adds
 * the phone's tracks, resets process-wide singletons, binds a fresh player service, then connects
 * and opens mode 1. It fills mPlayer, mList and mPage, which the row, title and swipe helpers
 * read. The tests cover the rows and their highlight, playback from a row, the button and the
 * speaker's keys, swipe removal, refresh, an empty phone, a failed bind and the pop-up.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** Phone music (job 4) as MainActivity shows it, with the speaker connected. */
public class JL_PhoneMusicTest extends JL_AppTestBase {
    /**
     * The player the page binds to, taken from the service's binder.
     */
    private JL_MediaPlayer mPlayer;
    private ListView mList;
    /**
     * The phone-music page's root view, from the fragment tapMode(1) returns.
     */
    private View mPage;

    /** The host's part (the phone's tracks and their files), then the app up to the page. */
    private void phoneMusicPageWith(String... titles) throws Exception {
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, title);
            // The artist is "By " plus the title; the rows are expected to show it followed by
            // "-".
            values.put(MediaStore.Audio.Media.ARTIST, "By " + title);
            values.put(MediaStore.Audio.Media.DURATION, 180000);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The player and the message box are process-wide; this run makes fresh ones.
        for (Field instance : new Field[]{JL_MediaPlayer.class.getDeclaredField("mJLMusicPlayer"),
                JL_MessageBox.class.getDeclaredField("mMessageBox")}) {
            instance.setAccessible(true);
            // Nulling both instances makes the page build a new player and message box, so nothing
            // carries over between tests.
            instance.set(null, null);
        }
        JL_MediaPlayerService.LocalBinder binder = (JL_MediaPlayerService.LocalBinder) Robolectric.setupService(JL_MediaPlayerService.class).onBind(null);
        // Registers the binder for the service component before the app starts, so the page's bind
        // gets it.
        bindService(JL_MediaPlayerService.class, binder);
        mPlayer = binder.getService();
        // Every track gets a 180000 ms file with no preparation delay so it can play.
        for (JL_MediaPlayer.Music music : mPlayer.getPhoneMusicList()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getMusicUrl()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        startConnected();
        // Mode 1 in the bar is the phone-music page.
        mPage = tapMode(1).getView();
        mList = (ListView) mPage.findViewById(R.id.swipe_list_view);
        idle(100);
    }

    private String title() {
        return ((TextView) mPage.findViewById(R.id.current_music)).getText().toString();
    }

    /** The row's title, with a star when it is the highlighted one. */
    private String row(int position) {
        View row = mList.getChildAt(position);
        // The highlight is read from the row's background ColorDrawable matching text_gray.
        boolean highlighted = ((ColorDrawable) row.getBackground()).getColor() == mMain.getResources().getColor(R.color.text_gray);
        return ((TextView) row.findViewById(R.id.title)).getText() + (highlighted ? "*" : "");
    }

    private boolean playing(final String title) {
        waitFor(new Condition() {
            public boolean holds() {
                // Waits until the player is playing the named track, then reports whether the
                // page's title agrees.
                return mPlayer.isPlaying() && title.equals(mPlayer.getCurrentMusicName());
            }
        });
        return title.equals(title());
    }

    /**
     * The key codes as the tests use them: 0 previous, 1 next, 2 play, 3 pause.
     */
    private void speakerPresses(int button, final boolean playing) {
        mSpeaker.pressPhoneMusicButton(button);
        waitFor(new Condition() {
            public boolean holds() {
                return mPlayer.isPlaying() == playing;
            }
        });
    }

    /** A finger from x0 to x1 along the row at y. */
    private void drag(float x0, float x1, float y) {
        // Same ten-step gesture as a swipe, but only x moves, along one row.
        long t = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y, 0));
        idle(0);
    }

    /** Swipes the row left and taps the delete it reveals. */
    private void swipeRemove(int position) {
        View row = mList.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float right = mList.getWidth() - 20;
        // A 200 px swipe left opens the row by 170 px, the width of the revealed delete.
        drag(right, right - 200, y);
        assertEquals(170, row.getScrollX());
        // A tap with no movement at the same x lands on the delete.
        drag(right, right, y);
        idle(0);
    }

    private boolean saysNoMusic() {
        idle(0);
        // Reads whether the message shows, then taps its OK button if there is one, so the next
        // check starts with no box.
        boolean shown = shows(mMain.getString(R.string.msg_no_music_in_phone));
        Button ok = find(Button.class, mMain.getString(R.string.button_text_ok));
        if (ok != null) ok.performClick();
        return shown;
    }

    @Test
    public void tracksListedAndPlayedFromTheRowsTheButtonAndTheSpeaker() throws Exception {
        phoneMusicPageWith("One", "Two", "Three");
        assertEquals(3, mList.getChildCount());
        assertEquals("By Two-", ((TextView) mList.getChildAt(1).findViewById(R.id.artist)).getText().toString());
        // The page starts the first track.
        assertTrue(playing("One"));
        // The page starts the first track on its own and highlights its row.
        assertEquals("One* Two Three", row(0) + " " + row(1) + " " + row(2));

        // A tap on row 2 plays Three and moves the highlight.
        mList.performItemClick(mList.getChildAt(2), 2, 2);
        assertTrue(playing("Three"));
        assertEquals("One Two Three*", row(0) + " " + row(1) + " " + row(2));
        View playPause = mPage.findViewById(R.id.btnStartStop);
        playPause.performClick();
        assertFalse(mPlayer.isPlaying());
        // A paused player shows the play drawable on the button.
        assertEquals(R.drawable.play_drawable, shadowOf(playPause.getBackground()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(playing("Three"));
        assertEquals(R.drawable.pause_drawable, shadowOf(playPause.getBackground()).getCreatedFromResId());

        // The speaker's buttons: next (after the last comes the first), previous, pause, play.
        speakerPresses(1, true);
        assertTrue(playing("One"));
        speakerPresses(0, true);
        assertTrue(playing("Three"));
        assertEquals("One Two Three*", row(0) + " " + row(1) + " " + row(2));
        // Pause keeps the current track.
        speakerPresses(3, false);
        assertEquals("Three", mPlayer.getCurrentMusicName());
        speakerPresses(2, true);
        assertTrue(playing("Three"));

        // Another mode's page: this one lets the music service go.
        tapMode(2);
        // After switching to mode 2, no connection of the music service is still bound.
        for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
            assertFalse(connection instanceof JL_MediaServiceConnection);
        }
    }

    @Test
    public void swipeRemoveOfAnotherRowThePlayingRowAndTheLastOneThenRefresh() throws Exception {
        phoneMusicPageWith("One", "Two", "Three");
        mList.performItemClick(mList.getChildAt(1), 1, 1);
        assertTrue(playing("Two"));
        // Removing row 0 (One) shrinks the list and leaves Two playing.
        swipeRemove(0);
        assertEquals(2, mList.getChildCount());
        assertTrue(playing("Two"));
        assertEquals("Two* Three", row(0) + " " + row(1));

        // Removing the playing row moves playback on to the track after it, Three.
        swipeRemove(0);
        assertTrue(playing("Three"));
        assertEquals(1, mList.getChildCount());
        assertEquals("Three*", row(0));

        mMain.findViewById(R.id.iv_top_left).performClick();
        // The top-left refresh empties the list at once; 300 ms later the row is back, still
        // highlighted, and a toast reports the update.
        assertEquals(0, mList.getCount());
        idle(300);
        assertEquals("Three*", row(0));
        assertEquals(mMain.getString(R.string.msg_music_updated), ShadowToast.getTextOfLatestToast());

        swipeRemove(0);
        assertEquals(0, mList.getChildCount());
        // Removing the last track stops playback, clears the title and brings up the no-music
        // message.
        assertFalse(mPlayer.isPlaying());
        assertEquals("", title());
        assertTrue(saysNoMusic());
    }

    @Test
    public void refreshWhenTheMusicServiceCannotBeBoundKeepsThePage() throws Exception {
        // Any bindService call for the player service now fails.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, JL_MediaPlayerService.class));
        phoneMusicPageWith("One");
        // The speaker's push for the new mode may close the failure message at any time, so the
        // empty list is what shows that no player was bound.
        mMain.findViewById(R.id.iv_top_left).performClick();
        idle(300);
        // With no player bound, a refresh leaves the list empty.
        assertEquals(0, mList.getCount());
    }

    @Test
    public void anEmptyPhoneSaysItHasNoMusic() throws Exception {
        phoneMusicPageWith();
        // An empty phone shows the message when the page opens, on the play button and on the
        // title, and opens no detail screen.
        assertTrue(saysNoMusic());
        mPage.findViewById(R.id.btnStartStop).performClick();
        assertTrue(saysNoMusic());
        mPage.findViewById(R.id.current_music).performClick();
        assertTrue(saysNoMusic());
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void popUpSetsTheSpeakersVolumeCyclesThePlayModeAndOpensTheEqualizer() throws Exception {
        phoneMusicPageWith("One");
        mPage.findViewById(R.id.more_icon).performClick();
        idle(0);
        TextView equalizer = find(TextView.class, mMain.getString(R.string.equalizer));
        // The pop-up is found through its equalizer label; its root view holds the other controls.
        View popUp = equalizer.getRootView();
        final SeekBar volume = (SeekBar) popUp.findViewById(R.id.seekBar_volume);
        assertEquals(30, volume.getMax());
        // Range 0 to 30, starting at 15.
        assertEquals(15, volume.getProgress());
        // A finger from the middle of the bar to its end.
        long t = SystemClock.uptimeMillis();
        float y = volume.getHeight() / 2f;
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, volume.getWidth(), y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, volume.getWidth(), y, 0));
        // A drag from the middle to the end sends volume 30 to the speaker.
        assertEquals(30, attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));
        // Once the finger is off, the volume the speaker reports moves the bar.
        idle(1500);
        // After the 1500 ms pause, a volume set on the speaker side moves the bar to 3.
        mRcsp.setVolume(3, null);
        waitFor(new Condition() {
            public boolean holds() {
                return volume.getProgress() == 3;
            }
        });

        TextView playMode = (TextView) popUp.findViewById(R.id.play_mode);
        assertEquals(mMain.getString(R.string.play_mode_all_loop), playMode.getText().toString());
        playMode.performClick();
        // One tap moves the play mode from all-loop to random.
        assertEquals(JL_MediaPlayer.PLAY_MODE.ALL_RANDOM, mPlayer.getCurrentPlayMode());
        assertEquals(mMain.getString(R.string.play_mode_random), playMode.getText().toString());

        equalizer.performClick();
        assertEquals(JL_EqualizerActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        // A tap above the pop-up's panel closes it, and it listens no more.
        JL_PopWindow pop = ((JL_Application) mApp).getPopWindow();
        // A tap at (1, 1), above the panel, closes the pop-up and leaves it no longer listening.
        popUp.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 1, 1, 0));
        popUp.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(pop.isShowing());
        assertFalse(listens(pop));
        idle(0);
    }

    @Test
    public void theCurrentTrackOpensTheDetailScreen() throws Exception {
        phoneMusicPageWith("One", "Two");
        mList.performItemClick(mList.getChildAt(1), 1, 1);
        assertTrue(playing("Two"));
        mPage.findViewById(R.id.current_music).performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(JL_PhoneMusicDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen is launched with the same intent and shows the track that was playing.
        JL_PhoneMusicDetailActivity detail = Robolectric.buildActivity(JL_PhoneMusicDetailActivity.class, intent).setup().get();
        idle(100);
        assertEquals("Two", ((TextView) detail.findViewById(R.id.music_details_music_name)).getText().toString());
    }
}
