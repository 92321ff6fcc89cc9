/*
 * Callable whose call delegates to loadSongs, which returns a new, empty ArrayList each time. The
 * query and context passed to the constructor are only stored.
 */
package unnamed;

import android.content.Context;

import com.jaltavik.musiccloud.entities.Song;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 *@description This loader does not load any songs.
 **/
public class EmptySongLoader implements Callable {

    private Context context = null;
    private String query = "";

    public EmptySongLoader(String query, Context context) {
        this.query = query;
        this.context = context;
    }

    @Override
    public Object call() throws Exception {
        return this.loadSongs();
    }

    public Collection<Song> loadSongs() {
        return new ArrayList();
    }
}
