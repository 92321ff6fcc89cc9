package com.jaltavik.musiccloud.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jaltavik.musiccloud.appdata.DataHolder;

import java.util.Date;

import unnamed.ImageLoader;

public class NotificationService extends Service {
    private Handler handler;
    private Runnable pollTask;
    private ImageLoader notifier;

    public NotificationService() {
    }

    /**
     * True only when the app has been unseen for at least the start delay and the last
     * notification is at least one reminder interval old. A start delay of 0 turns notifications
     * off.
     */
    private boolean shouldNotify(Context context) {
        //check date service interval
        long notificationDelay = DataHolder.getNotificationStartMs(context);

        if (notificationDelay == 0)
            return false;

        // The millisecond settings are floored to whole minutes; 150000 ms gives 2 minutes.
        long notificationStartMinutes = notificationDelay / 1000 / 60;
        long serviceInterval = DataHolder.getNotificationReminderMs(context) / 1000 / 60;
        Date lastSeen = DataHolder.getLastSeenDate(context);
        Date lastShow = DataHolder.getLastNotificationShow(context);

        Date today = new Date();
        long diff = today.getTime() - lastSeen.getTime();
        // Elapsed time is truncated to whole minutes, so 119 seconds counts as 1.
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
                    if (shouldNotify(getApplicationContext())) {
                        Thread uiThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        uiThread.start();
                    }
                } finally {
                    // Re-posting in finally keeps the one-minute poll going even if shouldNotify
                    // throws.
                    handler.postDelayed(pollTask, 60000);
                }
            }
        };
        handler.postDelayed(pollTask, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startPolling();
        notifier = new ImageLoader(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes every pending poll post, so the runnable stops re-posting after destruction.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after the process is killed.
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

    public Context getContext() {
        return this;
    }
}
