/*
 * Gson mapping of one playlist entry, with each field filled from the capitalized JSON key in its
 * annotation; every value, counts such as Likes, Views and Total included, is kept as a string.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class PlaylistDetail {
    @SerializedName("Image")
    public String image;

    @SerializedName("LastModification")
    public String lastModification;

    @SerializedName("Likes")
    public String likes;

    @SerializedName("Name")
    public String name;

    @SerializedName("Total")
    public String total;

    @SerializedName("TotalDuration")
    public String totalDuration;

    @SerializedName("Uid")
    public String uid;

    @SerializedName("Views")
    public String views;
}
