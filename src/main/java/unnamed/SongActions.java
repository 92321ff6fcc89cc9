/*
 * Static helpers behind song and playlist actions: they turn a song's artist and title into web
 * page or search links opened through ACTION_VIEW intents, start the app's playlist, track and web
 * view screens with their extras, and run two create-playlist dialogs. Both dialogs check a
 * trimmed name for being non-empty and not already taken, then pass it to a creator that strips
 * apostrophes, checks again, enforces a cap of 500 user playlists and stores the playlist in Realm
 * with a random id. Copying from a source playlist depends on its section: radio, category and
 * trending load songs through a Retrofit call, search loads them in PlaylistFetchTask, and any
 * other section copies the source's songs at once. In each case the new playlist is written only
 * after its songs are added, and a toast and two local broadcasts follow. recycleViewTree detaches
 * drawables and children from a view tree.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.ui.AddLocalSongToPlaylistActivity;
import com.jaltavik.musiccloud.ui.AddToPlaylistActivity;
import com.jaltavik.musiccloud.ui.InnerPlaylistActivity;
import com.jaltavik.musiccloud.ui.SystemPlaylistActivity;
import com.jaltavik.musiccloud.ui.SystemSongsActivity;
import com.jaltavik.musiccloud.ui.TracksActivity;
import com.jaltavik.musiccloud.ui.WebviewActivity;
import com.music.mp3cloud.R;

import io.realm.Realm;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Class SongActions.
 */
public class SongActions {

    /**
     * Open song page.
     *
     * @param currentSong the current song
     * @param context     the context
     */
    public static void openSongPage(Song currentSong, Context context) {

        String songPattern;
        String baseUrl = ApiUrls.getSongsSiteUrl();

        // Local songs with a known artist (non-null and not containing "unknown") use the stored
        // artist and title directly. Spaces become underscores, and a run of two spaces is removed
        // outright, so "My  Band" becomes "MyBand". Artist "The Band" with title "Hey You.mp3"
        // gives "The_Band/song/Hey_You/".
        if (currentSong.getType() == PlaylistSource.MediaType.Local && currentSong.getArtistName() != null && !currentSong.getArtistName().contains("unknown")) {

            songPattern = currentSong.getArtistName().trim().replace("  ", "").replace(" ", "_").trim() + "/song/"
                    + currentSong.getTitle().replace(".mp3", "").trim().replace("  ", "").replace(" ", "_").trim() + "/";

        } else {

            // Every other song parses a single string: a radio entry keeps its text in the artist
            // name, and anything else uses the title without ".mp3". Splitting "Artist - Song" on
            // "-" gives ["Artist ", " Song"].
            String songTitle = currentSong.getType() == PlaylistSource.MediaType.Radio ? currentSong.getArtistName() : currentSong.getTitle().replace(".mp3", "");
            String[] parts = songTitle.split("-");

            if (parts.length >= 2) {
                // An all-digit first part is treated as a track number and skipped, so for "01 -
                // Artist - Song" the artist becomes " Artist ".
                String extractedArtist = TextUtils.isDigitsOnly(parts[0].trim()) ? parts[1] : parts[0];

                // The title is everything after the first occurrence of the artist text. For
                // "Artist - Song", indexOf is 0 and the length is 7, so substring(7) yields "-
                // Song", which still carries the separator handed to trimSequence below.
                String extractedTitle = songTitle.substring(extractedArtist.length() + songTitle.indexOf(extractedArtist));

                extractedTitle = AppUtils.trimSequence(extractedTitle, "-", true);

                // Both pieces get the same space handling as the local branch and are joined
                // around "/song/" with a trailing slash.
                songPattern = extractedArtist.trim().replace("  ", "").replace(" ", "_").trim() + "/song/" + extractedTitle.trim().replace("  ", "").replace(" ", "_").trim() + "/";
            } else {
                // With no "-" in the text there is nothing to split into artist and title, so only
                // "/" is appended to the base URL.
                songPattern = "/";
            }

        }

        try {

            // A failure to start the view intent, such as no app handling it, ends in the generic
            // error message rather than an exception.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + songPattern));
            context.startActivity(intent);

        } catch (Exception e) {
            AppUtils.showGenericError(context);
        }

    }

    /**
     * Open song page alt.
     *
     * @param currentSong the current song
     * @param context     the context
     */
    public static void openSongPageAlt(Song currentSong, Context context) {

        String songPattern;
        // Parsing and path building are identical to openSongPage; only the base URL differs,
        // coming from getStreamSiteUrl.
        final String baseUrl = ApiUrls.getStreamSiteUrl();

        if (currentSong.getType() == PlaylistSource.MediaType.Local && currentSong.getArtistName() != null && !currentSong.getArtistName().contains("unknown")) {

            songPattern = currentSong.getArtistName().trim().replace("  ", "").replace(" ", "_").trim() + "/song/"
                    + currentSong.getTitle().replace(".mp3", "").trim().replace("  ", "").replace(" ", "_").trim() + "/";

        } else {

            String songTitle = currentSong.getType() == PlaylistSource.MediaType.Radio ? currentSong.getArtistName() : currentSong.getTitle().replace(".mp3", "");
            String[] parts = songTitle.split("-");

            if (parts.length >= 2) {

                // A leading all-digit part is skipped here too, so "07 - Artist - Song" searches
                // under " Artist ".
                String extractedArtist = TextUtils.isDigitsOnly(parts[0].trim()) ? parts[1] : parts[0];

                String extractedTitle = songTitle.substring(extractedArtist.length() + songTitle.indexOf(extractedArtist));

                extractedTitle = AppUtils.trimSequence(extractedTitle, "-", true);

                songPattern = extractedArtist.trim().replace("  ", "").replace(" ", "_").trim() + "/song/" + extractedTitle.trim().replace("  ", "").replace(" ", "_").trim() + "/";
            } else {
                songPattern = "/";
            }

        }

        try {
            // Errors starting the intent are shown as the generic error message, as in
            // openSongPage.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + songPattern));
            context.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showGenericError(context);
        }

    }

    /**
     * Open song search.
     *
     * @param currentSong the current song
     * @param context     the context
     */
    public static void openSongSearch(Song currentSong, Context context) {

        // A null song shows the generic error and opens nothing.
        if (currentSong == null) {
            AppUtils.showGenericError(context);
            return;
        }

        switch (currentSong.getType()) {

            case Local:

                // A local song without a usable artist falls back to parsing its title the way
                // searchSongOnline does.
                if (currentSong.getArtistName() == null || currentSong.getArtistName().contains("unknown")) {
                    searchSongOnline(currentSong.getTitle(), context);
                } else {

                    String searchUrl = ApiUrls.getRingerUrl();

                    // This branch joins words with underscores, while searchSongOnline joins them
                    // with "+".
                    String artist = currentSong.getArtistName().trim().replace("  ", "").replace(" ", "_").trim();
                    String songTitle = currentSong.getTitle().replace(".mp3", "").trim().replace("  ", "").replace(" ", "_").trim();

                    try {
                        // Artist and song are appended with "&", so they follow whatever query the
                        // ringer URL already carries.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl + "&artist=" + artist + "&song=" + songTitle));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.showGenericError(context);
                    }

                }

                break;

            case Radio:
                // For radio entries the artist name holds the text to parse, matching
                // openSongPage.
                searchSongOnline(currentSong.getArtistName(), context);
                break;

            default:
                searchSongOnline(currentSong.getTitle(), context);
                break;
        }

    }

    /**
     * Search song online.
     *
     * @param songTitle the song title
     * @param context    the context
     */
    public static void searchSongOnline(String songTitle, Context context) {

        // A null title does nothing at all; no error message is shown.
        if (songTitle != null) {

            // Stripping ".mp3" first keeps the file extension out of the song parameter.
            songTitle = songTitle.replace(".mp3", "");

            String searchUrl = ApiUrls.getRingerUrl();

            String[] parts = songTitle.split("-");

            String songSearchUrl;

            if (parts.length >= 2) {

                // As in openSongPage, an all-digit first part is taken as a track number and the
                // second part becomes the artist.
                String extractedArtist = TextUtils.isDigitsOnly(parts[0].trim()) ? parts[1] : parts[0];

                // For "Artist - Song", substring(7) leaves "- Song", which trimSequence receives
                // with "-".
                String extractedTitle = songTitle.substring(extractedArtist.length() + songTitle.indexOf(extractedArtist));

                extractedTitle = AppUtils.trimSequence(extractedTitle, "-", true);

                // For "Artist Name - Song Title" the artist parameter becomes "Artist+Name".
                songSearchUrl = searchUrl + "&artist=" + extractedArtist.trim().replace("  ", "").replace(" ", "+").trim() + "&song=" + extractedTitle.trim().replace("  ", "").replace(" ", "+").trim();

            } else {
                // Without a "-", the whole cleaned title goes in as the artist parameter and no
                // song parameter is sent, so "Song Name" gives "&artist=Song+Name".
                songSearchUrl = searchUrl + "&artist=" + songTitle.trim().replace("  ", "").replace(" ", "+");
            }

            try {
                // A failure to start the browser intent shows the generic error message.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(songSearchUrl));
                context.startActivity(intent);
            } catch (Exception e) {
                AppUtils.showGenericError(context);
            }

        }
    }

    /**
     * Add local song to playlist.
     *
     * @param context the context
     * @param song    the song
     */
    public static void addLocalSongToPlaylist(Context context, Song song) {
        Intent i = new Intent(context, AddLocalSongToPlaylistActivity.class);
        // The song travels as a Parceler wrapper under "songToProcess", so the receiving screen
        // has to unwrap it with Parcels.unwrap.
        i.putExtra("songToProcess", Parcels.wrap(Song.class, song));
        context.startActivity(i);
    }

    /**
     * Adds the song to playlist.
     *
     * @param context the context
     * @param song    the song
     */
    public static void addSongToPlaylist(Context context, Song song) {

        Intent intent = new Intent(context, AddToPlaylistActivity.class);
        // Same extra key and wrapping as addLocalSongToPlaylist; only the target screen differs.
        intent.putExtra("songToProcess", Parcels.wrap(Song.class, song));
        context.startActivity(intent);

    }

    /**
     * Adds the song to playlist from menu.
     *
     * @param context the context
     * @param song    the song
     */
    public static void addSongToPlaylistFromMenu(final Context context, final Song song) {

        // Delegates unchanged; there is no menu-specific behavior.
        addSongToPlaylist(context, song);
    }

    /**
     * Show create playlist dialog.
     *
     * @param context the context
     * @param song    the song
     */
    public static void showCreatePlaylistDialog(final Context context, final Song song) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without a parent because the dialog supplies its own container
        // through setView.
        View promptView = inflater.inflate(R.layout.prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setView(promptView);

        final EditText input = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);

        // The Done action together with single-line input gives the keyboard a Done key, which
        // reaches the editor listener set below.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);

        // The empty OK listener only makes the button exist. The real handler is attached after
        // show(), because a builder listener always dismisses the dialog, and replacing it lets a
        // rejected name keep the dialog open.
        builder.setCancelable(false).setPositiveButton(context.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).setNegativeButton(context.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // getButton returns null until the dialog is shown, so show() must come before the lookup.
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The name is trimmed, so input made only of spaces counts as empty.
                String playlistName = input.getText().toString().trim();

                if (playlistName.length() <= 0) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                } else if (Playlist.findByName(playlistName) != null) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }

                // createPlaylistAndAdd returns nothing, so the dialog closes even when it refuses,
                // for example at the 500-playlist cap, after showing its own toast.
                createPlaylistAndAdd(playlistName, context, song);

                dialog.dismiss();

            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Returning true on a rejected name consumes the
                // action, so the dialog and keyboard stay up for another try.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String playlistName = input.getText().toString().trim();

                    if (playlistName.length() <= 0) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                        return true;
                    } else if (Playlist.findByName(playlistName) != null) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                        return true;
                    }

                    createPlaylistAndAdd(playlistName, context, song);

                    dialog.cancel();

                }
                // Other actions, and the success path after cancel, return false and leave default
                // handling to the field.
                return false;
            }

        });

        InputFilter[] FilterArray = new InputFilter[1];
        // Names longer than 50 characters are cut off while typing, before any check runs.
        FilterArray[0] = new InputFilter.LengthFilter(50);

        input.setFilters(FilterArray);

        // The 200 ms delay lets the field settle in the dialog that has just been shown before the
        // soft keyboard is requested for it.
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        }, 200);

    }

    /**
     * Show create playlist dialog for source.
     *
     * @param context         the context
     * @param sourcePlaylist  the source playlist
     * @param playlistSection the playlist section
     */
    public static void showCreatePlaylistDialogForSource(final Context context, final Playlist sourcePlaylist, final PlaylistSource.PlaylistListType playlistSection) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View promptView = inflater.inflate(R.layout.prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setView(promptView);

        final EditText input = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);

        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);

        // As in showCreatePlaylistDialog, the empty OK listener is replaced after show() so
        // rejected names keep the dialog open.
        builder.setCancelable(false).setPositiveButton(context.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).setNegativeButton(context.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Valid only after dialog.show() above, which creates the buttons.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String playlistName = input.getText().toString().trim();

                if (playlistName.length() <= 0) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                } else if (Playlist.findByName(playlistName) != null) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }

                // The success toast comes once the playlist is stored: for remote sources inside
                // the network callback or the fetch task.
                if (!createPlaylistFromSource(playlistName, context, sourcePlaylist, playlistSection)) {
                    // False means the name or the playlist cap was refused; a toast has already
                    // been shown and the dialog stays open.
                    return;
                }

                dialog.dismiss();

            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String playlistName = input.getText().toString().trim();

                    if (playlistName.length() <= 0) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                        return true;
                    } else if (Playlist.findByName(playlistName) != null) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                        return true;
                    }

                    // Same outcome as the OK button: on false the action is consumed and the
                    // dialog stays.
                    if (!createPlaylistFromSource(playlistName, context, sourcePlaylist, playlistSection)) {
                        return true;
                    }

                    dialog.cancel();

                }

                return false;

            }

        });

        InputFilter[] FilterArray = new InputFilter[1];
        // Same 50-character cap as the other dialog.
        FilterArray[0] = new InputFilter.LengthFilter(50);

        input.setFilters(FilterArray);

        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        }, 200);

    }

    /**
     * Open system playlist.
     *
     * @param context the context
     * @param uid     the uid
     * @param categoryName the category name
     */
    public static void openSystemPlaylist(Context context, String uid, String categoryName) {

        // The intent is built against the application context, while the caller's context starts
        // the activity.
        Intent activityIntent = new Intent(context.getApplicationContext(), SystemPlaylistActivity.class);
        activityIntent.putExtra("UID", uid);
        activityIntent.putExtra("CategoryName", categoryName);
        context.startActivity(activityIntent);
    }

    /**
     * Open inner playlist.
     *
     * @param context the context
     */
    public static void openInnerPlaylist(Context context) {
        Intent i = new Intent(context, InnerPlaylistActivity.class);
        // The screen receives only this boolean flag, with no playlist id.
        i.putExtra("InnerPlaylist", true);
        context.startActivity(i);
    }

    /**
     * Open system songs.
     *
     * @param context            the context
     * @param playlistId         the playlist id
     * @param playlistActivityTitle the playlist activity title
     * @param playlistListType   the playlist list type
     * @param playlistName       the playlist name
     */
    public static void openSystemSongs(Context context, String playlistId, String playlistActivityTitle, PlaylistSource.PlaylistListType playlistListType, String playlistName) {

        Intent activityIntent = new Intent(context.getApplicationContext(), SystemSongsActivity.class);
        activityIntent.putExtra("playlistId", playlistId);

        // A null activity title is sent as an empty string, so the receiver always gets a non-null
        // title extra.
        playlistActivityTitle = playlistActivityTitle == null ? "" : playlistActivityTitle;

        // The list type writes its own extras, so a null playlistListType throws here before
        // anything starts.
        playlistListType.addToIntent(activityIntent);

        activityIntent.putExtra("playlistActivityTitle", playlistActivityTitle);

        activityIntent.putExtra("play_list_name", playlistName);

        context.startActivity(activityIntent);
    }

    /**
     * Open tracks.
     *
     * @param context    the context
     * @param startPlay  the start play
     * @param playlistId the playlist id
     * @param pageTitle  the page title
     * @param listSource the list source
     */
    public static void openTracks(Context context, boolean startPlay, long playlistId, String pageTitle, PlaylistSource.ListSource listSource) {

        Intent activityIntent = new Intent(context.getApplicationContext(), TracksActivity.class);
        activityIntent.putExtra("IS_START_PLAY", startPlay);
        // The id is put as a long, so the receiver has to read it with getLongExtra.
        activityIntent.putExtra("PLAY_LIST_ID", playlistId);
        activityIntent.putExtra("title_page", pageTitle);
        // The list source adds its own extras; a null listSource throws before the activity
        // starts.
        listSource.addToIntent(activityIntent);
        context.startActivity(activityIntent);
    }

    /**
     * Open webview.
     *
     * @param context the context
     * @param url     the url
     * @param title   the title
     */
    public static void openWebview(Context context, String url, String title) {

        Intent activityIntent = new Intent(context.getApplicationContext(), WebviewActivity.class);
        // The URL is passed as given, with no parsing or checking.
        activityIntent.putExtra("web_view_link", url);
        activityIntent.putExtra("title", title);
        context.startActivity(activityIntent);
    }

    /**
     * Releases the drawables and child views of the given view tree.
     *
     * @param view the view
     */
    public static void recycleViewTree(View view) {

        // A null view returns at once, which also ends the recursion for empty child slots.
        if (view == null) {
            return;
        }

        try {

            if (view.getBackground() != null) {
                // Clearing the callback detaches the background drawable from this view.
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                // setImageResource(0) drops the current image drawable from the ImageView.
                if (((ImageView) view).getDrawable() != null) {
                    ((ImageView) view).setImageResource(0);
                }
            }

            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException; its children come from an adapter.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {

                // Children are visited before removeAllViews runs, while they are still reachable
                // through getChildAt.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleViewTree(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();

            }
        } catch (Exception e) {
            // An exception is only printed, so the tree may be left partly released.
            e.printStackTrace();
        }

    }

    // This function will allow you to process the creation of a new Playlist.

    /**
     * Creates the playlist and add.
     *
     * @param playlistName the playlist name
     * @param context      the context
     * @param song         the song
     */
    private static void createPlaylistAndAdd(String playlistName, Context context, final Song song) {

        // Apostrophes are removed, so "Rock 'n' Roll" is stored as "Rock n Roll". A name made only
        // of apostrophes becomes empty, which is why the checks below run again.
        playlistName = playlistName.replace("'", "");

        final String name = playlistName;

        if (name.length() == 0) {
            AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_NameYourPlaylist));
            return;
        } else if (Playlist.findByName(name) != null) {
            AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            return;
        }

        long playlistsCount = Playlist.CountUserPlaylists();

        // With 500 or more user playlists the new one is refused, so at most 500 can be created
        // through this path.
        if (playlistsCount >= 500L) {

            // The limit text is formatted with the same 500 used in the check.
            AppUtils.showToast(context, String.format(context.getString(R.string.PlaylistsLimit), 500));

            return;
        }

        Realm realm = null;

        try {

            // Positions are repaired before the count is read, so the new playlist's position
            // follows the existing ones.
            Playlist.RepairPositions();

            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The id is random between the playlist count plus 1000 and 100000000,
                    // inclusive. With 4 playlists the range is 1004 to 100000000.
                    final int randomId = randomInRange(Playlist.GetAllByPositionAsc().size() + 1000, 100000000);
                    // Position is the count plus one, which appends the playlist at the end; it is
                    // stored with type "USER".
                    Playlist newPlaylist = new Playlist(Long.valueOf(randomId), name, Playlist.GetAllByPositionAsc().size() + 1, "USER");

                    realm.copyToRealm(newPlaylist);

                }

            });

            // The counter broadcast goes out through the application context once the transaction
            // has committed.
            LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));

            if (song != null) {

                // The stored playlist is fetched back by name, which the checks above keep unused
                // by any other playlist, and the song is added to that stored copy.
                Playlist PlaylistItem = Playlist.findByName(name);

                PlaylistItem.addNewSong(song, context);

                AppUtils.showToast(context, context.getString(R.string.AddToMyPlayListPage_Added));

            }else{
                // When there is no song, a refresh broadcast goes out instead of a toast.
                try {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));

                }catch (Exception e) {

                    Log.e("SETPLAYLISTADAPTER", e.toString());
                }
            }


        } catch (Exception e) {
            // A failure while storing is only printed, and the user sees no message.
            e.printStackTrace();
        } finally {
            // The Realm instance is closed in every case, including after an exception.
            if (realm != null) {
                realm.close();
            }
        }

    }

    /**
     * Creates the playlist from source.
     *
     * @param playlistName      the playlist name
     * @param context           the context
     * @param sourcePlaylist    the source playlist
     * @param playlistSection   the playlist section
     * @return false when the name or the playlist cap refuses it
     */
    private static boolean createPlaylistFromSource(String playlistName, Context context, final Playlist sourcePlaylist, final PlaylistSource.PlaylistListType playlistSection) {
        // Apostrophe removal and the checks below match createPlaylistAndAdd, but each refusal
        // returns false so the dialog can stay open.
        playlistName = playlistName.replace("'", "");

        final String name = playlistName;

        if (name.length() == 0) {
            AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_NameYourPlaylist));
            return false;
        } else if (Playlist.findByName(name) != null) {
            AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            return false;
        }

        long playlistsCount = Playlist.CountUserPlaylists();

        // Same cap as createPlaylistAndAdd: 500 or more user playlists refuses.
        if (playlistsCount >= 500L) {

            AppUtils.showToast(context, String.format(context.getString(R.string.PlaylistsLimit), 500));

            return false;
        }

        try {

            // Positions are repaired before the count is read, so the new position is the count
            // plus one.
            Playlist.RepairPositions();

            // The id and playlist are built now, in memory only; they are written to Realm later,
            // after the songs are added, and for remote sections that happens inside the callback
            // or task.
            final int randomId = randomInRange(Playlist.GetAllByPositionAsc().size() + 1000, 100000000);
            final Playlist newPlaylist = new Playlist(Long.valueOf(randomId), name, Playlist.GetAllByPositionAsc().size() + 1, "USER");

            String uid = sourcePlaylist.getUid();

            // The source section chooses how songs are loaded: radio through getItemDetails,
            // category and trending through getPlaylistSongs, search through PlaylistFetchTask,
            // and any other section by copying the source's songs directly.
            if (playlistSection == PlaylistSource.PlaylistListType.RADIO) {

                // enqueue runs the call off the main thread and, on Android, delivers the callback
                // on the main thread, so the toast and Realm work below run there.
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getItemDetails(uid).enqueue(new Callback<SoundCloudTrackResponse>() {

                    @Override
                    public void onResponse(Call<SoundCloudTrackResponse> call, Response<SoundCloudTrackResponse> response) {

                        // An error status has no body, and no playlist is created.
                        if (response.body() == null) {
                            return;
                        }

                        final List<SoundCloudTrack> trackObjects = response.body().songs;

                        Realm realm = null;

                        try {

                            realm = Realm.getDefaultInstance();

                            ArrayList<Song> songsList = new ArrayList<Song>();

                            Song localSong;

                            for (SoundCloudTrack track : trackObjects) {

                                // A track whose uid is already stored reuses that Song, so no
                                // duplicate row is created.
                                localSong = realm.where(Song.class).equalTo("uid", track.uid).findFirst();

                                if (localSong == null) {

                                    // A new track becomes a Song with id 0 and the new playlist's
                                    // id. Its duration is passed through unchanged, while the
                                    // category branch multiplies seconds by 1000.
                                    Song song = new Song(Long.valueOf(0), track.uid, track.createdAt, "SoundCloudSong", track.uid, "", track.title, track.duration, track.artworkUrl,
                                            track.streamUrl, track.permalinkUrl, "", track.title, sourcePlaylist.getUid(), songsList.size() + 1, newPlaylist.getId());

                                    song.setLocalType();

                                    newPlaylist.addNewSong(song, context);
                                } else {

                                    newPlaylist.addNewSong(localSong, context);
                                }

                            }

                            // The playlist is copied into Realm only after all songs are added, so
                            // the stored copy includes them. The source image is copied only when
                            // it is non-null and non-empty.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    if (sourcePlaylist.getImage() != null && !sourcePlaylist.getImage().isEmpty()) {
                                        newPlaylist.setImage(sourcePlaylist.getImage());
                                    }

                                    realm.copyToRealm(newPlaylist);
                                }

                            });

                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }

                        // Success feedback comes only after a body arrives and the write finishes;
                        // with no body nothing is stored and no message is shown.
                        AppUtils.showToast(context, "Added as playlist successfully!");

                        // Both broadcasts follow each successful copy: the counter through the
                        // application context and the refresh through the caller's context.
                        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));

                        try {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));

                        } catch (Exception e) {

                            Log.e("SETPLAYLISTADAPTER", e.toString());
                        }

                    }

                    @Override
                    public void onFailure(Call<SoundCloudTrackResponse> call, Throwable t) {

                    }

                });

            } else if (playlistSection == PlaylistSource.PlaylistListType.CATEGORY || playlistSection == PlaylistSource.PlaylistListType.TRENDING) {

                // Category and trending sections share the playlist-songs endpoint and the same
                // import steps.
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getPlaylistSongs(uid).enqueue(new Callback<SongListResponse>() {

                    @Override
                    public void onResponse(Call<SongListResponse> call, Response<SongListResponse> response) {

                        if (response.body() == null) {
                            return;
                        }

                        final List<SongInfo> songs = response.body().songs;

                        Realm realm = null;

                        try {

                            realm = Realm.getDefaultInstance();

                            Song localSong;

                            for (SongInfo song : songs) {

                                // Songs already stored under the same uid are reused instead of
                                // created again.
                                localSong = realm.where(Song.class).equalTo("uid", song.uid).findFirst();

                                if (localSong == null) {

                                    // Duration arrives in seconds and is stored times 1000, for
                                    // example 215 becomes 215000. The 1000L operand makes the
                                    // product a long, so it cannot overflow int.
                                    Song newSong = new Song(Long.valueOf(0), song.uid, song.lastModification, song.soundCloudSong, song.resourceUniqueId, song.artistName,
                                            song.songName, song.durationInSeconds * 1000L, song.coverUrl, song.streamUrl, song.songUrl, song.uploaderUrl, song.title, sourcePlaylist.getUid(), 0,
                                            newPlaylist.getId());

                                    newPlaylist.addNewSong(newSong, context);
                                } else {

                                    newPlaylist.addNewSong(localSong, context);
                                }

                            }

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    if (sourcePlaylist.getImage() != null && !sourcePlaylist.getImage().isEmpty()) {
                                        newPlaylist.setImage(sourcePlaylist.getImage());
                                    }

                                    // Written after the loop so the stored playlist carries every
                                    // added song.
                                    realm.copyToRealm(newPlaylist);
                                }

                            });

                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }

                        AppUtils.showToast(context, "Added as playlist successfully!");

                        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));

                        try {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));

                        } catch (Exception e) {

                            Log.e("SETPLAYLISTADAPTER", e.toString());
                        }

                    }

                    @Override
                    public void onFailure(Call<SongListResponse> call, Throwable t) {

                        // A network failure is only logged; nothing is stored and the dialog has
                        // already closed.
                        Log.e("ERROR GETDATA", t.getMessage());

                    }

                });

            } else if (playlistSection == PlaylistSource.PlaylistListType.SEARCH) {

                String trackObjectUrl = null;

                try {
                    // The request URL combines the source uid, a random key from DataHolder and a
                    // limit of 199 items; a failure while building it is only printed and the task
                    // is still started.
                    trackObjectUrl = ApiUrls.server("https://api.soundcloud.com/playlists/") + sourcePlaylist.getUid() + "?client_id=" + DataHolder.getRandomSoundCloudKey() + "&limit=199";
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // The task fetches off the main thread and imports in onPostExecute, which stores
                // the playlist.
                new PlaylistFetchTask(context, newPlaylist, sourcePlaylist).execute(new String[]{trackObjectUrl});

            } else {

                // Any other section already holds its songs, so they are added at once and the
                // playlist is stored without a network call.
                for (Song oldsong : sourcePlaylist.getSongs()) {
                    newPlaylist.addNewSong(oldsong, context);
                }

                Realm realm = null;

                try {

                    realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            if (sourcePlaylist.getImage() != null && !sourcePlaylist.getImage().isEmpty()) {
                                newPlaylist.setImage(sourcePlaylist.getImage());
                            }

                            // The write happens synchronously here, so the toast below always
                            // follows a completed copy unless an exception is thrown.
                            realm.copyToRealm(newPlaylist);

                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }

                AppUtils.showToast(context, "Added as playlist successfully!");

                LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));

                try {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));

                } catch (Exception e) {

                    Log.e("SETPLAYLISTADAPTER", e.toString());
                }

            }
        } catch (Exception e) {
            // Any exception here is only printed, and the method still reports success.
            e.printStackTrace();
        }

        // True means only that the name and cap checks passed. For remote sections the playlist
        // may still never be stored if the response fails or has no body.
        return true;

    }

    /**
     * Random in range.
     *
     * @param min the min
     * @param max the max
     * @return the int
     */
    public static int randomInRange(int min, int max) {
        // Equal or reversed bounds throw IllegalArgumentException instead of returning a value.
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        // Both ends are included: nextInt(n) yields 0 to n-1, so with min 1004 and max 100000000,
        // n is 99998997 and the result runs from 1004 to 100000000. A new Random is made on every
        // call.
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Does nothing.
     *
     * @param context the context
     */
    public static void refreshPlaylists(Context context) {

    }

    /**
     * Does nothing.
     *
     * @param context  the context
     * @param songsIds the songs ids
     */
    public static void refreshPlaylist(Context context, Long songsIds) {

    }

    /**
     * Does nothing.
     *
     * @param context the context
     */
    public static void refreshSongs(Context context) {
    }

    /**
     * Does nothing.
     *
     * @param context the context
     */
    public static void refreshTracks(Context context) {
    }

    /**
     * Does nothing.
     *
     * @param context the context
     */
    public static void refreshWebview(Context context) {
    }

    /**
     * Does nothing.
     *
     * @param context the context
     */
    public static void refreshRadio(Context context) {

    }

    /**
     * The Class PlaylistFetchTask.
     */
    static class PlaylistFetchTask extends AsyncTask {

        /**
         * The context.
         */
        Context context;

        /**
         * The source playlist.
         */
        Playlist sourcePlaylist;

        /**
         * The target playlist.
         */
        Playlist targetPlaylist;

        /**
         * Instantiates a new playlist fetch task.
         *
         * @param context     the context
         * @param newPlaylist the new playlist
         * @param playlist    the playlist
         */
        PlaylistFetchTask(Context context, Playlist newPlaylist, Playlist playlist) {

            // The task keeps the same Playlist objects it is given; targetPlaylist is the unsaved
            // playlist from createPlaylistFromSource and is written only in importFetchedSongs.
            sourcePlaylist = playlist;
            targetPlaylist = newPlaylist;
            this.context = context;

        }

        /**
         * Fetch playlist.
         *
         * @param urls the urls
         * @return the response
         */
        protected HttpResponse fetchPlaylist(String... urls) {

            // Only the first URL is fetched, with null as the second argument.
            return HttpFetcher.fetchResponse(urls[0], null);

        }

        /**
         * Import fetched songs.
         *
         * @param result the result
         */
        protected void importFetchedSongs(HttpResponse result) {

            // Only a result whose status code is 200 is imported. Its body is handed to the parser as
            // the response text. A failed fetch (null) or any other result leaves the new playlist
            // uncreated.
            if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {

                Realm realm = null;

                try {

                    realm = Realm.getDefaultInstance();

                    // The parser turns the response text into Song objects, using the task's
                    // context.
                    List<Song> songs = SoundCloudParser.parseTrackObject(result.getBody(), this.context);

                    Song localSong;

                    for (Song song : songs) {

                        // A song already stored under the same uid is reused instead of copied.
                        localSong = realm.where(Song.class).equalTo("uid", song.getUid()).findFirst();

                        if (localSong == null) {
                            // New songs are rebuilt from the parsed fields with id 0, position 0
                            // and playlist id 0.
                            Song newSong = new Song(Long.valueOf(0), song.getUid(), song.getLastModification(), song.getSoundCloudSong(), song.getResourceUniqueId(), song.getArtistName(),
                                    song.getSongName(), song.getDurationInSong(), song.getCoverUrl(), song.getStreamUrl(), song.getSongUrl(), song.getUploaderUrl(), song.getTitle(), sourcePlaylist.getUid(), 0,
                                    Long.valueOf(0));

                            targetPlaylist.addNewSong(newSong, context);

                        } else {

                            targetPlaylist.addNewSong(localSong, context);
                        }

                    }

                    // The target playlist is written only after every song is added, with the
                    // source image when it is non-empty.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            if (sourcePlaylist.getImage() != null && !sourcePlaylist.getImage().isEmpty()) {
                                targetPlaylist.setImage(sourcePlaylist.getImage());
                            }

                            realm.copyToRealm(targetPlaylist);
                        }

                    });

                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }

                // This toast and the broadcasts below run only when the fetch returned status 200.
                AppUtils.showToast(context, "Added as playlist successfully!");

                LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));

                try {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));

                } catch (Exception e) {

                    Log.e("SETPLAYLISTADAPTER", e.toString());
                }

            }

        }

        /**
         * On post execute.
         *
         * @param result the result object
         */
        @Override
        protected void onPostExecute(Object result) {

            // onPostExecute runs on the main thread, so the Realm writes and toast happen there.
            // The cast holds because doInBackground returns what fetchPlaylist gives, an
            // HttpResponse or null.
            importFetchedSongs((HttpResponse) result);

            super.onPostExecute(result);
        }

        /**
         * Do in background.
         *
         * @param urls the URLs
         * @return the object
         */
        @Override
        protected Object doInBackground(Object[] urls) {

            // The cast to String[] succeeds because execute was given a String[], which becomes
            // this varargs array itself. This runs on a worker thread.
            return fetchPlaylist((String[]) urls);
        }

    }

}
