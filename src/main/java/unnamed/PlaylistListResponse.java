/*
 * Gson wrapper that maps the JSON "Playlists" array to a list of PlaylistSummary entries.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistListResponse {
    @SerializedName("Playlists")
    public List<PlaylistSummary> playlists;
}
