/*
 * Gson wrapper that maps the JSON "Songs" array to a list of SongInfo objects.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SongListResponse {
    @SerializedName("Songs")
    public List<SongInfo> songs;
}
