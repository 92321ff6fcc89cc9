/*
 * Gson wrapper that maps the JSON "Playlists" array to a list of PlaylistDetail entries.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistDetailResponse {
    @SerializedName("Playlists")
    public List<PlaylistDetail> playlists;
}
