/*
 * Holds a named, id-tagged list of Songs whose fields are marked @Expose for Gson. When the list
 * is assigned through the constructor, the songs are numbered from 1 inside a Realm transaction.
 * getDisplayName and getTracks replace a null name or list with an empty one on first read, and
 * getDisplayName gives two names fixed casing.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.jaltavik.musiccloud.entities.Song;

import io.realm.Realm;

import java.util.ArrayList;

public class PlaylistTracks {

    @Expose
    private ArrayList<Song> tracks;

    @Expose
    private String name;

    @Expose
    public Long id;

    public PlaylistTracks(ArrayList<Song> tracks, String name, Long id, String source){
        if(this.id != id || !name.equals(this.name) || (this.tracks.size() != tracks.size())) {
            this.tracks = assignPositions(tracks);
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Numbers run from 1 in list order, so three songs get 1, 2 and 3. The writes happen inside a
     * write transaction on the default Realm, and the same list object is returned.
     */
    private ArrayList<Song> assignPositions(final ArrayList<Song> tracks){
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                int position = 1;
                for (Song track : tracks){
                    track.setPosition(position);
                    position++;
                }
            }
        });

        return tracks;
    }

    public String getDisplayName() {

        // A null name is stored as "", so this and later calls can compare it without a null
        // check.
        if(name == null){
            name = "";
        }

        String dispName = name;

        // Matching ignores case, so "ITUNES" or "itunes" displays as "iTunes" and "Mtv" as "MTV";
        // all other names pass through unchanged.
        if (name.toLowerCase().equals("mtv")) {
            dispName = "MTV";
        } else if (name.toLowerCase().equals("itunes")) {
            dispName = "iTunes";
        }

        return dispName;
    }

    public ArrayList<Song> getTracks() {

        // A missing list is replaced by an empty one that is kept, so items a caller adds to the
        // returned list stay in this object.
        if (tracks == null) {
            tracks = new ArrayList<>();
        }

        return tracks;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTracks(ArrayList<Song> tracks) {
        this.tracks = tracks;
    }

}
