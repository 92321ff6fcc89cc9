/*
 * Retrofit service interface. Each method maps a GET on a path relative to the builder's base URL
 * to a Call, and the configured converter turns the JSON body into the named response type. @Query
 * arguments are appended as URL parameters, so getUserData("42") requests users?uid=42.
 */
package unnamed;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MusicApi {
    @GET("trendings")
    Call<PlaylistDetailResponse> getTrendings();

    @GET("Appios/json/admod")
    Call<AdmobConfig> getAdmobConfig
            (
                    @Query("package") String packageName
            );

    @GET("genres")
    Call<PlaylistListResponse> getGenres();

    @GET("genres/playlists")
    Call<PlaylistDetailResponse> getGenrePlaylists(@Query("uid") String uid);

    @GET("getAllItems")
    Call<PlaylistPreviewResponse> getAllItems();

    @GET("playlists")
    Call<SongListResponse> getPlaylistSongs(@Query("uid") String uid);

    @GET("getAllDetailByIDItem")
    Call<SoundCloudTrackResponse> getItemDetails(@Query("IDItem") String uid);

    @GET("users")
    Call<UserDataResponse> getUserData(@Query("uid") String uid);

    @GET("users/playlists")
    Call<PlaylistDetailResponse> getUserPlaylists(@Query("uid") String uid);
}
