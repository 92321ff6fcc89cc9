/*
 * Gson model for the JSON that MusicApi.getAdmobConfig returns. Each field is filled from the key
 * named in its @SerializedName, and the getters only return the stored values. A key missing from
 * the JSON leaves its int field at 0 and its String field at null.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class AdmobConfig {
    @SerializedName("admobEnable")
    private int admobEnabled;
    @SerializedName("youtube_api_key")
    private int youtubeApiKey;
    @SerializedName("small")
    private int smallAdSize;
    @SerializedName("tag1")
    private String firstTag;
    @SerializedName("tag2")
    private String secondTag;
    @SerializedName("tag3")
    private int thirdTag;
    @SerializedName("tag10")
    private String tenthTag;

    public String getTenthTag() {
        return tenthTag;
    }

    public int getYoutubeApiKey() {
        return youtubeApiKey;
    }

    public int getSmallAdSize() {
        return smallAdSize;
    }

    public String getFirstTag() {
        return firstTag;
    }

    public String getSecondTag() {
        return secondTag;
    }

    public int getAdmobEnabled() {
        return admobEnabled;
    }

    public int getThirdTag() {
        return thirdTag;
    }
}
