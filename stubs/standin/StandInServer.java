/*
 * Stand-in for the servers the app cannot reach here, all on one HTTP server on 127.0.0.1 that
 * routes by path (only scheme, host and port of each base URL are replaced, the paths stay):
 * - the app's two own back-ends: BE-A under /s0/api/Services/MusicClound/ (genres, playlists,
 *   radio items (404 for an unknown one), genre images, a user's data and playlists: users?uid=,
 *   users/playlists?uid=)
 *   and BE-B /s0/api/Services/Appios/json/admod (ad config, whose tag10 lists the client ids the
 *   music API accepts; a package the catalogue does not list gets 500 without a body);
 * - the music API (SoundCloud shapes): /tracks search, /playlists search, /playlists/{id},
 *   /tracks/{id}/stream and the client-id check (/tracks?limit=1); an unknown or missing
 *   client_id gets 401;
 * - the suggestion service: /complete/search?...&q=;
 * - the image hosts: /images/artwork/, /images/categories/ and the genre images of BE-A.
 * Every reply is computed from the request and /standin/catalogue.json; images come from
 * /standin/images/. Tests start it with StandInServer.start(port).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one catalogue, loaded at start, that every handler reads live, so a test that edits
 * apps(), genres() or playlists() changes the very next replies.
 */
public class StandInServer {
    /**
     * Paths under this prefix go to backEnd with the prefix cut off, e.g.
     * /s0/api/Services/MusicClound/genres arrives as endpoint genres.
     */
    static final String BE_A = "/s0/api/Services/MusicClound/";
    /**
     * Matched exactly, with nothing after it; the package query parameter picks the app whose JSON
     * is sent back.
     */
    static final String ADMOD = "/s0/api/Services/Appios/json/admod";
    /** Audio bytes between two ICY metadata blocks: one second at 128 kbit/s. */
    static final int METAINT = 16000;
    /** One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz, mono), repeated as the audio. */
    static final byte[] FRAME = new byte[417];

    static {
        // Only the four header bytes are set; the other bytes of the frame stay zero, as a new
        // Java array starts zeroed.
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    /**
     * Gson fills each field from the catalogue.json key of the same name; lists keep the file's
     * order, which is the order the replies list their rows in.
     */
    static class Catalogue {
        Map<String, JsonObject> apps;
        List<GenreRow> genres;
        List<PlaylistRow> playlists;
        List<RadioRow> radios;
        List<TrackRow> tracks;
        /**
         * Keyed by user uid, as asked with ?uid= on the users and users/playlists endpoints.
         */
        Map<String, UserRow> users;
    }

    /** settings are the user's stored values by their app key; notices are in the app's Notification fields. */
    static class UserRow {
        JsonObject settings;
        List<JsonObject> notices;
        List<PlaylistRow> playlists;
    }

    public static class GenreRow {
        public String uid, name, image, lastModification;
    }

    public static class PlaylistRow {
        /**
         * genre holds the uid of a GenreRow; the genres counts and the genres/playlists filter
         * compare against it.
         */
        public String uid, genre;
        String name, image, lastModification;
        /**
         * Picks the playlist for the trendings endpoint.
         */
        boolean trending;
        long likes, views;
        /**
         * Track ids in play order; duration sums look each one up, so each must name a TrackRow.
         */
        List<Long> tracks;
    }

    static class RadioRow {
        String uid, title, artwork, created;
        /**
         * A track listed in any radio counts as a radio track, which gets ICY metadata when the
         * client asks for it.
         */
        List<Long> tracks;
    }

    static class TrackRow {
        /**
         * duration is in seconds; the SoundCloud-shaped replies give it in milliseconds, and the
         * stream is duration*16000 bytes long.
         */
        long id, duration, playbacks;
        /**
         * artwork is a path that replies prefix with the request's base URL; user is the
         * uploader's path segment in permalinks and uploader URLs.
         */
        String artist, title, genre, artwork, user, created;
    }

    private final Gson gson = new Gson();
    private final Catalogue catalogue;
    private final HttpServer server;
    private final ExecutorService executor;

    private StandInServer(int port) throws IOException {
        // The file is read once; later edits through the accessors live only in memory.
        InputStream in = StandInServer.class.getResourceAsStream("/standin/catalogue.json");
        catalogue = gson.fromJson(new InputStreamReader(in, "UTF-8"), Catalogue.class);
        in.close();
        // Port 0 lets the system pick a free port, which port() then reports; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context covers every path, and route does all the dispatching.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        // A cached pool gives each concurrent exchange its own thread, so a long stream holds up
        // no other request; daemon threads let the JVM exit even if stop() is never called.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "standin-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        // setExecutor has to come before start().
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /**
     * The bound port, which differs from the argument when that was 0.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * route uses this only for a request that has no Host header.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The apps the back-ends know, by package; a test may withdraw one for a while. */
    public Map<String, JsonObject> apps() {
        // This is the live map: removing a package makes admod answer 500 for it and drops its
        // tag10 ids, so music API calls with those ids get 401 from the next request on.
        return catalogue.apps;
    }

    /** The genres the back-end serves; a test may change one for a while. */
    public List<GenreRow> genres() {
        // This is the live list; the genres reply is rebuilt from it on every request.
        return catalogue.genres;
    }

    /** The playlists the back-end serves; a test may file one under another genre for a while. */
    public List<PlaylistRow> playlists() {
        // This is the live list: changing a playlist's genre moves it between genres/playlists
        // replies and changes each genre's Total.
        return catalogue.playlists;
    }

    public void stop() {
        // Delay 0 closes at once without waiting for open exchanges; shutdownNow then interrupts
        // threads that are still writing a stream.
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Order matters here: the BE-A prefix is tested first so its genre images reach backEnd, and
     * the four music API paths share one client_id check before they are told apart.
     */
    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : baseUrl();
            Matcher m;
            if (path.startsWith(BE_A)) {
                backEnd(ex, path.substring(BE_A.length()), q, base);
            } else if (path.equals(ADMOD)) {
                // A missing package and an unknown one both get 500; length -1 sends no body.
                JsonObject app = q.get("package") == null ? null : catalogue.apps.get(q.get("package"));
                if (app != null) {
                    json(ex, 200, app);
                } else {
                    ex.sendResponseHeaders(500, -1);
                }
            } else if (path.equals("/complete/search")) {
                // A missing q is treated as empty text, which suggest answers with no hits.
                suggest(ex, q.get("q") != null ? q.get("q") : "");
            } else if ((m = Pattern.compile("/images/categories/([\\w-]+\\.(png|jpg))").matcher(path)).matches()) {
                image(ex, "categories/" + m.group(1));
            } else if ((m = Pattern.compile("/images/artwork/([\\w-]+)-(large|t300x300)\\.jpg").matcher(path)).matches()) {
                image(ex, "artwork/" + m.group(1) + ".jpg");
            } else if (path.equals("/tracks") || path.matches("/tracks/\\d+/stream") || path.matches("/playlists(/\\d+)?")) {
                // clientIds is rebuilt on each request; a missing client_id arrives as null, which
                // the set never contains, so it gets 401 too.
                if (!clientIds().contains(q.get("client_id"))) {
                    send(ex, 401, "text/plain", "401 - Unauthorized".getBytes("UTF-8"));
                } else if (path.equals("/tracks")) {
                    searchTracks(ex, q, base);
                } else if (path.equals("/playlists")) {
                    searchPlaylists(ex, q, base);
                } else if (path.startsWith("/playlists/")) {
                    playlist(ex, path.substring("/playlists/".length()), q, base);
                } else {
                    // "/tracks/42/stream" splits into "", "tracks", "42" and "stream", so index 2
                    // holds the id.
                    stream(ex, Long.parseLong(path.split("/")[2]));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // the client closed the connection early (e.g. a player that stops reading a stream)
        } finally {
            // Closing in finally ends every exchange, answered or not; exceptions other than
            // IOException still pass on after the close.
            ex.close();
        }
    }

    /**
     * Branches that answer on their own return early; the rest fill reply and share the final 200
     * JSON send, with keys in put order because the maps are LinkedHashMaps.
     */
    private void backEnd(HttpExchange ex, String endpoint, Map<String, String> q, String base) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Object> rows = new ArrayList<>();
        // Genre images share the BE-A prefix: endpoint pop.jpg serves genres/pop.jpg from the
        // image resources.
        Matcher m = Pattern.compile("([\\w-]+)\\.jpg").matcher(endpoint);
        if (m.matches()) {
            image(ex, "genres/" + endpoint);
            return;
        } else if (endpoint.equals("genres")) {
            for (GenreRow g : catalogue.genres) {
                // Total counts the playlists filed under this genre, so two playlists with genre
                // g1 give "2" for g1; it is sent as a string, like the other counts here.
                int total = 0;
                for (PlaylistRow p : catalogue.playlists) {
                    if (g.uid.equals(p.genre)) total++;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Uid", g.uid);
                row.put("Name", g.name);
                row.put("Total", String.valueOf(total));
                row.put("LastModification", g.lastModification);
                row.put("Image", g.image);
                rows.add(row);
            }
            reply.put("Playlists", rows);
        } else if (endpoint.equals("genres/playlists") || endpoint.equals("trendings")) {
            for (PlaylistRow p : catalogue.playlists) {
                // trendings ignores uid; genres/playlists with no uid matches nothing, because
                // equals(null) is false.
                if (endpoint.equals("trendings") ? p.trending : p.genre != null && p.genre.equals(q.get("uid"))) {
                    rows.add(playlistDetail(p, base));
                }
            }
            reply.put("Playlists", rows);
        } else if (endpoint.equals("users")) {
            UserRow u = q.get("uid") == null ? null : catalogue.users.get(q.get("uid"));
            if (u == null) {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                return;
            }
            // Stored settings become top-level keys; Notifications is put after them, so it
            // replaces any setting of that name.
            for (Map.Entry<String, JsonElement> e : u.settings.entrySet()) reply.put(e.getKey(), e.getValue());
            reply.put("Notifications", u.notices);
        } else if (endpoint.equals("users/playlists")) {
            UserRow u = q.get("uid") == null ? null : catalogue.users.get(q.get("uid"));
            // Unlike users, an unknown uid here gives 200 with an empty Playlists list.
            if (u != null) {
                for (PlaylistRow p : u.playlists) rows.add(playlistDetail(p, base));
            }
            reply.put("Playlists", rows);
        } else if (endpoint.equals("playlists")) {
            // Catalogue playlists are searched first, then the users' own playlists; an unknown
            // uid gives an empty Songs list.
            PlaylistRow p = findPlaylist(q.get("uid"));
            if (p == null) p = userPlaylist(q.get("uid"));
            if (p != null) {
                for (long id : p.tracks) rows.add(songInfo(track(id), base));
            }
            reply.put("Songs", rows);
        } else if (endpoint.equals("getAllDetailByIDItem")) {
            RadioRow known = null;
            for (RadioRow r : catalogue.radios) {
                // Scanning goes on after a hit, so two radios sharing a uid would both add their
                // tracks.
                if (!r.uid.equals(q.get("IDItem"))) continue;
                known = r;
                for (long id : r.tracks) {
                    TrackRow t = track(id);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("Uid", String.valueOf(t.id));
                    row.put("created_at", t.created);
                    row.put("title", t.artist + " - " + t.title);
                    // Seconds become milliseconds: a 215 s track gives 215000.
                    row.put("duration", t.duration * 1000);
                    row.put("artwork_url", base + t.artwork);
                    row.put("permalink_url", permalink(t, base));
                    row.put("stream_url", base + "/tracks/" + t.id + "/stream");
                    rows.add(row);
                }
            }
            if (known == null) {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                return;
            }
            reply.put("Songs", rows);
        } else if (endpoint.equals("getAllItems")) {
            for (RadioRow r : catalogue.radios) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Uid", r.uid);
                row.put("Title", r.title);
                row.put("Artwork_url", base + r.artwork);
                // Count is the number of track ids, sent as a string.
                row.put("Count", String.valueOf(r.tracks.size()));
                rows.add(row);
            }
            reply.put("Items", rows);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        json(ex, 200, reply);
    }

    /**
     * TotalDuration sums the track seconds, so tracks of 180 s and 200 s give "380"; both it and
     * Total, the track count, are strings.
     */
    private Map<String, Object> playlistDetail(PlaylistRow p, String base) {
        long seconds = 0;
        for (long id : p.tracks) seconds += track(id).duration;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("Uid", p.uid);
        row.put("Name", p.name);
        row.put("LastModification", p.lastModification);
        row.put("Likes", String.valueOf(p.likes));
        row.put("Views", String.valueOf(p.views));
        row.put("Total", String.valueOf(p.tracks.size()));
        row.put("TotalDuration", String.valueOf(seconds));
        // image is a path, made absolute with the request's base.
        row.put("Image", base + p.image);
        return row;
    }

    private Map<String, Object> songInfo(TrackRow t, String base) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("Uid", String.valueOf(t.id));
        row.put("LastModification", t.created);
        row.put("SoundCloudSong", "SoundCloudSong");
        row.put("ResourceUniqueId", String.valueOf(t.id));
        row.put("ArtistName", t.artist);
        row.put("SongName", t.title);
        // Unlike the counts in the BE-A rows, this duration stays a number, in seconds.
        row.put("DurationInSeconds", t.duration);
        row.put("CoverUrl", base + t.artwork);
        row.put("StreamUrl", base + "/tracks/" + t.id + "/stream");
        row.put("SongUrl", permalink(t, base));
        row.put("UploaderUrl", base + "/" + t.user);
        row.put("Title", t.artist + " - " + t.title);
        return row;
    }

    /**
     * Builds the SoundCloud track shape: duration in milliseconds, URLs absolute on base, and the
     * uploader as a nested user object.
     */
    private Map<String, Object> scTrack(TrackRow t, String base) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("username", t.artist);
        user.put("permalink_url", base + "/" + t.user);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("kind", "track");
        row.put("id", t.id);
        row.put("title", t.artist + " - " + t.title);
        row.put("genre", t.genre);
        row.put("duration", t.duration * 1000);
        row.put("stream_url", base + "/tracks/" + t.id + "/stream");
        row.put("permalink_url", permalink(t, base));
        row.put("artwork_url", base + t.artwork);
        row.put("playback_count", t.playbacks);
        row.put("created_at", t.created);
        row.put("user", user);
        return row;
    }

    /**
     * q matches when every word of it occurs in "artist title" (case-insensitive); genres matches
     * the track's genre. filter=public changes nothing: every catalogue track is public.
     */
    private void searchTracks(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        // Both bounds are in milliseconds and inclusive, compared with ms below.
        long from = number(q.get("duration[from]"), 0);
        long to = number(q.get("duration[to]"), Long.MAX_VALUE);
        long offset = number(q.get("offset"), 0);
        // A non-numeric value makes parseLong throw, and route does not catch that, as it is not
        // an IOException.
        long limit = number(q.get("limit"), 50);
        List<Object> rows = new ArrayList<>();
        int matched = 0;
        for (TrackRow t : catalogue.tracks) {
            long ms = t.duration * 1000;
            if (ms < from || ms > to) continue;
            if (q.get("genres") != null && !q.get("genres").equalsIgnoreCase(t.genre)) continue;
            if (q.get("q") != null && !matches(t, q.get("q"))) continue;
            // matched counts each track that passes the filters, so offset skips matches, not
            // catalogue rows: offset=2, limit=1 returns only the third match.
            if (matched++ >= offset && rows.size() < limit) rows.add(scTrack(t, base));
        }
        json(ex, 200, rows);
    }

    private static boolean matches(TrackRow t, String text) {
        return contains(t.artist + " " + t.title, text);
    }

    /**
     * "Daft Punk!" splits into daft and punk, and each word must be a substring of the lowercased
     * haystack, so art matches party. Empty text yields one empty word, which every haystack
     * contains, so it matches everything.
     */
    private static boolean contains(String haystack, String text) {
        haystack = haystack.toLowerCase();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!haystack.contains(word)) return false;
        }
        return true;
    }

    private void playlist(HttpExchange ex, String id, Map<String, String> q, String base) throws IOException {
        // Only catalogue playlists are served here, not the users' own.
        PlaylistRow p = findPlaylist(id);
        if (p == null) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        // limit caps the tracks listed; without it every track is listed.
        json(ex, 200, scPlaylist(p, number(q.get("limit"), Long.MAX_VALUE), base));
    }

    /** A playlist matches when every word of q occurs in its name or in one of its tracks' "artist title". */
    private void searchPlaylists(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        long limit = number(q.get("limit"), 50);
        // Without q every playlist matches, up to limit (default 50); there is no offset.
        String text = q.get("q") != null ? q.get("q") : "";
        List<Object> rows = new ArrayList<>();
        for (PlaylistRow p : catalogue.playlists) {
            boolean hit = contains(p.name, text);
            // |= keeps a hit found in the name or in any earlier track.
            for (long id : p.tracks) hit |= matches(track(id), text);
            if (hit && rows.size() < limit) rows.add(scPlaylist(p, Long.MAX_VALUE, base));
        }
        json(ex, 200, rows);
    }

    /**
     * duration and track_count cover all tracks even when limit shortens the list: three 100 s
     * tracks with limit 1 give duration 300000 and one track. The uid must be numeric, or
     * parseLong throws.
     */
    private Map<String, Object> scPlaylist(PlaylistRow p, long limit, String base) {
        long ms = 0;
        List<Object> tracks = new ArrayList<>();
        for (long trackId : p.tracks) {
            ms += track(trackId).duration * 1000;
            if (tracks.size() < limit) tracks.add(scTrack(track(trackId), base));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("kind", "playlist");
        reply.put("id", Long.parseLong(p.uid));
        reply.put("title", p.name);
        reply.put("track_count", p.tracks.size());
        reply.put("likes_count", p.likes);
        reply.put("duration", ms);
        reply.put("artwork_url", base + p.image);
        reply.put("tracks", tracks);
        return reply;
    }

    /**
     * Silent MP3 of the track's length at 128 kbit/s (16000 bytes a second). Range "bytes=a-" and
     * "bytes=a-b" give 206. A radio track asked with Icy-MetaData: 1 gets icy-metaint and a
     * StreamTitle block (length byte L, then L*16 bytes zero padded) after every METAINT audio
     * bytes; that reply has no Content-Length, like a radio stream.
     */
    private void stream(HttpExchange ex, long id) throws IOException {
        TrackRow t = track(id);
        if (t == null) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        // At 16000 bytes a second, a 10 s track is 160000 bytes long, at offsets 0 to 159999.
        long length = t.duration * 16000;
        long start = 0;
        long end = length - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single bytes=a- or bytes=a-b range is honoured; any other Range, e.g. bytes=-500,
        // is ignored and gets the whole body with 200.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range != null ? range.trim() : "");
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            // An end past the data is clamped: bytes=100-999999 on the 160000-byte track ends at
            // 159999.
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            // A start past the end, e.g. bytes=200000- on that track, gives 416 with the total
            // length in Content-Range and no body.
            if (start > end) {
                h.set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // Only tracks listed in a radio get metadata; other tracks ignore the header and get a
        // plain reply.
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")) && isRadio(id);
        byte[] meta = null;
        if (icy) {
            byte[] text = ("StreamTitle='" + t.artist + " - " + t.title + "';").getBytes("UTF-8");
            // The title is padded to whole 16-byte units after the length byte: a 30-byte text
            // gives L=2 and a 33-byte block whose last two bytes are zero.
            meta = new byte[1 + (text.length + 15) / 16 * 16];
            meta[0] = (byte) ((text.length + 15) / 16);
            System.arraycopy(text, 0, meta, 1, text.length);
            h.set("icy-metaint", String.valueOf(METAINT));
        }
        // With ICY on, length 0 makes HttpServer send the reply chunked, without Content-Length;
        // otherwise it sends the exact byte count of the range.
        ex.sendResponseHeaders(status, icy ? 0 : end - start + 1);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        long sinceMeta = 0;
        for (long pos = start; pos <= end; ) {
            // Chunks are at most 8192 bytes and, with ICY on, never cross a metadata point.
            int n = (int) Math.min(buf.length, end - pos + 1);
            if (icy) n = (int) Math.min(n, METAINT - sinceMeta);
            // Bytes repeat FRAME by absolute position, so a ranged reply carries the same bytes as
            // those offsets of a full one: position 1000 takes FRAME index 1000 % 417 = 166.
            for (int i = 0; i < n; i++) buf[i] = FRAME[(int) ((pos + i) % FRAME.length)];
            out.write(buf, 0, n);
            pos += n;
            sinceMeta += n;
            // sinceMeta counts from the first byte sent, so with a Range the blocks come after
            // every METAINT bytes of the reply, not of the whole file.
            if (icy && sinceMeta == METAINT) {
                out.write(meta);
                sinceMeta = 0;
            }
        }
        out.close();
    }

    /** Catalogue titles and artists starting with the typed text, in the suggest reply shape. */
    private void suggest(HttpExchange ex, String typed) throws IOException {
        // The LinkedHashSet drops a name seen twice and keeps first-seen order: tracks in
        // catalogue order, each title before its artist.
        Set<String> hits = new LinkedHashSet<>();
        for (TrackRow t : catalogue.tracks) {
            for (String s : Arrays.asList(t.title, t.artist)) {
                // Empty text matches nothing, so an empty q gets an empty list.
                if (!typed.isEmpty() && s.toLowerCase().startsWith(typed.toLowerCase())) hits.add(s);
            }
        }
        List<Object> items = new ArrayList<>();
        for (String s : hits) items.add(Arrays.asList(s, 0));
        // The reply is the typed text, then a list of [suggestion, 0] pairs, then an empty object.
        json(ex, 200, Arrays.asList(typed, items, new HashMap<>()));
    }

    private void image(HttpExchange ex, String file) throws IOException {
        // A missing resource comes back null and gets 404.
        InputStream in = StandInServer.class.getResourceAsStream("/standin/images/" + file);
        if (in == null) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        in.close();
        // A .png name is served as image/png; any other name is served as JPEG.
        send(ex, 200, file.endsWith(".png") ? "image/png" : "image/jpeg", bytes.toByteArray());
    }

    private Set<String> clientIds() {
        Set<String> ids = new HashSet<>();
        for (JsonObject app : catalogue.apps.values()) {
            if (app.has("tag10")) {
                // tag10 holds comma-separated ids with the spaces trimmed, so "a, b" accepts a and
                // b.
                for (String id : app.get("tag10").getAsString().split(",")) ids.add(id.trim());
            }
        }
        return ids;
    }

    private boolean isRadio(long id) {
        for (RadioRow r : catalogue.radios) {
            // tracks holds Long values; the long id is boxed, so contains compares by value.
            if (r.tracks.contains(id)) return true;
        }
        return false;
    }

    /**
     * Linear scan; it gives null for an id the catalogue lacks, which stream answers with 404.
     */
    private TrackRow track(long id) {
        for (TrackRow t : catalogue.tracks) {
            if (t.id == id) return t;
        }
        return null;
    }

    private PlaylistRow findPlaylist(String uid) {
        for (PlaylistRow p : catalogue.playlists) {
            if (p.uid.equals(uid)) return p;
        }
        return null;
    }

    private PlaylistRow userPlaylist(String uid) {
        // The first user playlist with that uid wins.
        for (UserRow u : catalogue.users.values()) {
            for (PlaylistRow p : u.playlists) {
                if (p.uid.equals(uid)) return p;
            }
        }
        return null;
    }

    private static String permalink(TrackRow t, String base) {
        // The title is lowercased, each run of other characters becomes one dash, and dashes at
        // either end are trimmed: "Hello, World!" by user dj gives base/dj/hello-world. Non-ASCII
        // letters become dashes too.
        return base + "/" + t.user + "/" + t.title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static long number(String value, long fallback) {
        // A missing or empty value gives the fallback; any other non-number throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    /**
     * The raw query is split before decoding, so an encoded & inside a value stays part of it:
     * q=a%26b gives q "a&b". URLDecoder also turns + into a space, and a later duplicate key
     * replaces an earlier one.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=', or with an empty name (eq 0), are dropped.
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        // Gson writes LinkedHashMap entries in insertion order, so the JSON fields follow the put
        // calls.
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes("UTF-8"));
    }

    /**
     * Sends the whole body with its exact Content-Length; closing the body stream finishes the
     * response.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
