/*
 * Shows a two-page pager: page 0 holds the user's playlists and page 1 holds liked playlists. Each
 * page's fragment is cached in a two-slot array. instantiateItem calls attachFragment, which takes
 * the fragment from getItem and adds it to the container. destroyItem removes the fragment and
 * clears its slot. Both commit with plain commit. saveState returns null, so the pager saves no
 * page state. Page titles append a count in parentheses to a resource string.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

public class PlaylistTabsPagerAdapter extends FragmentStatePagerAdapter {
  // While true, the index check in destroyItem is skipped
  static final boolean indexCheckDisabled = true;
  private Context context;
  private FragmentManager fragmentManager;
  private Fragment[] fragments;

  public PlaylistTabsPagerAdapter(FragmentManager fragmentManager, Context context) {
    super(fragmentManager);
    // The runtime array type is BaseFragment[], so every fragment stored here must be a
    // BaseFragment, or the store throws ArrayStoreException.
    this.fragments = new BaseFragment[2];
    this.context = context;
    this.fragmentManager = fragmentManager;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    return attachFragment(container, position);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    if ((indexCheckDisabled) || ((position >= 0) && (position < this.fragments.length))) {
      FragmentTransaction transaction = this.fragmentManager.beginTransaction();
      transaction.remove(this.fragments[position]);
      // Plain commit throws IllegalStateException if it runs after the host activity has saved its
      // state.
      transaction.commit();
      // With the slot cleared, the next visit to this page creates a fresh fragment.
      this.fragments[position] = null;
      return;
    }
    throw new AssertionError();
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    BaseFragment fragment = null;
    switch (position) {
      default:
        // fragment is still null here, so any position other than 0 or 1 returns null.
        return fragment;
      case 0:
        if (this.fragments[0] == null)
          this.fragments[0] = PlaylistFragment.createWithConfig();
        return this.fragments[0];
      // Case 1 leaves the switch and continues to the liked-playlists slot below.
      case 1:
    }
    if (this.fragments[1] == null)
      this.fragments[1] = SystemPlaylistsFragment.newInstance(PlaylistSource.PlaylistListType.LIKE);
    return this.fragments[1];
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      default:
        return "";
      case 0:
        // " (%s)" is appended to the resource text and then filled with the user playlist count,
        // e.g. a count of 3 gives the title followed by " (3)".
        return String.format(this.context.getResources().getString(R.string.PlayListPageTitle_MyPlaylists) + " (%s)", new Object[]{Long.valueOf(Playlist.CountUserPlaylists())});
      case 1:
    }
    // The liked page always shows " (0)"; no count is looked up for it.
    return String.format(this.context.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists) + " (%s)", new Object[]{Integer.valueOf(0)});
  }

  @Override
  public Parcelable saveState() {
    // Returning null gives the pager no saved fragment states, so after recreation the pages come
    // back through getItem.
    return null;
  }

  public Fragment attachFragment(ViewGroup container, int position) {
    this.fragments[position] = getItem(position);
    FragmentTransaction transaction = this.fragmentManager.beginTransaction();
    transaction.add(container.getId(),
      this.fragments[position], "fragment:" + position);
    // Unlike the adapters that use commitAllowingStateLoss, this commit fails if the state is
    // already saved.
    transaction.commit();
    return this.fragments[position];
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }
}
