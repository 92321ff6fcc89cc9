/*
 * Reacts to audio focus changes for the shared music service kept in DataHolder. Losing focus,
 * briefly or fully, stops a playing song and records pausedBySystem, and a later focus gain uses
 * that flag to resume. A duck only lowers the volume to 0.1, and a gain restores it to 1.0. Every
 * branch checks that a service exists first, and any other focus code is only logged.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

import com.jaltavik.musiccloud.appdata.DataHolder;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public void onAudioFocusChange(int focusChange) {
        Log.i("AudioFocusChange","Focus changed");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    // Any exception thrown by the service in this branch is printed and swallowed,
                    // so the callback does not throw from here.
                    if(DataHolder.getMusicService()!=null) {
                        DataHolder.getMusicService().setVolume(1.0f);
                        // Music paused by a focus loss plays on, once.
                        if (DataHolder.isPausedBySystem()) {
                            DataHolder.setPausedBySystem(false);
                            DataHolder.getMusicService().resume();
                        }
                        Log.i("AudioFocusChange", "AUDIOFOCUS_GAIN");
                    }
                } catch (Exception e) {
                     e.printStackTrace();
                }
                break;
            // Ducking leaves pausedBySystem untouched, so the next gain only restores full volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (DataHolder.getMusicService() != null) {
                    DataHolder.getMusicService().setVolume(0.1f);
                }
                Log.i("AudioFocusChange","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("AudioFocusChange","AUDIOFOCUS_LOSS_TRANSIENT");
                if(DataHolder.getMusicService()!=null && DataHolder.getCurrentSong()!=null) {
                    // Only a song that is actually playing is stopped and flagged. A song the user
                    // paused stays unflagged, so regaining focus does not start it.
                    if (DataHolder.getMusicService().isPaused() == false) {
                        DataHolder.getMusicService().stopPlayback(false,true);
                        DataHolder.setPausedBySystem(true);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("AudioFocusChange","AUDIOFOCUS_LOSS");
                if(DataHolder.getMusicService()!=null && DataHolder.getCurrentSong()!=null) {
                    if (DataHolder.getMusicService().isPaused() == false) {
                        DataHolder.getMusicService().stopPlayback(false,true);
                        DataHolder.setPausedBySystem(true);
                    }
                }
                break;
        }
    }
}
