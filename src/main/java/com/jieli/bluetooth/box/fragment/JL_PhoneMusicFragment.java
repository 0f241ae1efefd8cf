/*
 * Provides the phone music mode page, which plays the phone's own music through a bound
 * JL_MediaPlayerService. It also lets the connected device steer that player through
 * mJLBluetoothRcsp. onCreate binds the service and registers the device callback. When the player
 * arrives, its track list is read on a background thread and shown on the main thread, a track is
 * selected or started, and a player callback is registered. From then on list taps, removals, the
 * start/stop button, the title and the top-left refresh icon act on the player and the adapter.
 * Player events and device commands flow back through two callbacks, and onDestroy undoes the
 * setup: pause, unregister, unbind.
 */
package com.jieli.bluetooth.box.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.JL_PhoneMusicDetailActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.adapter.JL_PhoneMusicAdapter;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_PhoneMusicPopWindow;
import com.jieli.bluetooth.box.widgets.JL_SwipeListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.List;

public class JL_PhoneMusicFragment extends JL_BTBoxModeFragment {
    private static final String TAG = "JL_PhoneMusicFragment";

    private View mFragmentView;
    private JL_SwipeListView mMusicListView;
    JL_PhoneMusicAdapter mJLPhoneMusicAdapter;
    JL_MediaPlayer mMediaPlayer;
    private JL_MediaServiceConnection mMediaServiceConnection;

    ImageView mImageViewMoreIcon;
    ImageButton mImageButtonStartStop;
    ImageView mImageButtonRefresh;
    TextView mCurrentMusic;
    private JL_PhoneMusicPopWindow phoneMusicPopWindow;//音乐Window

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "oncreta");
        Intent intent = new Intent(getActivity(), JL_MediaPlayerService.class);
        // bind hands over the player and starts loading; unbind does nothing, so mMediaPlayer
        // keeps its last value.
        mMediaServiceConnection = new JL_MediaServiceConnection(new JL_MediaServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer mediaPlayer) {
                mMediaPlayer = mediaPlayer;
                // The music list is read off the main thread; the adapter and views are touched
                // only inside runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Stops when the fragment is no longer attached, since requireActivity
                        // would throw IllegalStateException.
                        if (getActivity() == null) return;
                        final List list = mMediaPlayer.getPhoneMusicList();
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the background read came back empty, the list is read once
                                // more on the main thread; either way the adapter receives a list.
                                if (list.size() == 0) {
                                    mJLPhoneMusicAdapter.setMusicList(mMediaPlayer.getPhoneMusicList());
                                } else {
                                    mJLPhoneMusicAdapter.setMusicList(list);
                                }
                                if (mJLPhoneMusicAdapter.getCount() == 0) {
                                    JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_no_music_in_phone);
                                }
                                if (mMediaPlayer != null) {
                                    int pos = mMediaPlayer.getCurrentMusicIndex();
                                    // -1 means the player has no current track, so row 0 is
                                    // highlighted and playback starts; otherwise the player's
                                    // current index is highlighted. The title is then shown, and
                                    // the callback is registered so later play, pause and track
                                    // changes reach this page.
                                    if (-1 == pos) {
                                        mJLPhoneMusicAdapter.setClickPosition(0);
                                        mMediaPlayer.play();
                                    } else {
                                        mJLPhoneMusicAdapter.setClickPosition(pos);
                                    }
                                    mCurrentMusic.setText(mMediaPlayer.getCurrentMusicName());
                                    mMediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                                }
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void unbind() {

            }
        });
        // If binding fails, a message is shown. onDestroy still unbinds and clears the connection.
        if (!getActivity().bindService(intent, mMediaServiceConnection, Context.BIND_AUTO_CREATE)) {
            JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), "Failed to start music service.");
        }
        // Registered in onCreate rather than with the view, so device commands can drive the
        // player for the whole fragment lifetime.
        mJLBluetoothRcsp.registerBluetoothCallback(mCommandCallback);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_phone_music, container, false);
        mMusicListView = mFragmentView.findViewById(R.id.swipe_list_view);
        mJLPhoneMusicAdapter = new JL_PhoneMusicAdapter(getActivity().getApplicationContext());
        mMusicListView.setAdapter(mJLPhoneMusicAdapter);
        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored until the player is bound. The highlight moves first, and the
                // pause icon is set only when play reports success.
                if (mMediaPlayer != null) {
                    mJLPhoneMusicAdapter.setClickPosition(position);
                    if (mMediaPlayer.play(mJLPhoneMusicAdapter.getMusicList().get(position))) {
                        mImageButtonStartStop.setBackgroundResource(R.drawable.pause);
                    }
                }
            }
        });
        mJLPhoneMusicAdapter.setRightClickListener(new JL_PhoneMusicAdapter.OnItemRightClickListener() {
            @Override
            public void onClick(View v, int position) {
                // Removal has three cases. If the last remaining row is removed, playback pauses,
                // the row goes, the title is cleared and the no-music message shows. If the
                // highlighted row is removed, playback pauses, the row goes, and row 0 is
                // highlighted and played; for example, removing highlighted row 1 of 3 leaves 2
                // rows and plays the first. Any other row is passed only to
                // mMediaPlayer.removeMusic.
                if (mJLPhoneMusicAdapter.getCount() == 1 && position == 0) {
                    mMediaPlayer.pause();
                    mJLPhoneMusicAdapter.remove(position);
                    mCurrentMusic.setText("");
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                } else {
                    if (mJLPhoneMusicAdapter.getClickPosition() == position) {
                        mMediaPlayer.pause();
                        mJLPhoneMusicAdapter.remove(position);
                        mJLPhoneMusicAdapter.setClickPosition(0);
                        mMediaPlayer.play(mJLPhoneMusicAdapter.getMusicList().get(0));
                    } else {
                        mMediaPlayer.removeMusic(mJLPhoneMusicAdapter.getMusicList().get(position));
                    }

                }
            }
        });
        mImageButtonStartStop = mFragmentView.findViewById(R.id.btnStartStop);
        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list is caught here before the player is touched. playOrPause reports
                // success, not the state: the pause icon shows only when the player now plays.
                if (mJLPhoneMusicAdapter.getCount() == 0) {
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                    return;
                }
                if (!mMediaPlayer.playOrPause() || !mMediaPlayer.isPlaying()) {
                    mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                } else {
                    mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                }
                // The title is refreshed after the toggle because the player may have started a
                // different track.
                mCurrentMusic.setText(mMediaPlayer.getCurrentMusicName());
            }
        });
        mCurrentMusic = mFragmentView.findViewById(R.id.current_music);
        mCurrentMusic.setMovementMethod(new ScrollingMovementMethod());
        mImageViewMoreIcon = mFragmentView.findViewById(R.id.more_icon);
        mImageViewMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built with the player reference held at the first tap and reused
                // until onDestroy.
                if (phoneMusicPopWindow == null) {
                    phoneMusicPopWindow = new JL_PhoneMusicPopWindow(getActivity(), mMediaPlayer);
                }
                showPopFromBottom(v, phoneMusicPopWindow);
            }
        });
        mCurrentMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail activity opens only when the list has tracks; otherwise the no-music
                // message shows instead.
                if (mJLPhoneMusicAdapter.getCount() == 0) {
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                    return;
                }
                Intent intent = new Intent(getActivity(), JL_PhoneMusicDetailActivity.class);
                startActivity(intent);
            }
        });
        return mFragmentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is paused and its callback dropped before unbinding, so no later player event
        // updates this page. Each step is guarded because the service may never have connected.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        }
        if (mMediaServiceConnection != null) {
            getActivity().unbindService(mMediaServiceConnection);
            mMediaServiceConnection.clear();
        }
        phoneMusicPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(mCommandCallback);
    }

    @Override
    protected void initTopView() {
        super.initTopView();
        Activity activity = getActivity();
        if (activity != null) {
            // The activity's top-left icon is reused as a refresh button for this mode; nothing is
            // set up while the fragment is detached.
            mImageButtonRefresh = activity.findViewById(R.id.iv_top_left);
            mImageButtonRefresh.setVisibility(View.VISIBLE);
            mImageButtonRefresh.setImageResource(R.drawable.btn_mode_device_list_search);
            mImageButtonRefresh.setVisibility(View.VISIBLE);
            mImageButtonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mJLPhoneMusicAdapter.clear();
                    // The list is cleared at once, then reloaded from the player 300 ms later on
                    // the main thread, if a player is bound by then and the page is still shown
                    // (the bind fills the list itself). An empty result shows the no-music
                    // message; otherwise a short toast confirms the update.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == mMediaPlayer || null == getActivity()) return;
                            mJLPhoneMusicAdapter.setMusicList(mMediaPlayer.getPhoneMusicList());
                            if (mJLPhoneMusicAdapter.getCount() == 0) {
                                JL_MessageBox.showConfirmation(getActivity().getWindow().getDecorView(), R.string.msg_no_music_in_phone);
                            } else {
                                JL_MessageBox.showToastShort(R.string.msg_music_updated);
                            }
                        }
                    }, 300);
                }

            });
        }
    }

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

    /**
     * Mirrors player events on the page: play shows the pause icon, pause shows the play icon, and
     * a track change highlights the player's current index and shows the new title. A whole-list
     * update only reaches the base callback.
     */
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
        }

        @Override
        public void onMusicChanged(JL_MediaPlayer.Music currentMusic) {
            super.onMusicChanged(currentMusic);
            mJLPhoneMusicAdapter.setClickPosition(mMediaPlayer.getCurrentMusicIndex());
            mCurrentMusic.setText(currentMusic.getMusicTitle());
        }

        @Override
        public void onMusicAllListUpdated(List<JL_MediaPlayer.Music> musicList) {
            super.onMusicAllListUpdated(musicList);
        }
    };

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_phone_music;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_phone_music_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.phone_music;
    }

    @Override
    public int setModeIndex(int index) {
        // As in the line-in page, the index is stored as a byte and compared with data[1] by the
        // command callback; the method always returns 0.
        mJLBluetoothRcsp.setPhoneMusicModeIndex((byte) index);
        return 0;
    }

    @Override
    public String getInternalName() {
        return "bt_case.app";
    }

    private JL_BluetoothRcspCallback mCommandCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] data, byte[] additional) {
            // Commands for other modes, meaning data[0] is not 1 or the index does not match, go
            // straight to the base callback.
            if (1 != data[0]) {
                return super.onDeviceCommand(data, additional);
            }
            if (mJLBluetoothRcsp.getPhoneMusicModeIndex() != data[1]) {
                return super.onDeviceCommand(data, additional);
            }
            switch (data[2]) {
                case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_CONTROL:
                    // Play-control commands are ignored until the player is bound; data[3] selects
                    // previous, next, play or pause.
                    if (mMediaPlayer == null) {
                        break;
                    }
                    switch (data[3]) {
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_PREV:
                            mMediaPlayer.playPrev();
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_NEXT:
                            mMediaPlayer.playNext();
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY:
                            // playOrPause toggles the player, so it is called only when nothing is
                            // playing; a repeated play command therefore never pauses.
                            if (!mMediaPlayer.isPlaying()) {
                                mMediaPlayer.playOrPause();
                            }
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PAUSE:
                            mMediaPlayer.pause();
                            break;
                    }
                    break;
                case JL_BluetoothRcsp.JL_PHONE_MUSIC_COMMAND_DATA_PUSH:
                    // A data push closes any message box that is showing.
                    JL_MessageBox.dismiss();
                    break;
                default:
                    break;
            }
            // Every handled command also reaches the base callback, and its result is returned.
            return super.onDeviceCommand(data, additional);
        }
    };

}
