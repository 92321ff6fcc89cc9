/*
 * Gson mapping of one preview entry from an Items array; every field, Count included, is a string.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class PlaylistPreview {
    @SerializedName("Artwork_url")
    public String artworkUrl;

    @SerializedName("Count")
    public String count;

    @SerializedName("Title")
    public String title;

    @SerializedName("Uid")
    public String uid;
}
