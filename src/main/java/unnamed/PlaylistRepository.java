/*
 * Process-wide holder of one Realm instance with query helpers for Playlist objects. The Realm is
 * opened once through Realm.getDefaultInstance on the thread that first calls getInstance, and
 * nothing here closes it. A Realm is bound to the thread that opened it, so its queries and
 * results belong to that thread. The three getInstance overloads differ only in what the first
 * caller passes, and the Application argument goes unused. Lookups by id or name leave out status
 * "DELETE"; lookups by uid and type do not.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;

import com.jaltavik.musiccloud.entities.Playlist;

import io.realm.Realm;
import io.realm.RealmResults;

// realm remains open
public class PlaylistRepository {
    private static PlaylistRepository instance = null;

    private final Realm realm;

    public PlaylistRepository(Application application) {
        this.realm = Realm.getDefaultInstance();
    }

    public static PlaylistRepository getInstance(Fragment fragment) {
        if (instance == null) {
            instance = new PlaylistRepository(fragment.getActivity().getApplication());
        }

        return instance;
    }

    public static PlaylistRepository getInstance(Activity activity) {
        if (instance == null) {
            instance = new PlaylistRepository(activity.getApplication());
        }

        return instance;
    }

    public static PlaylistRepository getInstance(Application application) {
        if (instance == null) {
            instance = new PlaylistRepository(application);
        }

        return instance;
    }

    /**
     * Returns null until one of the getInstance overloads has run.
     */
    public static PlaylistRepository getExistingInstance() {
        return instance;
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * Moves this Realm to the latest committed data, so later queries see writes made elsewhere.
     */
    public void refresh() {
        realm.refresh();
    }

    /**
     * findFirst returns null when no playlist has this uid.
     */
    public Playlist findPlaylistByUid(String uid) {
        return realm.where(Playlist.class).equalTo("uid", uid).findFirst();
    }

    /**
     * Live results for every playlist whose uid is any of the given values.
     */
    public RealmResults<Playlist> findPlaylistsByUids(String[] uids) {
        return realm.where(Playlist.class)
                .in("uid", uids)
                .findAll();
    }

    public RealmResults<Playlist> findPlaylistsByType(String type) {
        return realm.where(Playlist.class).equalTo("type", type).findAll();
    }

    public Playlist findPlaylistById(Long id) {
        return realm.where(Playlist.class).equalTo("id", id).notEqualTo("status", "DELETE").findFirst();
    }

    public Playlist findPlaylistByName(String name) {
        return realm.where(Playlist.class).equalTo("name", name).notEqualTo("status", "DELETE").findFirst();
    }
}
