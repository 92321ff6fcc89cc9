/*
 * Holders made only of fields, grouping the views of one list row, with one nested class per row
 * kind: user playlist, song, system playlist and local playlist. Each also stores the row's
 * position as a public int. The user and local playlist holders have identical fields.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolders {
    public static class UserPlaylistViewHolder {
        public ImageView artwork;
        public TextView title;
        public TextView subtitle;
        public ImageView playIcon;
        public ImageView menuButton;

        /**
         * The only non-view field; nothing here sets it.
         */
        public int position;
    }

    /**
     * Only the song holder has an animation view and a container layout.
     */
    public static class SongViewHolder {
        public ImageView artwork;
        public TextView duration;
        public TextView title;
        public ImageView menuButton;
        public ImageView animationView;
        /**
         * Of all the holders, only song rows carry a drag handle.
         */
        public ImageView dragHandle;
        public LinearLayout container;

        public int position;
    }

    public static class SystemPlaylistViewHolder {
        /**
         * Only the system playlist holder has like and view count fields, and it has no play icon.
         */
        public ImageView likeIcon;
        public TextView likeCount;
        public TextView name;
        public TextView trackCount;
        public TextView viewCount;
        public ImageView artwork;
        public ImageView menuButton;

        public int position;
    }

    public static class LocalPlaylistViewHolder {
        public ImageView artwork;
        public TextView title;
        public TextView subtitle;
        public ImageView playIcon;
        public ImageView menuButton;

        public int position;
    }
}
