/*
 * Draws the home-screen widget for the current song and wires its buttons to the music service.
 * For each widget id, updateWidget picks the station layout for radio items and the regular one
 * otherwise. It binds the previous, next and play/pause taps to service actions and fills in the
 * title, cover and play state from the shared DataHolder. A tap on the widget body opens
 * MainActivity on its player. When no play queue exists yet, it also loads the default playlist.
 */
package com.jaltavik.musiccloud.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.services.MusicService;
import com.music.mp3cloud.R;

import unnamed.AppUtils;

/**
 * Implementation of App Widget functionality.
 */
public class PlayoAppWidget extends AppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Each widget instance is rebuilt the same way from the current shared state.
        for (int appWidgetId : appWidgetIds)
        {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    void updateWidget(Context context, AppWidgetManager appWidgetManager,
                      int appWidgetId)
    {
        // Read once for the layout choice, the null checks and the cover.
        Song song = DataHolder.getCurrentSong();
        RemoteViews views;

        if (song != null)
        {
            switch (song.getType())
            {
                // Radio items get the station layout; every other type, and the no-song case
                // below, use the regular one.
                case Radio:
                    views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget_station);
                    break;
                default:
                    views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget);
            }
        }
        else
        {
            // Without a current song the default layout is used
            views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget);
        }

        MusicService musicService = DataHolder.getMusicService();

        Intent widgetPrevCommand = new Intent(context, MusicService.class);
        widgetPrevCommand
                .setAction("com.jaltavik.music.cloud.PREV");
        // All three buttons use request code 0, yet each gets its own PendingIntent because their
        // actions differ and the action is part of intent matching. FLAG_IMMUTABLE keeps the
        // sender from filling in the intent.
        PendingIntent widgetPendingPrevIntent = PendingIntent.getService(context, 0, widgetPrevCommand, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_prev_button_id, widgetPendingPrevIntent);

        Intent widgetNextCommand = new Intent(context, MusicService.class);
        widgetNextCommand
                .setAction("com.jaltavik.music.cloud.NEXT");
        PendingIntent widgetPendingNextIntent = PendingIntent.getService(context, 0, widgetNextCommand, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_next_button_id, widgetPendingNextIntent);

        Intent widgetPlayPauseCommand = new Intent(context, MusicService.class);
        widgetPlayPauseCommand
                .setAction("com.jaltavik.music.cloud.TOGGLE_PLAYBACK");

        PendingIntent widgetPendingPlayPauseIntent = PendingIntent.getService(context, 0, widgetPlayPauseCommand, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_play_pause, widgetPendingPlayPauseIntent);


        // Loads the default playlist whenever no play queue exists. This happens during a
        // widget update, not only at app start.
        if (DataHolder.getPlayQueue() == null)
        {
            // Loaded through the application context, so the load is tied to the application and
            // not to this receiver's short-lived context.
            AppUtils.loadDefaultPlaylist(context.getApplicationContext());
        }

        if (song != null)
        {
            // The title is read again from DataHolder here, not from the song captured above.
            views.setTextViewText(R.id.appwidget_text, DataHolder.getCurrentSong().getTitle());
        }

        if(song != null)
        {
            String imageUrl = song.getCoverUrl();

            // Takes whatever the shared image loader returns for the cover URL; when that is null,
            // the black-and-white placeholder is shown instead.
            Bitmap bitmap = DataHolder.getImageLoader(DataHolder.getAppContext()).getBitmap(imageUrl);

            views.setImageViewBitmap(R.id.widget_avatar, (bitmap == null) ? BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_bw_100) : bitmap);

        }

        // With no service, the play/pause image is left as the layout defines it.
        if (musicService != null)
        {
            // While music is playing the button shows the pause icon; otherwise it shows the play
            // icon.
            if (musicService.isPlaying())
            {
                if(song != null)
                {
                    views.setImageViewResource(R.id.widget_play_pause, R.drawable.pause_icon);
                }

                views.setImageViewResource(R.id.widget_play_pause, R.drawable.pause_icon);
            }
            else
            {
                views.setImageViewResource(R.id.widget_play_pause, R.drawable.play_icon);
            }
        }

        try
        {
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launchIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
            // The extra asks MainActivity to open its player screen.
            launchIntent.putExtra("to_open_player", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            // The whole widget body is the tap target.
            views.setOnClickPendingIntent(R.id.widget_layout_id, pendingIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // On this exception only a short error toast is shown; the widget is still pushed
            // below, without the body tap target.
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.SomeErrorOccured), Toast.LENGTH_SHORT).show();
        }

        // Nothing reaches the home screen until this call, so every setting above must come before
        // it.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context)
    {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context)
    {
        // Enter relevant functionality for when the last widget is disabled
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        // Only the base behaviour runs, so resizing a widget does not redraw it.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }


}
