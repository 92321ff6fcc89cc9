/*
 * Pauses playback when audio would switch to the speaker: either the headset is unplugged (state
 * 0) or the system sends audio-becoming-noisy. In both cases it stops through the shared
 * MusicService and marks the pause as system-made in DataHolder, but only when a service and a
 * current song exist and playback is not already paused.
 */
package com.jaltavik.musiccloud.applistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.jaltavik.musiccloud.appdata.DataHolder;

public class HeadsetIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // -1 is the fallback when the extra is missing, and it lands in the default branch.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null && !DataHolder.getMusicService().isPaused()) {
                        DataHolder.getMusicService().stopPlayback(false, true);
                        // Recording the flag lets other code tell this pause apart from one the
                        // user made.
                        DataHolder.setPausedBySystem(true);
                    }
                    Log.d("MusicIntentReceiver", "Headset is unplugged");
                    break;
                case 1:
                    Log.d("MusicIntentReceiver", "Headset is plugged");
                    break;
                default:
                    Log.d("MusicIntentReceiver", "I have no idea what the headset state is");
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))  {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null && !DataHolder.getMusicService().isPaused()) {
                DataHolder.getMusicService().stopPlayback(false,true);
                DataHolder.setPausedBySystem(true);
            }
        }
    }
}
