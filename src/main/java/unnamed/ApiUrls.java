package unnamed;

/**
 * Fixed endpoint roots. IcyHttpDataSource also uses getApiBaseUrl to decide which requests count
 * as radio streams.
 */
public class ApiUrls {

    public static String getApiBaseUrl() {
        return "https://apiv1.service.example/";
    }

    public static String getRingerUrl() {
        return "http://app.ringer.example/?cid=2956";
    }

    public static String getServicesApiUrl() {
        return "http://backend.example/s0/api/Services/";
    }

    public static String getSongsSiteUrl() {
        return "http://2956.songs.example/";
    }

    public static String getStreamSiteUrl() {
        return "http://2956.stream.example/";
    }
}
