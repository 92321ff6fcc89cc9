/*
 * Shows a two-page pager: page 0 holds local tracks and page 1 holds playlists. Each page's
 * fragment is kept in a two-slot array indexed by position. The pager calls instantiateItem, which
 * goes through attachFragment: it gets the cached or new fragment from getItem and adds it to the
 * container under a position-based tag. destroyItem removes that fragment and empties its slot.
 * Both transactions use commitAllowingStateLoss, so they do not throw if the host has already
 * saved its state.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.jaltavik.musiccloud.fragments.LocalSongsFragment;
import com.music.mp3cloud.R;

public class LocalSongsPagerAdapter extends FragmentStatePagerAdapter {
  // While true, the index check in destroyItem is skipped
  static final boolean indexCheckDisabled = true;
  private Context context;
  private FragmentManager fragmentManager;
  /**
   * One slot per page, indexed by position. A slot is null until getItem fills it, and becomes
   * null again after destroyItem.
   */
  private Fragment[] fragments;

  public LocalSongsPagerAdapter(FragmentManager fragmentManager, Context context) {
    super(fragmentManager);
    this.fragments = new Fragment[2];
    this.context = context;
    this.fragmentManager = fragmentManager;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    return attachFragment(container, position);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // position must be 0 or 1, matching getCount.
    if ((indexCheckDisabled) || ((position >= 0) && (position < this.fragments.length))) {
      FragmentTransaction transaction = this.fragmentManager.beginTransaction();
      transaction.remove(this.fragments[position]);
      transaction.commitAllowingStateLoss();
      // Emptying the slot makes the next getItem for this position build a new fragment instead of
      // returning the removed one.
      this.fragments[position] = null;
      return;
    }
    throw new AssertionError();
  }

  @Override
  public int getCount() {
    // Fixed count that must agree with the array size and with the cases in getItem and
    // getPageTitle.
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    // Stays null for any position other than 0 or 1, which fall to the default case.
    Fragment fragment = null;
    switch (position) {
      case 0:
        if (this.fragments[0] == null) {
          this.fragments[0] = LocalSongsFragment.newInstance(true);
        }
        fragment = this.fragments[0];
        break;
      case 1:
        if (this.fragments[1] == null) {
          this.fragments[1] = LocalPlaylistsFragment.newInstance();
        }
        fragment = this.fragments[1];
        break;
      default:
        break;
    }

    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      // Case 1 has no return of its own, so it leaves the switch and reaches the playlists title
      // below.
      default:
        return "";
      case 0:
        return this.context.getResources().getString(R.string.TabButton_TRACKS);
      case 1:
    }
    return this.context.getResources().getString(R.string.TabButton_PLAYLISTS);
  }

  public Fragment attachFragment(ViewGroup container, int position) {
    // For a page already cached, getItem returns the same fragment, so this store changes nothing.
    this.fragments[position] = getItem(position);
    FragmentTransaction transaction = this.fragmentManager.beginTransaction();
    // The tag is "fragment:" plus the position, e.g. "fragment:1" for the playlists page.
    transaction.add(container.getId(),
      this.fragments[position], "fragment:" + position);
    transaction.commitAllowingStateLoss();
    return this.fragments[position];
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // A page owns a view only when that view is the one its fragment created.
    return ((Fragment) object).getView() == view;
  }
}
