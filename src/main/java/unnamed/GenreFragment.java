/*
 * Shows the genres stored in Realm and, when none are stored yet, fetches them from the music API
 * first. onActivityCreated resolves the resource type, counts the stored genres, and either binds
 * them at once or enqueues the API call. A successful response inserts new genres or updates those
 * whose last modification changed, then binds the full set; a failed call binds whatever is
 * already stored. Tapping a row opens the matching system playlist through SongActions.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.entities.Genre;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenreFragment extends BaseFragment {

    /**
     * Null means newInstance did not set it; onActivityCreated then tries the data_resource_type
     * intent extra.
     */
    private PlaylistSource.ResourceType resourceType = null;

    private GenreAdapter genreAdapter;
    private RealmResults<Genre> genres;
    private GenreSelectionListener listener;

    public static GenreFragment newInstance(PlaylistSource.ResourceType resourceType) {
        GenreFragment fragment = new GenreFragment();
        // Stored in a field rather than in arguments, so a fragment the system recreates starts
        // with null here and falls back to the intent extra.
        fragment.resourceType = resourceType;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement GenreSelectionListener; otherwise attaching fails with
            // ClassCastException.
            listener = (GenreSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (resourceType == null) {
            try {

                // A missing bundle or extra, or a name outside the enum, throws and is printed,
                // and resourceType stays null; an empty string skips valueOf.
                String strResourceType = getActivity().getIntent().getExtras().getString("data_resource_type");
                if (!strResourceType.isEmpty()) {
                    resourceType = PlaylistSource.ResourceType.valueOf(strResourceType);
                }
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }

        // This Realm is opened only to count genres and is closed at once; the count decides
        // between fetching and binding.
        Realm realm = null;
        int total = 0;
        try {
            realm = Realm.getDefaultInstance();
            total = realm.where(Genre.class).findAll().size();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // Zero stored genres triggers the network fetch; with one or more stored, no refresh is
        // requested and the stored rows are bound.
        if (total == 0) {
            ApiClients.getMusicApiRetrofit().create(MusicApi.class).getGenres().enqueue(new Callback<PlaylistListResponse>() {
                @Override
                public void onResponse(Call<PlaylistListResponse> call, Response<PlaylistListResponse> response) {
                    // A null body writes nothing and binds no adapter.
                    if (response.body() != null) {
                        final List<PlaylistSummary> playlists = response.body().playlists;
                        Realm realm = null;
                        try {
                            realm = Realm.getDefaultInstance();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    for (PlaylistSummary p : playlists) {
                                        Genre genre = new Genre(p.uid, p.name, p.total, p.lastModification, p.image);
                                        Genre existingGenre = null;
                                        try {
                                            // Query errors are swallowed, which leaves
                                            // existingGenre null, so the genre is inserted as new.
                                            existingGenre = realm.where(Genre.class).equalTo("uid", p.uid).findFirst();
                                        } catch (Exception ex) {

                                        }


                                        if (existingGenre == null) {
                                            realm.copyToRealm(genre);
                                        } else {
                                            // Stored rows are updated only when lastModification
                                            // differs; an equal stamp skips all four setters and
                                            // leaves image, name and total as stored.
                                            if (!existingGenre.getLastModification().equals(genre.getLastModification())) {
                                                existingGenre.setImage(genre.getImage());
                                                existingGenre.setLastModification(genre.getLastModification());
                                                existingGenre.setName(genre.getName());
                                                existingGenre.setTotal(genre.getTotal());

                                            }
                                        }
                                    }

                                    // Queried inside the transaction after all the writes, so the
                                    // adapter sees inserted and updated genres alike.
                                    genres = realm.where(Genre.class).findAll();

                                    if (genres != null) {
                                        genreAdapter = new GenreAdapter(getActivity(), genres);
                                        GenreFragment.this.setListAdapter(genreAdapter);
                                    }

                                }
                            });
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }

                        }
                    }

                }

                @Override
                public void onFailure(Call<PlaylistListResponse> call, Throwable t) {
                    Realm realm = null;
                    try {
                        realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                // On failure nothing is written; the transaction only queries and
                                // binds what is already stored.
                                genres = realm.where(Genre.class).findAll();

                                if (genres != null) {
                                    genreAdapter = new GenreAdapter(getActivity(), genres);
                                    GenreFragment.this.setListAdapter(genreAdapter);
                                }
                            }
                        });
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            });
        } else {
            try {
                realm = Realm.getDefaultInstance();
                genres = realm.where(Genre.class).findAll();

                if (genres != null) {
                    genreAdapter = new GenreAdapter(getActivity(), genres);
                    setListAdapter(genreAdapter);
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes genres directly, so the adapter must show rows in the same order as
        // these results.
        Genre genre = genres.get(position);
        SongActions.openSystemPlaylist(getActivity(), genre.getUid(), genre.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (genreAdapter != null) {
            // Frees the adapter's image cache once the fragment is destroyed.
            genreAdapter.clearImageCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so this fragment no longer refers to the host activity.
        listener = null;
    }

    public interface GenreSelectionListener {
    }
}
