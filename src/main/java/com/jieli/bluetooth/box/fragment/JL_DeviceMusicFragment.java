/*
 * Shows the files on a Bluetooth device's storage in a pull-to-refresh list, and lets the user
 * browse folders, play a file, toggle play and pause, and sort the entries. User actions and
 * device callbacks set mCurrentPath, then sendGetDirInfoCommand asks the device for up to 20
 * entries. The entries arrive later in onDeviceDirInfoCallback, which appends them to the adapter
 * and moves the path's start index past them. The first data push after the view is built loads
 * the root of device 0, and a change of device index reloads that device's root. Play state comes
 * only from device commands, through the callback registered in onCreateView and unregistered in
 * onDestroy.
 */
package com.jieli.bluetooth.box.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.box.JL_DeviceMusicDetailActivity;
import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.adapter.JL_FileExplorerAdapter;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_DeviceMusicPopWindow;
import com.jieli.bluetooth.box.widgets.JL_RefreshListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 设备音乐模式界面
 */

public class JL_DeviceMusicFragment extends JL_BTBoxModeFragment {

    private static final String TAG = JL_DeviceMusicFragment.class.getSimpleName();

    private JL_FileExplorerAdapter mJLFileExplorerAdapter;

    private JL_RefreshListView mJLRefreshFileListView;

    private LinearLayout mSortFileLayout;

    private LinearLayout mReturnLayout;

    private TextView mTextViewCurrentPath;

    /**
     * Stays null until the first data push or a device index change sets a root path. Refresh,
     * load-more and back check for null, but a row tap does not. Its start index tells the device
     * where the next page begins.
     */
    private JL_BluetoothRcspDeviceMusic.JL_DevicePath mCurrentPath;

    private View mFragmentView;

    /**
     * Set true in onCreateView and cleared by the first data push, so only one push per created
     * view starts the root listing.
     */
    private boolean mIsFirst = false;

    /**
     * Last device index reported. It starts at 0, so a first report of 0 does not trigger a
     * reload.
     */
    private int mDeviceIndex;

    /**
     * This and mCurrentPlayFile are set on a row tap before the play request, so the success
     * response can highlight and name the tapped file.
     */
    private JL_BluetoothRcspDeviceMusic.JL_FileInfoItem mFileItem;

    private int mCurrentPlayFile;

    private TextView mMusicName;

    private Button mButtonStartStop;

    /**
     * Changed only by play-control commands from the device, not by the play/pause responses. It
     * picks the command the button sends and is passed to the detail screen.
     */
    private boolean mIsPlay = false;

    /**
     * Taken from the "isPost" argument, or false when the fragment has no arguments.
     */
    private boolean mIsPost;

    /**
     * Built on the first tap of the more icon, then reused until onDestroy drops it.
     */
    private JL_DeviceMusicPopWindow deviceMusicPopWindow;

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mIsPost = arguments.getBoolean("isPost");
        } else {
            mIsPost = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.fragment_device_music, container, false);
        mTextViewCurrentPath = (TextView) mFragmentView.findViewById(R.id.item_path);
        mReturnLayout = (LinearLayout) mFragmentView.findViewById(R.id.listview_return_btn);
        mReturnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 1 is the root, so the back button does nothing there, nor before the first
                // listing. Otherwise the list is cleared before going up so old entries are not
                // mixed into the parent's listing.
                if (null != mCurrentPath && 1 != mCurrentPath.getCurrentPathLevel()) {
                    mJLFileExplorerAdapter.clear();
                    mCurrentPath.back();
                    mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                    sendGetDirInfoCommand();
                }
            }
        });

        mJLRefreshFileListView = (JL_RefreshListView) mFragmentView.findViewById(R.id.file_list);
        mJLFileExplorerAdapter = new JL_FileExplorerAdapter(getActivity());
        mJLRefreshFileListView.setAdapter(mJLFileExplorerAdapter);
        mJLRefreshFileListView.setPullRefreshEnable(true);
        mJLRefreshFileListView.setPullLoadEnable(true);
        mJLRefreshFileListView.setXListViewListener(new JL_RefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh: ");
                // Before the device's first listing there is no path to list again.
                if (null == mCurrentPath) {
                    mJLRefreshFileListView.stopRefresh();
                    return;
                }
                mJLFileExplorerAdapter.clear();
                // Start index 1 lists the folder again from its first entry.
                // onDeviceDirInfoCallback moves it on as pages arrive.
                mCurrentPath.setStartIndex(1);
                mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                sendGetDirInfoCommand();
                mJLRefreshFileListView.setRefreshTime(new Date().toString());
                // The refresh header closes at once instead of waiting for the reply; the progress
                // box from sendGetDirInfoCommand covers the wait.
                mJLRefreshFileListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                if (null == mCurrentPath) {
                    mJLRefreshFileListView.stopLoadMore();
                    return;
                }
                // Reuses the start index left by the previous page, so the next entries are
                // appended. stopLoadMore runs when the reply arrives.
                sendGetDirInfoCommand();
            }
        });

        mJLRefreshFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the adapter's ViewHolder, which keeps the entry shown in that
                // row.
                JL_FileExplorerAdapter.ViewHolder viewHolder = (JL_FileExplorerAdapter.ViewHolder) view.getTag();
                JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileInfoItem = viewHolder.mFileInfoItem;
                // A folder is entered and listed. A regular file is played instead.
                if (!fileInfoItem.isRegFile()) {
                    mJLFileExplorerAdapter.clear();
                    mCurrentPath.append(fileInfoItem);
                    mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                    sendGetDirInfoCommand();
                } else {
                    // Copied so the file can be appended for playback without changing the folder
                    // being browsed.
                    JL_BluetoothRcspDeviceMusic.JL_DevicePath devicePath = mCurrentPath.copy();
                    devicePath.append(fileInfoItem);
                    mCurrentPlayFile = fileInfoItem.getClusterIndex();
                    mFileItem = fileInfoItem;
                    mJLBluetoothRcsp.deviceMusicPlayFile(devicePath, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int value) {
                            super.onRespond(status, value);
                            // Status 0 means the device accepted the request; otherwise the
                            // highlight and name stay as they were.
                            if (status == 0) {
                                mJLFileExplorerAdapter.setCurrentFile(mCurrentPlayFile);
                                mMusicName.setText(mFileItem.getFileName());
                            }
                        }
                    });
                }
            }
        });

        mSortFileLayout = (LinearLayout) mFragmentView.findViewById(R.id.sort_file);
        mSortFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorted on a copy because the adapter is cleared before the sorted entries are
                // added back. With fewer than two entries there is nothing to reorder.
                List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems = new ArrayList<>(mJLFileExplorerAdapter.getFileList());
                if (fileInfoItems.size() < 2) {
                    return;
                }

                Collections.sort(fileInfoItems, new Comparator<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>() {
                    @Override
                    public int compare(JL_BluetoothRcspDeviceMusic.JL_FileInfoItem o1, JL_BluetoothRcspDeviceMusic.JL_FileInfoItem o2) {
                        // Two regular files are ordered by name length, shortest first. Directories
                        // come before files; Collections.sort is stable, so directories keep their
                        // order among themselves.
                        if (o1.isRegFile() && o2.isRegFile()) {
                            // Lengths are never negative, so the subtraction cannot overflow.
                            // Example: "a.mp3" (5) against "song.mp3" (8) gives -3, so "a.mp3"
                            // comes first.
                            return o1.getFileName().length() - o2.getFileName().length();
                        }

                        // Boolean.compare puts false before true. A folder against a file gives
                        // -1, and two folders give 0.
                        return Boolean.compare(o1.isRegFile(), o2.isRegFile());
                    }
                });

                mJLFileExplorerAdapter.clear();
                mJLFileExplorerAdapter.addFiles(fileInfoItems);
            }
        });

        mButtonStartStop = (Button) mFragmentView.findViewById(R.id.device_music_btnStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button image changes on a success response, but mIsPlay waits for the
                // device's play-control command.
                if (mIsPlay) {
                    mJLBluetoothRcsp.deviceMusicPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int value) {
                            if (status == 0) {
                                mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                            }
                        }
                    });
                } else {
                    mJLBluetoothRcsp.deviceMusicPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int value) {
                            if (status == 0) {
                                mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                            }
                        }
                    });
                }
            }
        });

        mFragmentView.findViewById(R.id.device_music_more_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceMusicPopWindow == null) {
                    deviceMusicPopWindow = new JL_DeviceMusicPopWindow(getActivity());
                }
                showPopFromBottom(v, deviceMusicPopWindow);
            }
        });

        mMusicName = (TextView) mFragmentView.findViewById(R.id.device_music_name);
        // Lets a long track name scroll inside the text view.
        mMusicName.setMovementMethod(new ScrollingMovementMethod());

        mMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JL_DeviceMusicDetailActivity.class);
                // The detail screen gets the play state as last reported by the device.
                intent.putExtra("isPlay", mIsPlay);
                startActivity(intent);
            }
        });

        // Set before the callback is registered, so the next data push triggers the root listing.
        mIsFirst = true;
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceMusicPopWindow = null;
        // Pairs with the registration in onCreateView.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    protected void initTopView() {
        super.initTopView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 发送获取文件命令
     */
    private int sendGetDirInfoCommand() {
        // The progress box is dismissed in onDeviceDirInfoCallback when the listing arrives.
        JL_MessageBox.showProcess(getActivity().getCurrentFocus(), R.string.msg_wait_dir_info);
        // Asks for up to 20 entries of mCurrentPath, starting at its start index. The entries come
        // through onDeviceDirInfoCallback; this reply only reports status. A nonzero status shows
        // "Failed" on the UI thread, and nothing is shown if the fragment has no activity.
        return mJLBluetoothRcsp.getDirFiles(mCurrentPath, 20, false, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] response) {
                super.onRespond(response);
            }

            @Override
            public void onRespond(int status, int value) {
                super.onRespond(status, value);
                if (0 != status) {
                    final Activity activity = getActivity();
                    if (null != activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JL_MessageBox.showConfirmation(activity.getCurrentFocus(), "Failed");
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public int setModeIndex(int modeIndex) {
        // The cast keeps only the low 8 bits of modeIndex. The method returns 0 in every case.
        mJLBluetoothRcsp.setDeviceMusicModeIndex((byte) modeIndex);
        return 0;
    }

    /**
     * 蓝牙命令回调函数
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(final int cluster) {
            // Highlights the entry whose cluster number matches the file the device reports as
            // playing.
            mJLFileExplorerAdapter.setCurrentFile(cluster);
        }

        @Override
        public void onDeviceMusicDeviceIndexNumCallback(final int deviceIndex) {
            if (deviceIndex != mDeviceIndex) {//设备变化重新加载文件列表
                // new Handler() binds to the Looper of the calling thread, so the reload runs
                // later on that thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mJLFileExplorerAdapter.clear();
                        // The root path of the newly reported device.
                        mCurrentPath = mJLBluetoothRcsp.getDeviceRootPath(deviceIndex);
                        mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                        sendGetDirInfoCommand();
                    }
                });
            }
            // Updated on every report, so repeated reports of the same index do not reload.
            mDeviceIndex = deviceIndex;
        }

        @Override
        public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> dirInfo) {
            JL_MessageBox.dismiss();
            mJLRefreshFileListView.stopLoadMore();
            // The progress box and load-more footer are closed before this check so they never
            // stay open. A reply is dropped when it is empty, or when its first entry is not the
            // current folder, as happens when the user moved on before an older reply arrived.
            // mCurrentPath must already be set here.
            if (null == dirInfo || dirInfo.size() == 0 || dirInfo.get(0).getClusterIndex() != mCurrentPath.getCurrentDirIndex()) {
                return;
            }

            mCurrentPath.setCurrentFileName(dirInfo.get(0).getFileName());
            mTextViewCurrentPath.setText(mCurrentPath.getPathString());

            //  the first element represents the current directory
            dirInfo.remove(0);
            if (dirInfo.size() != 0) {
                mJLFileExplorerAdapter.addFiles(dirInfo);
                // The start index is 1-based and follows the adapter's count. Example: with 19
                // entries shown, the next request starts at 20.
                mCurrentPath.setStartIndex(mJLFileExplorerAdapter.getCount() + 1);
            } else {
                // Only the folder header came back, so there are no further entries.
                JL_MessageBox.showToastShort(R.string.msg_no_more_file);
            }
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String name) {
            mMusicName.setText(name);
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] contents) {
            // Only commands whose first two bytes are both 1 are handled. Every path returns
            // false.
            if (command[0] != 1) {
                return false;
            }

            if (command[1] != 1) {
                return false;
            }

            if (command[2] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_PLAY_CONTROL) {
                // play state: 0 playing, 1 paused
                int pause = command[3];
                if (pause == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_PLAY) {
                    mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                    mIsPlay = true;
                } else if (pause == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_PAUSE) {
                    mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                    mIsPlay = false;
                }
            } else if (command[2] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_DATA_PUSH && mIsFirst) {
                mIsFirst = false;
                mJLFileExplorerAdapter.clear();
                // The first listing always starts at the root of device index 0.
                mCurrentPath = mJLBluetoothRcsp.getDeviceRootPath(0);
                mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                sendGetDirInfoCommand();
            }
            return false;
        }
    };

    @Override
    public String getInternalName() {
        // The fixed internal name of this mode.
        return "music.app";
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_device_music;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_device_music_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.device_music;
    }
}
