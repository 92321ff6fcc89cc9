package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holders cache row views so adapters can rebind without new lookups. position records the row
 * each holder is bound to.
 */
public class ViewHolders {
    public static class UserPlaylistViewHolder {
        public ImageView artwork;
        public TextView title;
        public TextView subtitle;
        public ImageView playIcon;
        public ImageView menuButton;

        public int position;
    }

    /**
     * Only the song holder has a share button and a container layout.
     */
    public static class SongViewHolder {
        public ImageView artwork;
        public TextView title;
        public TextView subtitle;
        public ImageView menuButton;
        public ImageView shareButton;
        public ImageView playIcon;
        public LinearLayout container;

        public int position;
    }

    public static class SystemPlaylistViewHolder {
        public ImageView artwork;
        public TextView title;
        public TextView subtitle;
        public TextView duration;
        public TextView count;
        public ImageView playIcon;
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
