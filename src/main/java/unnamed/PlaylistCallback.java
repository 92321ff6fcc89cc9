/*
 * Callback that hands loaded playlists to the receiver as one list.
 */
package unnamed;

import com.jaltavik.musiccloud.entities.Playlist;

import java.util.List;

public interface PlaylistCallback {
    void onPlaylistsReceived(List<Playlist> playlists);
}
