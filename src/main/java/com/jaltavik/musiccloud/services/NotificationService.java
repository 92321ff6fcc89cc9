/*
 * Posts a reminder notification for the current song once the user has been away long enough.
 * onCreate starts a Handler loop on the main thread that wakes every 60 seconds. When DataHolder
 * holds a current song and shouldNotify allows it, a new thread builds and posts the notification,
 * loading the cover bitmap through the service's ImageLoader. The timing comes from four stored
 * values: the start delay, the reminder interval, the last time an activity was seen and the last
 * time a reminder was shown, which showReminder updates.
 */
package com.jaltavik.musiccloud.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import java.util.Date;

import unnamed.ImageLoader;

public class NotificationService extends Service {
    private Handler handler;
    private Runnable pollTask;
    private ImageLoader imageLoader;

    public NotificationService() {
    }

    /**
     * Returns true only when the time since the user was last seen reaches the start delay and the
     * time since the last reminder reaches the reminder interval, both compared in whole minutes.
     * Example: a start delay of 3,600,000 ms is 60 minutes and an interval of 86,400,000 ms is
     * 1,440 minutes. Last seen 90 minutes ago and last shown 1,500 minutes ago gives true; last
     * shown 1,000 minutes ago gives false.
     */
    private boolean shouldNotify(Context context) {
        //check date service interval
        long notificationDelay = DataHolder.getNotificationStartMs(context);

        // A start delay of zero turns reminders off.
        if (notificationDelay == 0)
            return false;

        // Integer division truncates, so 119,999 ms counts as 1 minute.
        long notificationStartMinutes = notificationDelay / 1000 / 60;
        long serviceInterval = DataHolder.getNotificationReminderMs(context) / 1000 / 60;
        Date lastSeen = DataHolder.getLastSeenDate(context);
        Date lastShow = DataHolder.getLastNotificationShow(context);

        Date today = new Date();
        long diff = today.getTime() - lastSeen.getTime();
        long diffShow = (today.getTime() - lastShow.getTime()) / (60 * 1000);

        long diffMinutes = diff / (60 * 1000);

        return diffMinutes >= notificationStartMinutes && diffShow >= serviceInterval;
    }

    private void startPolling() {
        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                try {
                    final Song song = DataHolder.getCurrentSong();
                    if (song != null && shouldNotify(getApplicationContext())) {
                        // The cover is fetched on this thread, off the main thread.
                        Thread reminderThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                showReminder(song);
                            }
                        });
                        reminderThread.start();
                    }
                } finally {
                    // Rescheduled in finally so a failing check does not end the loop. The next
                    // check comes 60,000 ms later whether or not a reminder was posted.
                    handler.postDelayed(pollTask, 60000);
                }
            }
        };
        handler.postDelayed(pollTask, 0);
    }

    /**
     * Posts one reminder of the song last played. A tap opens MainActivity, whose BaseActivity
     * plays the song at its queue index (its 1-based position - 1, as MusicService.onBind reads it).
     */
    private void showReminder(Song song) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction("com.jaltavik.musiccloud.Notification1");
        intent.putExtra("notificationData", song.getTitle());
        intent.putExtra("notificationDataSongPosition", song.getPosition() - 1);
        // Request code 0 and the fixed action make every reminder share one PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest song's extras.
        PendingIntent pending = PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel MusicService posts its player notification on.
        String channelId = "msoft_notification_channel_id";
        // Notification channels exist only from API 26 (O); on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, song.getTitle(), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
                .setSmallIcon(R.drawable.notif_logo_play)
                .setLargeIcon(imageLoader.getBitmap(song.getCoverUrl()))
                .setContentTitle(song.getTitle())
                .setContentIntent(pending)
                .setAutoCancel(true);

        // Stored as the notification goes up, so the next one waits a reminder interval.
        DataHolder.setLastNotificationShow(getContext());
        // The fixed id 2 means each new reminder replaces the previous one instead of stacking.
        NotificationManagerCompat.from(getContext()).notify(2, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The first poll is posted, not run, so it executes after onCreate returns, by which time
        // imageLoader is already set for showReminder.
        startPolling();
        imageLoader = new ImageLoader(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so a null one on restart changes nothing.
        return START_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the service itself, used as the Context for intents, notifications and the
     * ImageLoader.
     */
    public Context getContext() {
        return this;
    }
}
