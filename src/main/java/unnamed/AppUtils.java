/*
 * Static helpers used across the app: list header toggling, digit normalization and text
 * formatting, unit and screen measurements, keyboard and toast control, search history kept in the
 * default Realm, widget refresh broadcasts, drawable tinting and asset loading, and setup of a
 * default play queue. The class holds no state of its own. Shared data comes from DataHolder's
 * static accessors and from the default Realm instance, which getSearchHistory and saveSearchQuery
 * each open and close within the call. formatTrackTime passes its output through normalizeDigits,
 * and showGenericError goes through showToast, so their results follow those methods' rules.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.SearchHistoryItem;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.widgets.PlayoAppWidget;
import com.music.mp3cloud.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * The string ends with an empty q= parameter, so callers append the query text directly after
     * it. It is a public non-final static, so any code can replace it at runtime.
     */
    public static String SUGGEST_URL = ApiUrls.server("http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&format=5&alt=json&q=");


    /**
     * Rebuilds the "no items" title header on a list. Any existing title header is removed first,
     * then one is added back only when isEmpty is true. A null listView does nothing, and failures
     * while inflating or adding the header are logged and swallowed.
     */
    public static void setEmptyListHeader(Context context, ListView listView, boolean isEmpty) {

        if (listView != null) {

            // The title layout is looked up by id inside the list, so this removal targets only
            // that header and not other header views.
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));
            }

            // A header is added only to an empty list and only when none remain, so a list that
            // keeps some other header gets no title.
            if (isEmpty && listView.getHeaderViewsCount() == 0) {
                try {
                    View header = View.inflate(context, R.layout.fragment_play_list_title, null);

                    final TextView playlistTitle = (TextView) header.findViewById(R.id.playlistTitle);
                    playlistTitle.setText(context.getString(R.string.MainPage_NoItemsToShow));

                    // Passing false for isSelectable keeps the placeholder header from being
                    // clicked or selected like a list item.
                    listView.addHeaderView(header, null, false);

                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }

        }
    }

    /**
     * Replaces each character of the two ten-digit sets below with the ASCII digit written beside
     * it, and the separator character at the end with a period. Every replacement is one character
     * for one character, so the string length never changes. A null text throws
     * NullPointerException at the first replaceAll.
     */
    public static String normalizeDigits(String text) {

        String fixed = text;

        fixed = fixed.replaceAll("١", "1");
        fixed = fixed.replaceAll("٢", "2");
        fixed = fixed.replaceAll("٣", "3");
        fixed = fixed.replaceAll("٤", "4");
        fixed = fixed.replaceAll("٥", "5");
        fixed = fixed.replaceAll("٦", "6");
        fixed = fixed.replaceAll("٧", "7");
        fixed = fixed.replaceAll("٨", "8");
        fixed = fixed.replaceAll("٩", "9");
        fixed = fixed.replaceAll("٠", "0");

        // A second set of digit characters with different code points from the set above, so each
        // needs its own replacement.
        fixed = fixed.replaceAll("۱", "1");
        fixed = fixed.replaceAll("۲", "2");
        fixed = fixed.replaceAll("۳", "3");
        fixed = fixed.replaceAll("۴", "4");
        fixed = fixed.replaceAll("۵", "5");
        fixed = fixed.replaceAll("۶", "6");
        fixed = fixed.replaceAll("۷", "7");
        fixed = fixed.replaceAll("۸", "8");
        fixed = fixed.replaceAll("۹", "9");
        fixed = fixed.replaceAll("۰", "0");

        fixed = fixed.replaceAll("٫", ".");

        return fixed;
    }

    /**
     * Lower-cases the whole text, then upper-cases the first letter at the start, after a
     * whitespace or after a period. "hELLO wORLD.fOO" gives "Hello World.Foo". A non-letter does
     * not end the search, so "2nd" gives "2Nd". A null text gives an empty string.
     */
    public static String capitalizeWords(String text) {
        if (text == null)
            return "";
        char[] chars = text.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            // found records that the current word already has its capital. Digits and other
            // symbols leave it unchanged.
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i] == '.') {
                // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Builds the check URL by inserting clientId into the check_client_id_url resource with
     * String.format and wrapping it with ApiUrls.server, then decides by the response status code
     * alone.
     */
    public static boolean isClientIdValid(String clientId, Context context) {
        try {
            HttpResponse res = HttpFetcher.fetchResponse(ApiUrls.server(String.format(context.getString(R.string.check_client_id_url), clientId)), null);
            // 401 gives false. Any other positive status code gives true. Zero, a negative code or any
            // exception gives false.
            if (res.getStatusCode() == 401) return false;
            if (res.getStatusCode() > 0) return true;

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return false;
    }

    /**
     * Scales by densityDpi over the baseline density of 160, so 10dp at 480 dpi gives 30px. The
     * float cast keeps the ratio from being integer-divided.
     */
    public static float dpToPx(float dp, Context context) {
        return (float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT * dp;
    }

    /**
     * Inverse of the float dpToPx: at 480 dpi, 30px gives 10dp.
     */
    public static float pxToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Integer variant that uses the platform conversion and rounds to the nearest pixel. At
     * density 1.5, 3dp is 4.5 and rounds to 5.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Formats the duration as minutes:seconds, with the seconds taken as the remainder after whole
     * minutes, so 125,000 ms gives "2:05". Minutes are capped at 60 while the seconds still come
     * from the full value, so 3,725,000 ms gives "60:05".
     */
    public static String formatTrackTime(long milliSeconds) {
        long max = TimeUnit.MILLISECONDS.toMinutes(milliSeconds);
        if (max > 60) max = 60;
        // "0%d" is chosen for seconds under 10 and "%d" otherwise. String.format uses the default
        // locale, which may print digits in another script, and normalizeDigits turns those back
        // into ASCII.
        return normalizeDigits(String.format("%d:"
                        + ((TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))) < 10 ? "0%d" : "%d")
                , max,
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        ));
    }

    /**
     * Appends albumId to the external album-art content URI. A null albumId throws
     * NullPointerException when it is unboxed to long.
     */
    public static Uri albumArtUri(Long albumId) {
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * Returns every stored search history item, newest date first.
     */
    public static RealmResults<SearchHistoryItem> getSearchHistory() {

        Realm db = null;
        try {
            db = Realm.getDefaultInstance();

            return db.where(SearchHistoryItem.class)
                    .findAll().sort("date", Sort.DESCENDING);

        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Both screen-size helpers fill a fresh DisplayMetrics from the default display and return one
     * dimension in pixels.
     */
    public static int getScreenHeight(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. If the resource is not found,
     * the id is 0 and the method returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Errors, such as a null activity, are logged instead of thrown.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Reports whether an active network exists and is connected. No active network gives false.
     */
    public static boolean isNetworkAvailable() {

        // without an application context the network is reported as available
        if (DataHolder.getAppContext() == null) return true;

        ConnectivityManager connectivityManager = (ConnectivityManager) DataHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
    }

    /**
     * Stores the trimmed query in search history inside one Realm transaction, so the duplicate
     * check, the deletion and the insert happen together. A null query throws before the Realm is
     * opened.
     */
    public static void saveSearchQuery(final String query) {

        final String trimmed = query.trim();

        Realm db = null;

        try {

            db = Realm.getDefaultInstance();

            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<SearchHistoryItem> list = realm.where(SearchHistoryItem.class).findAll();

                    for (SearchHistoryItem item : list) {
                        // Matching ignores case, and the early return leaves the stored text as it
                        // was. Saving "Rock" after "rock" keeps "rock" and only refreshes its
                        // date.
                        if (item.getText().toLowerCase().equals(trimmed.toLowerCase())) {
                            item.updateDate();
                            return;
                        }
                    }

                    // The cap applies only when exactly 10 items are stored. The item removed is
                    // the oldest by date.
                    if (list.size() == 10) {

                        SearchHistoryItem item = realm.where(SearchHistoryItem.class).sort("date", Sort.ASCENDING).findFirst();
                        item.deleteFromRealm();
                    }

                    // A new item keeps the trimmed text with its original letter case.
                    SearchHistoryItem trimmedItem = new SearchHistoryItem(trimmed);
                    realm.copyToRealm(trimmedItem);
                }
            });
        } finally {
            if (db != null) db.close();
        }
    }

    public static void showGenericError(Context context) {
        // The message is read from context before showToast runs, so here a null context throws
        // instead of being ignored.
        showToast(context, context.getString(R.string.SomeErrorOccured));
    }

    /**
     * Focus is requested first, and the soft keyboard is shown only if the view accepted it. Any
     * error is logged.
     */
    public static void showKeyboard(AutoCompleteTextView editView, Context context) {
        try {
            if (editView.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Posts the toast to the main looper after 100 ms, so the method can be called from any
     * thread. The toast appears at the top, centred, 10 px down. A null context does nothing.
     */
    public static void showToast(final Context context, final String message) {
        if (context != null) {
            try {

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                        toast.show();
                        // Clears every pending callback on this handler. Each call creates its own
                        // handler, so only that call's posts are affected.
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 100);

            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * Repeatedly strips whole copies of sequence from the start and, unless leadingOnly is true,
     * from the end too. trimSequence("--a--", "-", false) gives "a"; with leadingOnly true it
     * gives "a--".
     */
    public static String trimSequence(String text, String sequence, boolean leadingOnly) {
        while (text.startsWith(sequence)) {
            text = text.substring(sequence.length());
        }
        if (leadingOnly) return text;

        while (text.endsWith(sequence)) {
            text = text.substring(0, text.length() - sequence.length());
        }
        return text;
    }

    public static void logEvent(String category, String action, String label, String value, Context context) {
    }

    /**
     * Broadcasts an APPWIDGET_UPDATE intent addressed to the widget provider class, carrying the
     * ids of every placed widget of that provider. A null context does nothing, and errors are
     * logged.
     */
    public static void sendWidgetUpdate(Context context) {

        if (context != null) {
            try {

                Intent updateIntent = new Intent(context, PlayoAppWidget.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, PlayoAppWidget.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

                context.sendBroadcast(updateIntent);

            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * Parses color, for example "#RRGGBB", and sets a color matrix filter on pic itself, then
     * returns the same instance. The alpha row passes the source alpha through, while the RGB rows
     * ignore the source and use constant offsets built from the color's channels. An unparseable
     * color makes Color.parseColor throw IllegalArgumentException.
     */
    public static Drawable tintDrawable(Drawable pic, String color) {
        int selectedColor = Color.parseColor(color);
        float[] array = {
                0, 0, 0, 0, (0xff0000 & selectedColor) / 65535,
                0, 0, 0, 0, (0xff00 & selectedColor) / 255,
                0, 0, 0, 0, selectedColor & 0xff,
                0, 0, 0, 1, 0
        };
        pic.setColorFilter(new ColorMatrixColorFilter(array));
        return pic;
    }

    /**
     * Loads the fixed-uid playlist only when nothing is current; the check is repeated before
     * assigning. context must be the DataHolder instance, or the cast fails and is logged.
     */
    public static void loadDefaultPlaylist(final Context context) {

        try {
            if (DataHolder.getPlayQueue() == null) {
                PlaylistRepository repository = PlaylistRepository.getInstance((DataHolder) context);

                Playlist defaultPlaylist = repository.findPlaylistByUid("580c2eea-40bd-4d7d-96fa-8375f729a138");

                if (defaultPlaylist != null) {


                    List<Song> songs = defaultPlaylist.getSongs();


                    // A playlist with no songs is skipped, since songs.get(0) below needs at least
                    // one song.
                    if (songs != null && songs.size() != 0) {

                        // The song list is cast to ArrayList, so a different List implementation
                        // throws ClassCastException, which the outer catch logs.
                        PlaylistTracks tracks = new PlaylistTracks(
                                (ArrayList<Song>) songs,
                                defaultPlaylist.getName(),
                                defaultPlaylist.getId(),
                                defaultPlaylist.getUid());

                        if (DataHolder.getPlayQueue() == null) {

                            DataHolder.setPlayQueue(tracks);
                            DataHolder.setCurrentSong(songs.get(0));

                            // When the music service exists, it is set to index 0 and reloads its
                            // current song, so playback follows the new queue. Without the
                            // service, only DataHolder's state changes.
                            if (DataHolder.getMusicService() != null) {
                                DataHolder.getMusicService().setCurrentIndex(0);
                                DataHolder.getMusicService().reloadCurrentSong();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Abbreviates the count with at most one decimal: 1,500 gives "1.5K", 2,000,000 gives "2M" and
     * 1,000 gives "1K". Below 1,000, negatives included, the plain number is returned.
     */
    public static String formatCount(long count) {

        if (count >= 1000000) {
            return String.valueOf(new DecimalFormat("##.#").format(count / 1000000.0)) + "M";
        } else if (count >= 1000) {
            return String.valueOf(new DecimalFormat("##.#").format(count / 1000.0)) + "K";
        } else {
            return String.valueOf(count);
        }
    }

    /**
     * Each version check compares the running API level with a fixed platform version code.
     */
    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Decodes assets/drawable/<asset> into a BitmapDrawable. A null context gives null, and so
     * does a missing asset, whose IOException is logged.
     */
    public static Drawable loadAssetDrawable(final Context context, String asset) {

        if (context == null) return null;

        try {

            return new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeStream(new BufferedInputStream(context.getResources().getAssets().open("drawable/" + asset))));

        } catch (OutOfMemoryError error) {
            // After an OutOfMemoryError, garbage collection is requested and the image loader's
            // memory cache is cleared before returning null.
            Runtime.getRuntime().gc();
            if (context == null) return null;

            DataHolder.getImageLoader(context).clearMemoryCache();
            return null;
        } catch (IOException ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return null;
    }

    /**
     * Walks the services reported by ActivityManager and matches on the class's full name. On
     * newer platform versions, getRunningServices lists only the caller's own services.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the separator only between elements: ["a","b","c"] with "," gives "a,b,c". One element
     * comes back alone, an empty list gives "", and a null element is appended as "null".
     */
    public static String joinStrings(ArrayList<String> source, String separator) {

        StringBuilder builder = new StringBuilder();
        for (int index = 0, size = source.size(); index < size; index++) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append(source.get(index));
        }

        return builder.toString();
    }

    /**
     * Array version with the same joining rules as the list version.
     */
    public static String joinStrings(String[] source, String separator) {

        StringBuilder builder = new StringBuilder();
        for (int index = 0, size = source.length; index < size; index++) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append(source[index]);
        }

        return builder.toString();
    }

    /**
     * Returns a fixed 66 whatever the context.
     */
    public static int getPlayerHeightOffset(Context context){

        return 66;
    }
}
