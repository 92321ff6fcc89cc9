/*
 * Loads system playlists and hands them to one SystemPlaylistsAdapter. reloadPlaylists picks the
 * source by listType. The TRENDING and RADIO answers arrive through Retrofit callbacks; they are
 * turned into Playlist rows numbered from 1 and upserted into Realm by storeAndShow. CATEGORY
 * reads a Genre row, and SEARCH fetches on its own thread and posts the result back to the main
 * thread. Every path ends in showPlaylists, which drops null rows, sorts genre lists and builds or
 * refreshes the adapter. The Realm opened in onActivityCreated gates both load entry points, and
 * every Realm read and write goes through it until onDestroy closes it.
 */
package com.jaltavik.musiccloud.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Genre;
import com.jaltavik.musiccloud.entities.Playlist;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.ApiClients;
import unnamed.BaseFragment;
import unnamed.HttpFetcher;
import unnamed.MusicApi;
import unnamed.PlaylistDetail;
import unnamed.PlaylistDetailResponse;
import unnamed.PlaylistPreview;
import unnamed.PlaylistPreviewResponse;
import unnamed.PlaylistSource;
import unnamed.SoundCloudParser;
import unnamed.SystemPlaylistsAdapter;
import unnamed.HttpResponse;
import unnamed.ApiUrls;

/**
 * Lists the system playlists of one list type through SystemPlaylistsAdapter: trending playlists,
 * a genre's playlists (CATEGORY, genre uid in userId), radio items, SoundCloud playlists for the
 * saved search term, or liked playlists. The list spinner shows while a load runs.
 */
public class SystemPlaylistsFragment extends BaseFragment {

    /**
     * Selects the branch in reloadPlaylists, and for CATEGORY it also turns on sorting in
     * showPlaylists; newInstance sets it before the fragment is attached.
     */
    public PlaylistSource.PlaylistListType listType;

    /**
     * Read only by the CATEGORY branch; when no stored Genre has this uid, the list is shown empty
     * and no request is made.
     */
    public String userId;

    /**
     * Built by the first showPlaylists and then only refreshed through updatePlaylists, so null
     * means nothing has been shown yet.
     */
    private SystemPlaylistsAdapter adapter;

    /** The term of the last SEARCH load. */
    private String searchedTerm;

    /**
     * Opened in onActivityCreated and closed in onDestroy; rows shown by the adapter are read
     * through it.
     */
    private Realm realm;

    /** Marker for the screens that host this fragment; it declares no callbacks. */
    public interface Listener {
    }

    /**
     * Only the list type is set here; for CATEGORY the caller must also set userId before
     * onActivityCreated runs the first load.
     */
    public static SystemPlaylistsFragment newInstance(PlaylistSource.PlaylistListType type) {
        SystemPlaylistsFragment fragment = new SystemPlaylistsFragment();
        fragment.listType = type;
        return fragment;
    }

    /**
     * The Realm must be open before the forced load, because reloadPlaylists and searchPlaylists
     * return at once while realm is null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        realm = Realm.getDefaultInstance();
        reloadPlaylists(true);
    }

    /**
     * Closing the Realm here comes after every use in this class, since the rows the adapter holds
     * are read through this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearImageCache();
        }
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * The search tab is searched from the other tab too, so when it comes into view it loads again
     * if the saved term has changed since its last load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && listType == PlaylistSource.PlaylistListType.SEARCH && getActivity() != null
                && !TextUtils.equals(searchedTerm, savedSearchTerm(getActivity()))) {
            searchPlaylists();
        }
    }

    /**
     * Redraws the rows already shown when an adapter exists; before the first show it falls
     * through to a full load.
     */
    public void reloadPlaylists() {
        reloadPlaylists(false);
    }

    /**
     * With force the rows are loaded again from the list type's source; otherwise the rows already
     * shown are redrawn. Before onActivityCreated nothing happens, since that loads anyway.
     */
    public void reloadPlaylists(boolean force) {
        if (realm == null) {
            return;
        }
        // A null adapter means there is nothing to redraw, so even an unforced call goes on to
        // load.
        if (!force && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
        switch (listType) {
            case TRENDING:
                setListShown(false);
                // Android Retrofit runs enqueue callbacks on the main thread, so storeAndShow can
                // use this fragment's Realm directly.
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getTrendings().enqueue(new Callback<PlaylistDetailResponse>() {
                    @Override
                    public void onResponse(Call<PlaylistDetailResponse> call, Response<PlaylistDetailResponse> response) {
                        List<Playlist> rows = new ArrayList<>();
                        if (response.body() != null && response.body().playlists != null) {
                            for (PlaylistDetail detail : response.body().playlists) {
                                // The position is the row's 1-based place in the served list, so
                                // the first detail gets 1 and the third gets 3; "TRENDING" tags
                                // the stored row.
                                rows.add(new Playlist(detail.uid, detail.lastModification, detail.name, detail.likes,
                                        detail.totalDuration, detail.total, detail.image, detail.views, "TRENDING", rows.size() + 1));
                            }
                        }
                        storeAndShow(rows);
                    }

                    @Override
                    public void onFailure(Call<PlaylistDetailResponse> call, Throwable t) {
                        // A failed call shows an empty list and leaves stored rows untouched.
                        showPlaylists(new ArrayList<Playlist>());
                    }
                });
                break;
            case CATEGORY:
                // This is a synchronous query on the main-thread Realm, so no spinner is shown
                // when the genre is missing.
                Genre genre = realm.where(Genre.class).equalTo("uid", userId).findFirst();
                if (genre == null) {
                    showPlaylists(new ArrayList<Playlist>());
                    return;
                }
                setListShown(false);
                // The callback can run twice: with the stored rows, then after a fetch.
                genre.getAllPlaylists(getActivity(), playlists -> showPlaylists(playlists));
                break;
            case RADIO:
                setListShown(false);
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getAllItems().enqueue(new Callback<PlaylistPreviewResponse>() {
                    @Override
                    public void onResponse(Call<PlaylistPreviewResponse> call, Response<PlaylistPreviewResponse> response) {
                        List<Playlist> rows = new ArrayList<>();
                        if (response.body() != null && response.body().items != null) {
                            for (PlaylistPreview item : response.body().items) {
                                // Radio previews carry no modification time, likes, duration or
                                // views, so the row gets "" and "0". Because lastModification is
                                // "" on both sides, a radio row stored once is never overwritten
                                // by storeAndShow.
                                rows.add(new Playlist(item.uid, "", item.title, "0", "0", item.count,
                                        item.artworkUrl, "0", "RADIO", rows.size() + 1));
                            }
                        }
                        storeAndShow(rows);
                    }

                    @Override
                    public void onFailure(Call<PlaylistPreviewResponse> call, Throwable t) {
                        showPlaylists(new ArrayList<Playlist>());
                    }
                });
                break;
            case SEARCH:
                // The spinner is handled inside searchPlaylists, because an empty term returns
                // there before any load starts.
                searchPlaylists();
                break;
            default:
                // LIKE: there is no source of liked playlists, so the list stays empty.
                showPlaylists(new ArrayList<Playlist>());
                break;
        }
    }

    /**
     * Swaps in an empty unmanaged list; before the first show there is no adapter and nothing
     * happens.
     */
    public void clearPlaylists() {
        if (adapter != null) {
            adapter.updatePlaylists(new RealmList<Playlist>());
        }
    }

    /**
     * Searches SoundCloud playlists for the term saved under "SearchedTerm" on a worker thread,
     * since HttpFetcher blocks. An empty term shows an empty list.
     */
    public void searchPlaylists() {
        final Context context = getActivity();
        if (realm == null || context == null) {
            return;
        }
        final String term = savedSearchTerm(context);
        // The term is recorded even when it is empty. An unchanged empty term then does not
        // trigger another search in setUserVisibleHint.
        searchedTerm = term;
        if (term == null || term.isEmpty()) {
            showPlaylists(new ArrayList<Playlist>());
            return;
        }
        setListShown(false);
        // rows stays empty unless a 200 answer parses, so a network error, another status or bad
        // JSON all end in an empty list.
        new Thread(() -> {
            List<Playlist> rows = new ArrayList<>();
            try {
                // The term is URL-encoded as UTF-8, so "a b" is sent as "a+b". The query asks for
                // up to 199 playlists, with DataHolder.getRandomSoundCloudKey() as client_id.
                HttpResponse response = HttpFetcher.fetchResponse(ApiUrls.server("https://api.soundcloud.com/playlists?client_id=") + DataHolder.getRandomSoundCloudKey() + "&limit=199&q=" + URLEncoder.encode(term, "UTF-8"), null);
                if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    rows = SoundCloudParser.parsePlaylists(new JSONArray(response.getBody()));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            final List<Playlist> found = rows;
            // The fragment may have been detached during the fetch; then the result is dropped.
            // showPlaylists also checks isAdded.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showPlaylists(found));
            }
        }).start();
    }

    /** The term DataHolder.setSearchedTerm saved. */
    private static String savedSearchTerm(Context context) {
        // Returns "" when nothing was saved, which searchPlaylists treats as an empty search.
        return context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("SearchedTerm", "");
    }

    /**
     * Upserts the rows by uid as Genre.getAllPlaylists does (a stored row is updated when its
     * lastModification differs), then shows the stored rows in the served order.
     */
    private void storeAndShow(final List<Playlist> playlists) {
        // A Retrofit answer can arrive after the fragment is detached, when the Realm may already
        // be closed.
        if (!isAdded()) {
            return;
        }
        final List<Playlist> stored = new ArrayList<>();
        // executeTransaction runs the block synchronously, so stored is complete when
        // showPlaylists runs.
        realm.executeTransaction(r -> {
            for (Playlist playlist : playlists) {
                Playlist row = r.where(Playlist.class).equalTo("uid", playlist.getUid()).findFirst();
                // The match is by uid. For example, a served row whose lastModification is "2"
                // overwrites a stored row with "1", while equal values keep the stored row
                // unchanged even if its other fields differ. Position and type tag are kept from
                // the first store.
                if (row == null) {
                    row = r.copyToRealm(playlist);
                } else if (!TextUtils.equals(row.getLastModification(), playlist.getLastModification())) {
                    row.setLastModification(playlist.getLastModification());
                    row.setName(playlist.getName());
                    row.setLike(playlist.getLike());
                    row.setTotal(playlist.getTotal());
                    row.setTotalDuration(playlist.getTotalDuration());
                    row.setImage(playlist.getImage());
                    row.setViews(playlist.getViews());
                }
                // The managed row, new or existing, is collected in the served order, so the list
                // shows the Realm copies and not the unmanaged ones.
                stored.add(row);
            }
        });
        showPlaylists(stored);
    }

    /**
     * A genre's playlists are ordered by the key the sort menu stored; null rows (unparsable search
     * results) are skipped.
     */
    private void showPlaylists(List<Playlist> playlists) {
        if (!isAdded()) {
            return;
        }
        // Copying also gives a mutable list that can be sorted in place.
        List<Playlist> sorted = new ArrayList<>();
        for (Playlist playlist : playlists) {
            if (playlist != null) {
                sorted.add(playlist);
            }
        }
        if (listType == PlaylistSource.PlaylistListType.CATEGORY) {
            // Only genre lists are reordered; the other types keep the order of their source.
            Collections.sort(sorted, this::compareBySortKey);
        }
        // The adapter takes a RealmList; this one is unmanaged and only wraps the rows.
        RealmList<Playlist> rows = new RealmList<>();
        rows.addAll(sorted);
        // The first call creates the adapter and attaches it to the ListFragment; later calls
        // replace its rows. setListShown(true) then hides the spinner in both cases.
        if (adapter == null) {
            adapter = new SystemPlaylistsAdapter(getActivity(), rows, listType, false);
            setListAdapter(adapter);
        } else {
            adapter.updatePlaylists(rows);
        }
        setListShown(true);
    }

    /** Newest first by default; the counters sort highest first, names alphabetically. */
    private int compareBySortKey(Playlist a, Playlist b) {
        // The stored key is read on every comparison; a null key becomes "null" and falls to the
        // newest-first default.
        switch (String.valueOf(DataHolder.getLastModifiedKey())) {
            case "NAME":
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            case "LIKES_COUNTER":
                // The arguments are swapped to sort highest first: with a likes of "12" and b
                // likes of "7", Long.compare(7, 12) is negative, so a comes first.
                return Long.compare(toCount(b.getLike()), toCount(a.getLike()));
            case "NUMBER_OF_VIEWS":
                return Long.compare(toCount(b.getViews()), toCount(a.getViews()));
            default:
                // Both values are compared as text, and null becomes "null".
                return String.valueOf(b.getLastModification()).compareTo(String.valueOf(a.getLastModification()));
        }
    }

    /**
     * Non-numeric or null counters count as 0; for example, "1.2k" or null sorts as 0.
     */
    private static long toCount(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
