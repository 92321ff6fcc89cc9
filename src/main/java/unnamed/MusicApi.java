package unnamed;

public interface MusicApi {
    @ama(a = "trendings")
    ale<PlaylistsResponse> getTrendings();

    @ama(a = "Appios/json/admod")
    ale<AdmobConfig> getAdmobConfig
            (
                    @amo(a = "package") String packageName
            );

    @ama(a = "genres")
    ale<GenresResponse> getGenres();

    @ama(a = "genres/playlists")
    ale<PlaylistsResponse> getGenrePlaylists(@amo(a = "uid") String uid);

    @ama(a = "getAllItems")
    ale<ItemsResponse> getAllItems();

    @ama(a = "playlists")
    ale<PlaylistDetailResponse> getPlaylists(@amo(a = "uid") String uid);

    /**
     * The item uid is sent under the name IDItem.
     */
    @ama(a = "getAllDetailByIDItem")
    ale<ItemDetailResponse> getItemDetails(@amo(a = "IDItem") String uid);
}
