/*
 * Turns JSON text from the SoundCloud API into Song and Playlist objects. Both track parsers
 * return an empty list when there is no network or the input is empty. They skip unusable tracks
 * and stop at the first JSON error, keeping what they have already parsed. Playlist parsing maps
 * title, counts, duration and artwork onto a Playlist of type SYSTEM and returns null on failure;
 * parsePlaylists runs parsePlaylistAt over an array with one-based positions.
 */
package unnamed;

import android.content.Context;

import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description This class contains logic to parse information from Api.
 **/
public class SoundCloudParser {

    /**
     * @param response String
     * @param context Context
     * @return ArrayList<Song>
     */
    public static ArrayList<Song> parseTrackArray(String response, Context context) {
        ArrayList<Song> tracks = new ArrayList();
        // The network check comes first, so when offline even a valid response gives an empty list
        // and a toast.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return tracks;
        }
        if (response == null || response.isEmpty()) {
            return tracks;
        }
        try {

            JSONArray trackList = new JSONArray(response);


            // i runs from 1 to length and reads element i-1, so every element is read once.
            for (int i =1;i<=trackList.length();i++) {

                JSONObject item;
                item = trackList.getJSONObject(i-1);

                // A track is skipped when its user's permalink_url or its stream_url is empty, or
                // its duration is not positive. getJSONObject and getString throw on a missing key
                // instead of returning null, so such a track ends the loop.
                if (item.getJSONObject("user") == null || item.getJSONObject("user").getString("permalink_url").isEmpty() || item.getString("stream_url").isEmpty() || item.getLong("duration") <= 0) {
                    continue;
                }
                // The song field wins over title. Then a leading run of digits, signs,
                // underscores, punctuation and spaces is stripped, so "01 - Intro" becomes "Intro"
                // and is stored below as "intro".
                String songTitle = (item.has("song") ? item.getString("song") : item.getString("title")).replaceAll("^[-+_\\d\\W\\s]+", "");
                // Little-played covers are dropped. "cover" is matched case-sensitively before
                // lowercasing, so "x cover" with 9999 plays is skipped while "X Cover" is kept.
                if (songTitle.contains("cover") && item.has("playback_count") && item.getLong("playback_count") < 10000) {
                    continue;
                }

                // The stored title is lowercased and trimmed, and artwork_url becomes an empty
                // string when it is missing or JSON null.
                tracks.add(new Song(0L, "0","",
                        "SoundCloudSong",
                        String.valueOf(item.getLong("id")),
                        "",
                        songTitle.toLowerCase().trim(),
                        item.getLong("duration"),
                        ((item.has("artwork_url")) && !item.isNull("artwork_url") ? item.getString("artwork_url") : ""),
                        item.getString("stream_url"),
                        item.getString("permalink_url"),
                        item.getJSONObject("user").getString("permalink_url"),
                        songTitle.toLowerCase().trim(),
                        "",
                        0,
                        -3L));
            }
        } catch (JSONException e) {
            // A JSON error is logged as an event and printed, and the tracks added before it are
            // still returned.
            AppUtils.logEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
            e.printStackTrace();
        }
        return tracks;
    }

    public static ArrayList<Song> parseTrackObject(String response, Context context) {
        ArrayList<Song> tracks = new ArrayList();
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return tracks;
        }
        if (response == null || response.isEmpty()) {
            return tracks;
        }
        try {
            JSONObject itemObject = new JSONObject(response);
            // Here the input is an object whose tracks array holds the items; filtering and title
            // cleanup match parseTrackArray.
            JSONArray trackList=itemObject.getJSONArray("tracks");

            for (int i=1;i<=trackList.length();i++) {
                JSONObject item;
                item = trackList.getJSONObject(i-1);

                if (item.getJSONObject("user") == null
                        || item.getJSONObject("user").getString("permalink_url").isEmpty()
                        || item.getString("stream_url").isEmpty()
                        || item.getLong("duration") <= 0) {
                    continue;
                }
                String songTitle = (item.has("song") ? item.getString("song") : item.getString("title")).replaceAll("^[-+_\\d\\W\\s]+", "");
                if (songTitle.contains("cover") && item.has("playback_count") && item.getLong("playback_count") < 10000) {
                    continue;
                }

                // Unlike parseTrackArray, which passes "0", this passes the track id as the second
                // argument.
                tracks.add(new Song(0L,
                        String.valueOf(item.getLong("id")),
                        "",
                        "SoundCloudSong",
                        String.valueOf(item.getLong("id")),
                        "",
                        songTitle.toLowerCase().trim(),
                        item.getLong("duration"),
                        ((item.has("artwork_url")) && !item.isNull("artwork_url") ? item.getString("artwork_url") : ""),
                        item.getString("stream_url"),
                        item.getString("permalink_url"),
                        item.getJSONObject("user").getString("permalink_url"),
                        songTitle.toLowerCase().trim(),
                        "",
                        0,
                        -3L));
            }
        } catch (JSONException e) {
            AppUtils.logEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
            e.printStackTrace();
        }
        return tracks;
    }

    public static Playlist parsePlaylist(String response, Context context) {


        // item stays null unless every field reads. All reads come before the Playlist is created,
        // so a JSON error returns null, as do no network and empty input.
        Playlist item = null;
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return null;
        }
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {


            JSONObject data = new JSONObject(response);

            String title = data.getString("title");
            String uid = data.getString("id");
            Long count = data.getLong("track_count");
            int like = data.getInt("likes_count");
            Long total_duration = data.getLong("duration");
            String image_url = data.getString("artwork_url");
            item = new Playlist();
            item.setName(title);
            // Counts and duration are stored as strings.
            item.setTotalDuration(String.valueOf(total_duration));
            item.setTotal(String.valueOf(count));
            item.setLike(String.valueOf(like));
            item.setImage(image_url);
            item.setUid(uid);
            item.setLastModification("");
            item.setUid(uid);
            item.setType("SYSTEM");
        } catch (JSONException e) {
            AppUtils.logEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Same mapping as parsePlaylist, without the network check and with the given position added;
     * null data or any missing field gives null.
     */
    public static Playlist parsePlaylistAt(JSONObject data, int index) {
        if (data == null) {
            return null;
        }
        Playlist item;
        try {
            String title = data.getString("title");
            String uid = data.getString("id");
            Long count = data.getLong("track_count");
            int like = data.getInt("likes_count");
            Long total_duration = data.getLong("duration");
            String image_url = data.getString("artwork_url");
            item = new Playlist();
            item.setName(title);
            item.setTotalDuration(String.valueOf(total_duration));
            item.setTotal(String.valueOf(count));
            item.setLike(String.valueOf(like));
            item.setImage(image_url);
            item.setUid(uid);
            item.setLastModification("");
            item.setPosition(index);
            item.setUid(uid);
            item.setType("SYSTEM");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    public static List<Playlist> parsePlaylists(JSONArray results) {
        try {
            if (results == null) {
                return new ArrayList<>();
            }

            List<Playlist> items = new ArrayList<>();
            if (results != null && results.length() > 0) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject object = results.getJSONObject(i);
                    // Positions are one-based, so the first element gets 1. A malformed entry
                    // yields null, which is still added, so the list can hold nulls. An element
                    // that is not an object throws, and the whole result becomes an empty list.
                    Playlist item = parsePlaylistAt(object, i + 1);
                    items.add(item);

                }
            }
            return items;
        }catch (JSONException e)
        {
            return new ArrayList<>();
        }
    }
}
