/*
 * Gson mapping of one playlist in a list response; it has PlaylistDetail's fields minus Likes,
 * Views and TotalDuration, all kept as strings.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class PlaylistSummary {
    @SerializedName("Image")
    public String image;

    @SerializedName("LastModification")
    public String lastModification;

    @SerializedName("Name")
    public String name;

    @SerializedName("Total")
    public String total;

    @SerializedName("Uid")
    public String uid;
}
