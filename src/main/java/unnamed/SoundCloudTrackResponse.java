/*
 * Gson wrapper that maps a "Songs" array to SoundCloudTrack objects, the same key SongListResponse
 * reads.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SoundCloudTrackResponse {
    @SerializedName("Songs")
    public List<SoundCloudTrack> songs;
}
