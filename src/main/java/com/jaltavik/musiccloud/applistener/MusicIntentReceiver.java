/*
 * Maps media-button key presses to the shared MusicService: play/pause toggles, and separate
 * pause, play, next and previous keys are handled; the headset hook key is ignored. Only key-down
 * events act, so one press triggers one action rather than one for down and another for up.
 * Nothing happens when no MusicService is registered in DataHolder. Any exception thrown while
 * handling, for example from missing extras, is printed and swallowed, so the broadcast never
 * crashes the process.
 */
package com.jaltavik.musiccloud.applistener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import com.jaltavik.musiccloud.appdata.DataHolder;

public class MusicIntentReceiver extends WakefulBroadcastReceiver {
    private int receiverState = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DataHolder.getMusicService() == null) {
            return;
        }

        try {

            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The decision is based on what the service reports right now, so
                            // pressing twice pauses and then resumes.
                            if (DataHolder.getMusicService().isPlaying()) {
                                DataHolder.getMusicService().stopPlayback(true, true);
                            } else {
                                DataHolder.getMusicService().resume();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            DataHolder.getMusicService().stopPlayback(true, true);
                            break;
                        // Intentionally left without an action.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            DataHolder.getMusicService().resume();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            DataHolder.getMusicService().playNext(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            DataHolder.getMusicService().playPrevious();
                            break;
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
