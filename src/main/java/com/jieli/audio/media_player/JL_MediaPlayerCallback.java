package com.jieli.audio.media_player;

import java.util.List;

/**
 * All methods are empty defaults, so a subclass overrides only the events it cares about.
 */
public abstract class JL_MediaPlayerCallback {
    /**
     * 音乐播放
     */
    public void onMusicPlay() {
    }

    /**
     * 音乐暂停
     */
    public void onMusicPause() {
    }

    /**
     * 音乐播放结束
     */
    public void onMusicCompletion() {
    }

    /**
     * 音乐改变
     *
     * @param music 音乐bean类
     */
    public void onMusicChanged(JL_MediaPlayer.Music music) {
    }

    /**
     * 播放模式改变
     *
     * @param play_mode 播放模式
     */
    public void onMusicPlayMode(JL_MediaPlayer.PLAY_MODE play_mode) {
    }

    /**
     * 播放历史列表改变
     *
     * @param info 音乐列表
     */
    public void onMusicHistoryListUpdated(List<JL_MediaPlayer.Music> info) {
    }

    /**
     * 所有歌曲列表改变
     *
     * @param infos 音乐列表
     */
    public void onMusicAllListUpdated(List<JL_MediaPlayer.Music> infos) {
    }

    /**
     * 收藏列表改变
     *
     * @param loveds 音乐列表
     */
    public void onMusicLovedListUpdated(List<JL_MediaPlayer.Music> loveds) {
    }
}
