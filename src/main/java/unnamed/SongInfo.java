/*
 * Gson mapping of one song record: names, artwork, page and stream URLs, and a Uid.
 * DurationInSeconds maps to the only numeric field, a boxed Long that stays null when the key is
 * absent; the other values, SoundCloudSong included, are strings.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class SongInfo {
    @SerializedName("ArtistName")
    public String artistName;

    @SerializedName("CoverUrl")
    public String coverUrl;

    @SerializedName("DurationInSeconds")
    public Long durationInSeconds;

    @SerializedName("LastModification")
    public String lastModification;

    @SerializedName("ResourceUniqueId")
    public String resourceUniqueId;

    @SerializedName("SongName")
    public String songName;

    @SerializedName("SongUrl")
    public String songUrl;

    @SerializedName("SoundCloudSong")
    public String soundCloudSong;

    @SerializedName("StreamUrl")
    public String streamUrl;

    @SerializedName("Title")
    public String title;

    @SerializedName("UploaderUrl")
    public String uploaderUrl;

    @SerializedName("Uid")
    public String uid;

}
