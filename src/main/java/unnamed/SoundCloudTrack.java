/*
 * Gson mapping of one track, keyed mostly in snake_case apart from the capitalized Uid; duration
 * is a boxed Long left null when absent, and the rest are strings.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class SoundCloudTrack {
    @SerializedName("Uid")
    public String uid;
    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("duration")
    public Long duration;

    @SerializedName("title")
    public String title;

    @SerializedName("artwork_url")
    public String artworkUrl;

    @SerializedName("permalink_url")
    public String permalinkUrl;

    @SerializedName("stream_url")
    public String streamUrl;

}
