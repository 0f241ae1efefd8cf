/*
 * Turns media-button broadcasts into calls on one shared MediaSession callback, which must be set
 * through the static setter before buttons have any effect. Only key releases are acted on, so
 * each press leads to a single call. The next, previous, pause and play keys map to the matching
 * callback method, and other keys or actions are ignored.
 */
package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class ActionBroadcastReceiver extends BroadcastReceiver {
    private String tag = getClass().getSimpleName();

    /**
     * Static, so every instance of this receiver uses the same callback; while it is null,
     * onReceive returns at once.
     */
    private static MediaSessionCompat.Callback callback;

    public static void setCallback(MediaSessionCompat.Callback callback) {
        ActionBroadcastReceiver.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    callback.onSkipToNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    callback.onSkipToPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    callback.onPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    callback.onPlay();
                    break;
                default:
                    break;
            }
        }
    }
}
