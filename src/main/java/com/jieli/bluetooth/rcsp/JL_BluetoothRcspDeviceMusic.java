/*
 * Builds and sends the commands that control music playback and file browsing on the device. Most
 * commands are short byte arrays passed to the inherited sendCommandToDevice. Each array holds
 * DATA_ASK, the mode index, a command byte, a sub-command byte and sometimes one argument byte.
 * Directory listing and file playback instead go through native methods, posted on the inherited
 * mProfileWorkThread handler. A browse position is a JL_DevicePath: an ordered list of
 * JL_FileInfoItem entries from the root down, and the native calls receive the items' cluster
 * indexes. getDirFiles and both deviceMusicPlayFile overloads need setDeviceMusicModeIndex to have
 * been called first; the byte-array commands send whatever mode index is set, even -1.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

//这个类是上层命令层的类，本身包含了设备音乐的命令的函数
public class JL_BluetoothRcspDeviceMusic extends JL_BluetoothRcspCommunication {


    public static final byte JL_MUSIC_COMMAND_DATA_PUSH = 0x0;
    public static final byte JL_MUSIC_COMMAND_DATA_ASK  = 0x1;

    public static final int JL_MUSIC_DEVICE_SD1  = 0x0;
    public static final int JL_MUSIC_DEVICE_SD2  = 0x1;
    public static final int JL_MUSIC_DEVICE_USB  = 0x2;



    /**
     * Sub-command values reuse the same numbers across commands (PLAY, DEVICE_PREV and FILE_PREV
     * are all 0x0). Their meaning depends on the command byte that comes before them.
     */
    public static final byte JL_MUSIC_COMMAND_PLAY_CONTROL    = 0x3; //播放器控制相关
    public static final byte JL_MUSIC_COMMAND_PLAY            = 0x0;
    public static final byte JL_MUSIC_COMMAND_PAUSE           = 0x1;
    public static final byte JL_MUSIC_COMMAND_FORWARD         = 0x2;
    public static final byte JL_MUSIC_COMMAND_BACKWARD        = 0x3;

    public static final byte JL_MUSIC_COMMAND_MUSIC_INFO_PUSH = 0x4;
    public  static final byte JL_MUSIC_COMMAND_MUSIC_INFO_PULL = 0x5;

    public static final byte JL_MUSIC_COMMAND_DEVICE_CONTROL = 0x6; //设备控制相关
    public static final byte JL_MUSIC_COMMAND_DEVICE_PREV    = 0x0;
    public static final byte JL_MUSIC_COMMAND_DEVICE_NEXT    = 0x1;
    public static final byte JL_MUSIC_COMMAND_DEVICE_SET     = 0x2;


    public static final byte JL_MUSIC_COMMAND_PLAY_MODE      = 0x7;
    public static final byte JL_MUSIC_COMMAND_GET_ID3        = 0x8;
    public static final byte JL_MUSIC_COMMAND_ID3V1          = 0X0;
    public static final byte JL_MUSIC_COMMAND_ID3V2          = 0X1;

    /**
     * FILE_CONTROL shares the value 0x2 with DEVICE_SET; the two never clash because each sits in
     * a different byte position of the command.
     */
    public static final byte JL_MUSIC_COMMAND_FILE_CONTROL   = 0x2;
    public static final byte JL_MUSIC_COMMAND_FILE_PREV      = 0x0;
    public static final byte JL_MUSIC_COMMAND_FILE_NEXT      = 0x1;
    public static final byte JL_MUSIC_COMMAND_FILE_SELECT    = 0x2;
    public static final byte JL_MUSIC_COMMAND_FILE_REMOVE    = 0x3;
    public static final byte JL_MUSIC_COMMAND_PLAY_FILE      = (byte)0xFD;
    public static final byte JL_MUSIC_COMMAND_DIR_LIST       = (byte) 0XFE;
    public static final byte JL_MUSIC_COMMAND_FILE_TYPE_SET  = (byte)0XFF;



    /**
     * Play modes are single-bit values from 0x1 to 0x10. deviceMusicSetPlayMode casts the chosen
     * mode to a byte as the last command byte.
     */
    public static final int JL_PLAY_MODE_ALL_DEVICE          = 0x1;
    public static final int JL_PLAY_MODE_SINGLE_DEVICE        = 0X2;
    public static final int JL_PLAY_MODE_SINGLE_FILE          = 0X4;
    public static final int JL_PLAY_MODE_SINGLE_DEVICE_RANDOM = 0X8;
    public static final int JL_PLAY_MODE_FOLDER_RECYCLE      = 0X10;

    /**
     * Sent in place of a mode to ask the device to step to its next play mode; cast to a byte it
     * goes out as 0xFF.
     */
    public static final int JL_SET_NEXT_PLAY_MODE            = 0XFF;


    /**
     * -1 means unset. getDirFiles and deviceMusicPlayFile refuse to run with 0x66 while it is -1.
     */
    private byte  mModeIndex = -1; //分配给本命令的命令号

    private byte  mDeviceMusicDeviceIndex = -1;


    /**
     * 构造函数
     *
     * @param context : 上下文 context
     */
    JL_BluetoothRcspDeviceMusic(Context context) {
        super(context);
        jniModuleInitialize();

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }


    //  设置设备音乐命令的命令号
    public int setDeviceMusicModeIndex(byte modeIndex) {
        mModeIndex = modeIndex;
        return 0;
    }

    public byte  getDeviceMusicModeIndex( ) {
        return mModeIndex;
    }

    public byte  getDeviceMusicDeviceIndex(){
        return mDeviceMusicDeviceIndex;
    }

    public void setDeviceMusicDeviceIndex(byte  deviceIndex){
        mDeviceMusicDeviceIndex = deviceIndex;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing JL_BluetoothRcspDeviceMusic.
     * isLove is not set by the constructor and starts false.
     */
    public class JL_FileInfoItem{

        String    mFileName;
        int       mClusterIndex;
        boolean   mIsRegFile;
        private boolean  isLove;

        public void setLove(boolean love) {
            isLove = love;
        }

        public boolean isLove() {

            return isLove;
        }

        public JL_FileInfoItem(String fileName, int index, int reg){
            this.mFileName = fileName;
            this.mClusterIndex = index;
            // Any non-zero reg value marks a regular file; 0 marks a directory entry.
            this.mIsRegFile = (reg != 0);
        }

        void setFileName(String name){
            this.mFileName = name;
        }

        public String getFileName(){
            return mFileName;
        }
        public int getClusterIndex(){
            return mClusterIndex;
        }

        public boolean isRegFile(){
            return mIsRegFile;
        }

        @Override
        public String toString() {
            return "JL_FileInfoItem{" +
                    "mFileName='" + mFileName + '\'' +
                    ", mClusterIndex=" + mClusterIndex +
                    ", mIsRegFile=" + mIsRegFile +
                    ", isLove=" + isLove +
                    '}';
        }
    }

    /**
     * The first entry is the root; each later entry is one level deeper, and the last entry is the
     * current directory or file. mStartIndex is the entry at which the next directory listing
     * starts.
     */
    public class JL_DevicePath {
        int mDeviceIndex;
        List<JL_FileInfoItem> mDirs;
        int  mStartIndex;

       JL_DevicePath(JL_DevicePath src){
         this.mDeviceIndex = src.mDeviceIndex;
         this.mStartIndex = src.mStartIndex;
         // The list is new but its items are shared. For example, setCurrentFileName on the copy
         // also renames the last item seen through the source path.
         this.mDirs = new ArrayList<JL_FileInfoItem>(src.mDirs);
     }

     JL_DevicePath(int deviceIndex, int startIndex, List<JL_FileInfoItem> dirs ){
        this.mDeviceIndex = deviceIndex;
        this.mStartIndex = startIndex;
        this.mDirs = dirs;

    }

        public JL_FileInfoItem getFileItem(){
            // Returns null for an empty path, whereas getCurrentDirIndex reads the last entry
            // without checking for emptiness.
            if (mDirs.size() == 0 )
                return null;
            return mDirs.get(mDirs.size() - 1 );
        }

    public String getPathString(){
        String pathString = "";
        // Each name is followed by a slash, so a path of ROOT then MUSIC yields "ROOT/MUSIC/".
        for (JL_FileInfoItem item : mDirs){
            pathString = pathString + item.getFileName();
            pathString += "/";
        }
        return pathString;
    }

        public boolean  isRegFile(){
            // An empty path counts as a regular file.
            boolean ret = true;
            if ( mDirs.size() > 0 )
                ret = mDirs.get(mDirs.size() - 1 ).isRegFile();
            return ret;
        }

        public String getFileNameString(){
            String ret = "";
            if ( mDirs.size() > 0 )
                ret = mDirs.get( mDirs.size() -1 ).getFileName();
            return ret;
        }

        public int getCurrentPathLevel(){
            return mDirs.size();
        }

        public int getCurrentDirIndex(){
          return mDirs.get( mDirs.size() -1 ).getClusterIndex();
        }

        public void setCurrentFileName(String name){
            if ( mDirs.size() > 0 )
                mDirs.get( mDirs.size() -1 ).setFileName(name);
        }

        public JL_DevicePath copy(){
            return new JL_DevicePath(this);
        }
        public void back(){
            // Going up a level restarts the listing at entry 1. A path holding only the root keeps
            // that root entry.
            mStartIndex = 1;
            if ( 1 < mDirs.size() )
                mDirs.remove(mDirs.size() -1 );
        }

        public void append(JL_FileInfoItem dir){
            // Entering a directory also restarts the listing at entry 1.
            mStartIndex = 1;
            mDirs.add(dir);
        }

        public void setStartIndex(int i){
            this.mStartIndex = i;
        }

        public int getLevel(){
            return mDirs.size();
        }
    }



    //  转换从底层获取的文件路径信息
    public List<JL_FileInfoItem> getFileItems(byte[] buffer) {
        List<JL_FileInfoItem> fileItems = new ArrayList<JL_FileInfoItem>();
        // A 4-byte buffer is treated as holding no entries and returns an empty list without a
        // native call. Otherwise the native result is copied into a new ArrayList.
        if ( 4 == buffer.length )
            return fileItems;
        fileItems = new ArrayList<JL_FileInfoItem>(getFileInfoItems(buffer));
        return fileItems;
    }

    //  获取根目录
    public JL_DevicePath getDeviceRootPath( int deviceIndex ){
        // The root entry is named ROOT, has cluster 0 and is not a regular file. The listing
        // starts at entry 1.
        JL_FileInfoItem item = new JL_FileInfoItem("ROOT", 0, 0);
        List<JL_FileInfoItem> dirItem = new ArrayList<JL_FileInfoItem>();
        dirItem.add(item);
        return new JL_DevicePath( deviceIndex, 1, dirItem);
    }
    //  复制 文件路径
    public JL_DevicePath copy( JL_DevicePath  src ){
       return new  JL_DevicePath(src);
    }


    //  获取目录文件列表接口
    public int getDirFiles(final JL_DevicePath curPath, final int step , final boolean dirOnly, final JL_BluetoothRcspRespond callback ) {
        // Returns 12 while the inherited mRcspState is false and 0x66 while no mode index is set.
        // Otherwise the request is queued and 0 is returned, so later errors reach only the
        // callback.
        if (!mRcspState)
            return 12;
        if (-1 == mModeIndex)
            return 0x66;

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // Sends the cluster of every level from the root down; for a root, then a
                // directory at cluster 5, then one at cluster 12, the array is [0, 5, 12].
                int level = curPath.mDirs.size();
                int[]   clusterBuffer = new int[level];
                for (int i = 0; i < level; ++i) {
                    clusterBuffer[i] = curPath.mDirs.get(i).mClusterIndex;
                }
                int ret = sendGetDirInfoCommand(callback, mModeIndex, curPath.mStartIndex, step, dirOnly ? 1 : 0, clusterBuffer);
                // A non-zero native result is passed on as callback.onRespond(1, 0); there is no
                // report when callback is null.
                if (0 != ret) {
                    if (null != callback) {
                        callback.onRespond(1, 0);
                    }
                }
            }
        } );

        return 0;
    }

    //  发送播放设备指定文件命令
    public int deviceMusicPlayFile( final JL_DevicePath dirPath, final JL_BluetoothRcspRespond callback )
    {
        if (!mRcspState)
            return 12;
        if (-1 == mModeIndex)
            return 0x66;
        // Only the last entry's cluster is sent, and it is read on the calling thread before the
        // post. Path changes made after this call do not affect the request.
        int level = dirPath.mDirs.size();
        int [] clusterBuffer=new int[1];
        clusterBuffer[0] = dirPath.mDirs.get(level -1 ).mClusterIndex;
        mProfileWorkThread.handler().post( new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback, mModeIndex, clusterBuffer);
            }
        });
        return 0;
    }

    //  发送播放设备指定文件命令
    public int deviceMusicPlayFile( final int [ ] pathList, final JL_BluetoothRcspRespond callback ) {
        if (!mRcspState)
            return 12;
        if (-1 == mModeIndex)
            return 0x66;
        // The caller's array is sent as it stands. The Runnable holds the same array, so any
        // change made before the worker runs is sent too.
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback, mModeIndex, pathList);
            }
        });
        return 0;
    }

    //   发送将播放设备切换到前一个设备命令
    public int deviceMusicSetPrevDevice(JL_BluetoothRcspRespond callback)
    {
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL, JL_MUSIC_COMMAND_DEVICE_PREV };
        return sendCommandToDevice(sendBuffer, callback);
    }
    //  发送将播放设备切换到下一个设备的命令
    public int deviceMusicSetNextDevice(JL_BluetoothRcspRespond callback){
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL, JL_MUSIC_COMMAND_DEVICE_NEXT };
        return sendCommandToDevice(sendBuffer, callback);
    }
    //  发送将播放设备切换到指定设备的命令
    public int deviceMusicSetDevice(int deviceIndex, JL_BluetoothRcspRespond callback)
    {
        // deviceIndex is truncated to one byte; JL_MUSIC_DEVICE_USB (2) goes out as 0x02.
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL, JL_MUSIC_COMMAND_DEVICE_SET, (byte) deviceIndex};
        return sendCommandToDevice(sendBuffer, callback);
    }

    //  发送设备设定播放模式命令
    public int deviceMusicSetPlayMode(int playMode, JL_BluetoothRcspRespond callback) {
        byte[] sendBuffer = new byte[]{  JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_MODE, (byte) playMode};
        return sendCommandToDevice(sendBuffer, callback);
    }

    public int deviceMusicSetNextPlayMode(JL_BluetoothRcspRespond callback) {
        // Same layout as deviceMusicSetPlayMode, with JL_SET_NEXT_PLAY_MODE in place of a specific
        // mode.
        byte[] sendBuffer = new byte[]{  JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_MODE, (byte) JL_SET_NEXT_PLAY_MODE};
        return sendCommandToDevice(sendBuffer, callback);
    }


    //播放器命令

    //  发送设备音乐开始播放命令
    public  int deviceMusicPlay(JL_BluetoothRcspRespond callback)  {
        // The play-control commands do not check mRcspState or the mode index here; they return
        // whatever sendCommandToDevice returns.
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL, JL_MUSIC_COMMAND_PLAY};
        return sendCommandToDevice(sendBuffer, callback);
    }
    //  发送设备音乐结束播放命令
    public  int deviceMusicPause(JL_BluetoothRcspRespond callback) {
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL, JL_MUSIC_COMMAND_PAUSE};
        return sendCommandToDevice(sendBuffer, callback);
    }
    //  发送设备播放前一音乐文件命令
    public  int deviceMusicPlayPrev(JL_BluetoothRcspRespond callback) {
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_FILE_CONTROL, JL_MUSIC_COMMAND_FILE_PREV};
        return sendCommandToDevice(sendBuffer, callback);
    }
    //  发送设备播放下一音乐文件命令
    public  int deviceMusicPlayNext(JL_BluetoothRcspRespond callback) {
        byte[] sendBuffer = new byte[]{ JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_FILE_CONTROL, JL_MUSIC_COMMAND_FILE_NEXT};
        return sendCommandToDevice(sendBuffer, callback);
    }


    //  发送设备快进播放音乐命令
    public int deviceMusicPlayForward(JL_BluetoothRcspRespond callback)
    {
        byte[] sendBuffer = new byte[]{  JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL, JL_MUSIC_COMMAND_FORWARD };
        return sendCommandToDevice(sendBuffer, callback);
    }

    //   发送设备退后播放音乐命令
    public  int deviceMusicPlayBackward(JL_BluetoothRcspRespond callback)
    {
        byte[] sendBuffer = new byte[]{  JL_MUSIC_COMMAND_DATA_ASK, getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL, JL_MUSIC_COMMAND_BACKWARD};
        return sendCommandToDevice(sendBuffer, callback);
    }

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();
    private native int  sendGetDirInfoCommand(Object callback, int modIndex, int startIndex, int step, int dirsOnly, int[] path);
    private native int  sendPlayMusicFileRequest(Object callback, int modIndex, int[] filePath);
    private native List<JL_FileInfoItem> getFileInfoItems(byte[] rawData);

    /**
     * Style 1 decodes as GBK and style 0 as UTF-16LE. Any other style returns the fixed text
     * "unicode name". If decoding throws, the exception is swallowed and "unknown name" is
     * returned.
     */
    String getJavaString( byte[] raw, int style){
        String text = "unknown name";
        try {
            if (1 == style)
                text = new String(raw, "gbk");
            else if (0 == style)
                text = new String(raw, "utf-16le");
            else
                text = "unicode name";
        }catch(Exception e){

        }
        return text;
    }

    /**
     * Copies the characters into a new String before building the item. Returns Object rather than
     * JL_FileInfoItem.
     */
    Object  createFileInfoItem(String name, int cluster, int isReg ){
         String fileName = String.copyValueOf(name.toCharArray());
         return new JL_FileInfoItem(fileName,cluster, isReg);
    }
}
