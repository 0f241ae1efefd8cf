/*
 * Drives the device-music page, opened at mode-bar position 2 after connecting, against the
 * speaker's file tree, play state, volume, play mode and media. startPage stores the page view and
 * the list adapter in mPage and mList, which click, playing and the name helpers read, so a test
 * must set them first. The list's adapter is a HeaderViewListAdapter: position 0 is the pull
 * header, the last position is the load-more footer, and the file rows live in the wrapped
 * JL_FileExplorerAdapter. Input reaches the page through performClick, item clicks and synthetic
 * MotionEvents. Results are read from the page's views, the latest toast, or the attributes and
 * values the speaker reports.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.box.adapter.JL_FileExplorerAdapter;
import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.box.fragment.JL_DeviceMusicFragment;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.speaker.JL_SpeakerState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device music on the speaker: its folders, a file played, the pop-up and the detail screen. */
public class JL_DeviceMusicFragmentTest extends JL_AppTestBase {

    /**
     * Root view of the device-music fragment. startPage sets it, or the test that opens the page
     * itself sets it directly.
     */
    private View mPage;
    /**
     * List adapter with the header at 0 and the footer at the last position; file rows are in its
     * wrapped adapter.
     */
    private HeaderViewListAdapter mList;

    /** The page as the mode bar opens it, listing the root of the speaker's SD card. */
    private void startPage() {
        startConnected();
        mPage = tapMode(2).getView();
        mList = (HeaderViewListAdapter) ((ListView) mPage.findViewById(R.id.file_list)).getAdapter();
        awaitNames("MUSIC", "intro.mp3", "outro.mp3");
        assertEquals("SD1/", text(mPage, R.id.item_path));
    }

    /**
     * Collects names in the adapter's current order, so comparing against an expected list checks
     * the sort as well as the contents.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item : files().getFileList()) names.add(item.getFileName());
        return names;
    }

    private JL_FileExplorerAdapter files() {
        return (JL_FileExplorerAdapter) mList.getWrappedAdapter();
    }

    /**
     * Compares the whole list in order, so it waits past passing states such as the empty list
     * shown during a refresh.
     */
    private void awaitNames(String... names) {
        final List<String> expected = Arrays.asList(names);
        waitFor(() -> names().equals(expected));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Tells drawables apart by the resource Robolectric's shadow says they were created from; this
     * is how play and pause buttons are distinguished.
     */
    private static int resource(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Taps the row of the file or folder once it is shown. */
    private void tap(final String name) {
        waitFor(() -> find(TextView.class, name) != null);
        // The name's TextView sits directly in the row, and the row directly in the ListView. The
        // click needs that row's adapter position and id.
        View row = (View) find(TextView.class, name).getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Down time and event time are the same value; the gestures below reuse one start time for
     * every event.
     */
    private static void touch(View view, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void click(int id) {
        mPage.findViewById(id).performClick();
    }

    @Test
    public void browsesFoldersPageByPageBackRefreshAndSort() {
        startPage();
        tap("MUSIC");
        // Opening MUSIC lists only its first 20 entries; more come only through the footer.
        waitFor(() -> files().getCount() == 20);
        assertEquals("SD1/MUSIC/", text(mPage, R.id.item_path));
        // The footer loads the next page, then says there is no more.
        View footer = mList.getView(mList.getCount() - 1, null, null);
        footer.performClick();
        waitFor(() -> files().getCount() == 25);
        // Index 20 is the first entry of the second page, which grows the list from 20 to 25.
        assertEquals("track21.mp3", names().get(20));
        // Entry 24, the LIVE folder, is kept to be mixed into the sort check further down.
        JL_BluetoothRcspDeviceMusic.JL_FileInfoItem live = files().getFileList().get(24);
        footer.performClick();
        // With nothing left to load, a second footer click only raises the no-more-files toast and
        // leaves the count at 25.
        waitFor(() -> mMain.getString(R.string.msg_no_more_file).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, files().getCount());

        ((ListView) mPage.findViewById(R.id.file_list)).setSelection(mList.getCount() - 1);
        // Selecting the last position first lays out the LIVE row so tap can find it.
        tap("LIVE");
        awaitNames("live01-encore.mp3", "live02.mp3");
        assertEquals("SD1/MUSIC/LIVE/", text(mPage, R.id.item_path));
        // Sorting orders files by name length, shortest first: live02.mp3 has 10 characters and
        // live01-encore.mp3 has 17, so the listed order flips.
        click(R.id.sort_file);
        assertEquals(Arrays.asList("live02.mp3", "live01-encore.mp3"), names());
        // A folder among files of differing name lengths: folders first, then the files by length.
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> mixed = Arrays.asList(files().getFileList().get(1), live, files().getFileList().get(0));
        // The adapter is refilled by hand with live01-encore.mp3, LIVE and live02.mp3, so one sort
        // sees a folder among files.
        files().clear();
        files().addFiles(mixed);
        click(R.id.sort_file);
        assertEquals(Arrays.asList("LIVE", "live02.mp3", "live01-encore.mp3"), names());

        // Return goes up one level at a time: first to MUSIC's 20 entries, then to the root.
        click(R.id.listview_return_btn);
        waitFor(() -> files().getCount() == 20);
        click(R.id.listview_return_btn);
        awaitNames("MUSIC", "intro.mp3", "outro.mp3");
        assertEquals("SD1/", text(mPage, R.id.item_path));

        // A pull from the top lists the folder anew; the header shows only while it is pulled.
        View list = mPage.findViewById(R.id.file_list);
        View header = mList.getView(0, null, null);
        // While nothing pulls it, the header is collapsed to zero height.
        assertEquals(0, header.getHeight());
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 100 to 400 in 50-pixel steps pulls the header open. The idle lets
        // layout run before its height is measured.
        touch(list, t, MotionEvent.ACTION_DOWN, 50, 100);
        for (int y = 150; y <= 400; y += 50) touch(list, t, MotionEvent.ACTION_MOVE, 50, y);
        idle(100);
        assertTrue(header.getHeight() > 0);
        touch(list, t, MotionEvent.ACTION_UP, 50, 400);
        // Release empties the list at once. The root is then listed again and the header
        // collapses.
        assertEquals(0, files().getCount());
        awaitNames("MUSIC", "intro.mp3", "outro.mp3");
        assertEquals(0, header.getHeight());
        // A pull up loads more; once loaded, the footer says "Load more" again.
        touch(list, t, MotionEvent.ACTION_DOWN, 50, 400);
        for (int y = 350; y >= 100; y -= 50) touch(list, t, MotionEvent.ACTION_MOVE, 50, y);
        touch(list, t, MotionEvent.ACTION_UP, 50, 100);
        final TextView hint = (TextView) footer.findViewById(R.id.refresh_listview_footer_hint_textview);
        waitFor(() -> hint.isShown());
        assertEquals(mMain.getString(R.string.refresh_listview_footer_hint_normal), hint.getText().toString());
    }

    @Test
    public void backPullAndLoadMoreBeforeTheFirstListingWaitForIt() {
        startConnected();
        // Clicks the mode-bar item at position 2 itself, so startPage's waits for the listing do
        // not run.
        modeBar().findViewHolderForAdapterPosition(2).itemView.performClick();
        // The page is up while the speaker still settles in the mode: the clock stands still.
        long end = System.currentTimeMillis() + 10000;
        // Runs idle(0) steps until the current page is a resumed device-music fragment, failing
        // after ten seconds of wall time.
        while (!(page() instanceof JL_DeviceMusicFragment && page().isResumed())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(0);
        }
        mPage = page().getView();
        ListView list = (ListView) mPage.findViewById(R.id.file_list);
        mList = (HeaderViewListAdapter) list.getAdapter();
        // Still empty here: return, a pull and a load-more are all fired before the first listing
        // arrives.
        assertEquals(0, files().getCount());
        click(R.id.listview_return_btn);
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, 50, 100);
        for (int y = 150; y <= 400; y += 50) touch(list, t, MotionEvent.ACTION_MOVE, 50, y);
        idle(0);
        touch(list, t, MotionEvent.ACTION_UP, 50, 400);
        // Clicks the footer at the last adapter position to ask for more.
        mList.getView(mList.getCount() - 1, null, null).performClick();
        idle(0);
        // Whatever those early requests did, the page must end on the root listing with its path.
        awaitNames("MUSIC", "intro.mp3", "outro.mp3");
        assertEquals("SD1/", text(mPage, R.id.item_path));
    }

    /**
     * The start/stop button wears the pause drawable while the speaker plays.
     */
    private boolean playing() {
        return resource(mPage.findViewById(R.id.device_music_btnStartStop)) == R.drawable.pause_drawable;
    }

    private void playIntro() {
        startPage();
        // Cleared so the FILN check below sees a value reported after this tap, not one left from
        // earlier.
        mEvents.values.clear();
        tap("intro.mp3");
        // ... until the speaker's poll has reported the file too.
        waitFor(() -> "intro.mp3".equals(text(mPage, R.id.device_music_name)) && playing()
                && "intro.mp3".equals(mEvents.values.get("FILN")));
    }

    @Test
    public void playsAFileAndFollowsPlayPauseBothWays() {
        playIntro();
        // The playing file's name turns the highlight colour, and the other file does not.
        final int highlight = mMain.getResources().getColor(R.color.item_highlight);
        waitFor(() -> find(TextView.class, "intro.mp3").getCurrentTextColor() == highlight);
        assertNotEquals(highlight, find(TextView.class, "outro.mp3").getCurrentTextColor());

        click(R.id.device_music_btnStartStop);
        // Waits for the tap's command to reach the speaker before checking that the button shows
        // play.
        awaitCommand((byte) 1, JL_SpeakerState.MODE_MUSIC, (byte) 3, (byte) 1);
        waitFor(() -> !playing());
        mSpeaker.pressPlayPauseButton();
        waitFor(() -> playing());
        // The page follows the speaker: its button now pauses.
        click(R.id.device_music_btnStartStop);
        waitFor(() -> !playing());
    }

    @Test
    public void popUpSetsVolumePlayModeAndSourceAndOpensTheEqualizer() {
        startPage();
        click(R.id.device_music_more_icon);
        idle(0);
        // The pop-up is held by the application object, not by the page, and is read from there.
        JL_PopWindow pop = ((JL_Application) mApp).getPopWindow();
        assertTrue(pop.isShowing());
        View popView = pop.getContentView();

        SeekBar volume = (SeekBar) popView.findViewById(R.id.seekBar_volume);
        assertEquals(15, volume.getProgress());
        long t = SystemClock.uptimeMillis();
        // x lies three quarters of the way along the track between the paddings. A tap there must
        // lift the volume above its starting 15 and send the same value as CVOL.
        float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.75f;
        touch(volume, t, MotionEvent.ACTION_DOWN, x, 1);
        touch(volume, t, MotionEvent.ACTION_UP, x, 1);
        assertTrue(volume.getProgress() > 15);
        assertEquals(volume.getProgress(), attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));

        // Each tap asks for the next play mode; the label follows what the speaker reports.
        final TextView playMode = (TextView) popView.findViewById(R.id.play_mode);
        assertEquals(mMain.getString(R.string.play_mode_all_device), playMode.getText().toString());
        // Five taps starting from the all-device mode pass through the four other modes and back,
        // so the loop ends on the label it started with.
        for (int mode : new int[]{R.string.play_mode_single_device, R.string.play_mode_single_file,
                R.string.play_mode_single_device_random, R.string.play_mode_folder_loop, R.string.play_mode_all_device}) {
            final String label = mMain.getString(mode);
            playMode.performClick();
            waitFor(() -> label.contentEquals(playMode.getText()));
        }

        final TextView source = (TextView) popView.findViewById(R.id.device_type);
        assertEquals(mMain.getString(R.string.sd1_music), source.getText().toString());
        // Switching from SD1 makes the speaker list SD2's root instead.
        source.performClick();
        waitFor(() -> mMain.getString(R.string.sd2_music).contentEquals(source.getText()));
        awaitNames("song.mp3", "RECORD");
        assertEquals("SD2/", text(mPage, R.id.item_path));
        // With no other medium in the speaker there is nothing to switch to.
        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_SD1, false);
        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_USB, false);
        source.performClick();
        waitFor(() -> mMain.getString(R.string.msg_no_device).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mMain.getString(R.string.sd2_music), source.getText().toString());

        // The equalizer entry must start JL_EqualizerActivity, checked by the class name of the
        // next started activity.
        popView.findViewById(R.id.equalizer).performClick();
        assertEquals(JL_EqualizerActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailScreenShowsAndDrivesThePlayingFile() {
        playIntro();
        // Tapping the playing file's name opens the detail screen. It is built here from the
        // intent the main screen fired.
        click(R.id.device_music_name);
        final View detail = Robolectric.buildActivity(JL_DeviceMusicDetailActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        final View play = detail.findViewById(R.id.music_details_play_stop);
        assertEquals("intro.mp3", text(detail, R.id.music_details_music_name));
        // Opened while the speaker plays, it shows pause, and the first tap pauses the speaker.
        assertEquals(R.drawable.device_music_detail_pause_drawable, resource(play));
        play.performClick();
        waitFor(() -> resource(play) == R.drawable.device_music_detail_play_drawable && !playing());
        // The end time shows the track's length: 02:59 for intro.mp3 and, further on, 03:00 for
        // outro.mp3, so next and previous are seen to change it.
        waitFor(() -> "02:59".equals(text(detail, R.id.music_end_time)));
        final String paused = text(detail, R.id.music_start_time);

        play.performClick();
        waitFor(() -> resource(play) == R.drawable.device_music_detail_pause_drawable);
        // The speaker's clock runs on while it plays.
        waitFor(() -> !paused.equals(text(detail, R.id.music_start_time)));
        detail.findViewById(R.id.music_details_next).performClick();
        waitFor(() -> "outro.mp3".equals(text(detail, R.id.music_details_music_name)) && "03:00".equals(text(detail, R.id.music_end_time)));
        detail.findViewById(R.id.music_details_previous).performClick();
        waitFor(() -> "intro.mp3".equals(text(detail, R.id.music_details_music_name)));
        // The detail button must follow a pause from its own tap and then a resume from the
        // speaker's button.
        play.performClick();
        waitFor(() -> resource(play) == R.drawable.device_music_detail_play_drawable);
        mSpeaker.pressPlayPauseButton();
        waitFor(() -> resource(play) == R.drawable.device_music_detail_pause_drawable);
    }
}
