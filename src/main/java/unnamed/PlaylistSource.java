/*
 * Groups the enums for media, sync, playback and list kinds. PlaylistListType and ListSource carry
 * themselves through an Intent as their name under a fixed extra key, and their fromIntent reads
 * it back.
 */
package unnamed;

import android.content.Intent;

public final class PlaylistSource {

    public enum MediaType {
        SoundCloudSong, Local, Radio, User
    }

    public enum SyncStatus {
        NEW, UPDATE, DELETE
    }

    public enum RepeatMode {
        None, One, All
    }

    public enum PlayerState {
        Play, Pause
    }

    public enum ResourceType {
        GENRE
    }

    public enum PlaylistPlayAction {
        All, Shuffle, Cover
    }

    public enum PlaylistListType {
        TRENDING, CATEGORY, RADIO, SEARCH, LIKE;

        /**
         * The extra key shared by addToIntent and fromIntent; the value is the enum's name().
         */
        private static final String KEY = "playlist_list_type";

        public void addToIntent(Intent intent) {
            intent.putExtra(KEY, name());
        }

        /**
         * An intent holding "RADIO" gives RADIO; a missing extra throws IllegalStateException.
         */
        public static PlaylistListType fromIntent(Intent intent) {
            String name = intent.getStringExtra(KEY);
            if (name == null) {
                throw new IllegalStateException("No playlist list type in the intent");
            }
            // A name that matches no constant, such as "radio", makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name);
        }
    }

    public enum ListSource {
        PLAYLIST_SYSTEM, PLAYLIST_USER, FAVORITE, HISTORY;

        private static final String KEY = "list_source";

        public void addToIntent(Intent intent) {
            intent.putExtra(KEY, name());
        }

        public static ListSource fromIntent(Intent intent) {
            String name = intent.getStringExtra(KEY);
            if (name == null) {
                throw new IllegalStateException("No list source in the intent");
            }
            return valueOf(name);
        }
    }
}
