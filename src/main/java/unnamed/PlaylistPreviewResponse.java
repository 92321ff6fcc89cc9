/*
 * Gson wrapper that maps the JSON "Items" array to a list of PlaylistPreview objects.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistPreviewResponse {
    @SerializedName("Items")
    public List<PlaylistPreview> items;
}
