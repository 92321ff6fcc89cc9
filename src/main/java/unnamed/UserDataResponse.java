/*
 * Gson maps the served user-data JSON onto these public fields by the names in @SerializedName.
 * Flags and counters are boxed types, so a key missing from the JSON is told apart from false or
 * 0.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.jaltavik.musiccloud.entities.Notification;

import java.util.List;

/**
 * The user's data kept on the back-end, under the same names as the MyPreferences keys it fills.
 * A missing key leaves its field null, so the stored value stays.
 */
public class UserDataResponse {
    @SerializedName("raterShowAfterAppLaunches")
    public Integer raterShowAfterAppLaunches;

    /**
     * Kept as a raw Gson JsonArray, so the element types are not checked when the JSON is parsed.
     */
    @SerializedName("BlockedStringsArray")
    public JsonArray blockedStrings;

    @SerializedName("companyAdButtonIsEnabled")
    public Boolean companyAdButtonIsEnabled;

    @SerializedName("findThisLyricButtonEnabled")
    public Boolean findThisLyricButtonEnabled;

    @SerializedName("thisRingtoneButtonEnabled")
    public Boolean thisRingtoneButtonEnabled;

    @SerializedName("watchThisVideoButtonEnabled")
    public Boolean watchThisVideoButtonEnabled;

    @SerializedName("ifToShowFlipper")
    public Boolean ifToShowFlipper;

    @SerializedName("accountSyncTimeInSeconds")
    public Integer accountSyncTimeInSeconds;

    /**
     * A missing key leaves this field null, like every other field here.
     */
    @SerializedName("nativeSearchAdvertiserId")
    public String nativeSearchAdvertiserId;

    /** Milliseconds as a decimal string. */
    @SerializedName("notificationStartInMs")
    public String notificationStartInMs;

    @SerializedName("notificationReminderInMs")
    public String notificationReminderInMs;

    /** Keys are the Notification field names (uid, title, message, actionButtonName, url, type, version, lastModified). */
    @SerializedName("Notifications")
    public List<Notification> notifications;
}
