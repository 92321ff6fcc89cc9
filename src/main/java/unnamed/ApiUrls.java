package unnamed;

/**
 * Fixed endpoint roots. IcyHttpDataSource also uses getApiBaseUrl to decide which requests count
 * as radio streams.
 */
public class ApiUrls {

    /**
     * The setting "musiccloud.server" (a system property such as http://127.0.0.1:8080) replaces the
     * scheme and host of every server URL, so that the app can be pointed at stand-in servers.
     * Unset, the URL is returned as it is.
     */
    public static String server(String url) {
        String server = System.getProperty("musiccloud.server");
        return server == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
    }

    /** Never fetched, only matched against, so the setting leaves it as it is. */
    public static String getApiBaseUrl() {
        return "https://apiv1.service.example/";
    }

    public static String getRingerUrl() {
        return server("http://app.ringer.example/?cid=2956");
    }

    public static String getServicesApiUrl() {
        return server("http://backend.example/s0/api/Services/");
    }

    public static String getSongsSiteUrl() {
        return server("http://2956.songs.example/");
    }

    public static String getStreamSiteUrl() {
        return server("http://2956.stream.example/");
    }
}
