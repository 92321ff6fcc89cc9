/*
 * Callable that searches SoundCloud tracks for the query and returns the parsed songs. An empty
 * query, a null context, an encoding error or a failed request returns an empty list.
 */
package unnamed;

import android.content.Context;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/** 
 *@description This loader performs a search by text on sound cloud.
 **/
public class SoundCloudSearchLoader implements Callable {

   private Context context = null;
   private String query = "";
   public SoundCloudSearchLoader(String query, Context context) {
      this.query = query;
      this.context = context;
   }

   @Override
   public Object call() throws Exception {
      return this.loadSongs();
   }

   public Collection<Song> loadSongs() {
      ArrayList songs = new ArrayList();
      if(!this.query.isEmpty() && this.context != null) {
         try {
            // The query is sent as a genres filter when it is one of DataHolder's search keywords
            // and as free text otherwise, URL-encoded as UTF-8. It asks for up to 199 results with
            // durations from 120000 to 600000.
            HttpResponse response = HttpFetcher.fetchResponse(ApiUrls.server("https://api.soundcloud.com/tracks?client_id=") + DataHolder.getRandomSoundCloudKey() + "&limit=199&filter=public&duration[from]=120000&duration[to]=600000"+(DataHolder.getSearchKeywords().contains(this.query)?"&genres=":"&q=") + URLEncoder.encode(this.query, "UTF8"), null);
            // A failed request or any status other than 200 leaves the list empty.
            if(this.context != null && response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
               songs = SoundCloudParser.parseTrackArray(response.getBody(), this.context);
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      return songs;
   }
}
