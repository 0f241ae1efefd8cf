/*
 * Groups a track's fields in MusicInfo, a value whose fields are set once by its constructor and
 * only read afterwards; the outer class holds no state.
 */
package com.jieli.bluetooth.box.framework;

/**
 * Holds what JL_MusicPlayer plays: a track's location, title, artist and duration (ms).
 */
public class JL_MusicLoader {

    /**
     * Static nested, so a MusicInfo is created without any JL_MusicLoader instance.
     */
    public static class MusicInfo {
        private String url;
        private String title;
        private String artist;
        private int duration;

        public MusicInfo(String url, String title, String artist, int duration) {
            this.url = url;
            this.title = title;
            this.artist = artist;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public int getDuration() {
            return duration;
        }
    }
}
