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

/**
 * Two fixed tabs: index 0 holds the local tracks list and index 1 the local playlists. Each
 * fragment is created on first request and cached in fragments until destroyItem clears its slot.
 */
public class LocalSongsPagerAdapter extends FragmentStatePagerAdapter {
  // While true, the index check in destroyItem is skipped
  static final boolean indexCheckDisabled = true;
  private Context context;
  private FragmentManager fragmentManager;
  private Fragment[] fragments;

  public LocalSongsPagerAdapter(FragmentManager paramFragmentManager, Context paramContext) {
    super(paramFragmentManager);
    this.fragments = new Fragment[2];
    this.context = paramContext;
    this.fragmentManager = paramFragmentManager;
  }

  @Override
  public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
    return attachFragment(paramViewGroup, paramInt);
  }

  @Override
  public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
    // paramInt must be 0 or 1, matching getCount.
    if ((indexCheckDisabled) || ((paramInt >= 0) && (paramInt < this.fragments.length))) {
      FragmentTransaction localFragmentTransactionRef = this.fragmentManager.beginTransaction();
      localFragmentTransactionRef.remove(this.fragments[paramInt]);
      // State loss is tolerated, so the removal still goes through after the host has saved its
      // state.
      localFragmentTransactionRef.commitAllowingStateLoss();
      // Clearing the slot makes the next getItem build a new fragment instead of re-adding the
      // removed one.
      this.fragments[paramInt] = null;
      return;
    }
    throw new AssertionError();
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public Fragment getItem(int paramInt) {
    // Any index other than 0 or 1 yields null.
    Fragment localBaseFragment = null;
    switch (paramInt) {
      case 0:
        if (this.fragments[0] == null) {
          this.fragments[0] = LocalSongsFragment.newInstance(true);
        }
        localBaseFragment = this.fragments[0];
        break;
      case 1:
        if (this.fragments[1] == null) {
          this.fragments[1] = LocalPlaylistsFragment.newInstance();
        }
        localBaseFragment = this.fragments[1];
        break;
      default:
        break;
    }

    return localBaseFragment;
  }

  @Override
  public CharSequence getPageTitle(int paramInt) {
    switch (paramInt) {
      default:
        return "";
      case 0:
        return this.context.getResources().getString(R.string.TabButton_TRACKS);
      // Case 1 falls out of the switch to the playlists title below.
      case 1:
    }
    return this.context.getResources().getString(R.string.TabButton_PLAYLISTS);
  }

  public Fragment attachFragment(ViewGroup paramViewGroup, int paramInt) {
    this.fragments[paramInt] = getItem(paramInt);
    FragmentTransaction localFragmentTransactionRef = this.fragmentManager.beginTransaction();
    // Each page is added under the tag "fragment:" plus its index, e.g. "fragment:1" for the
    // playlists page.
    localFragmentTransactionRef.add(paramViewGroup.getId(),
      this.fragments[paramInt], "fragment:" + paramInt);
    localFragmentTransactionRef.commitAllowingStateLoss();
    return this.fragments[paramInt];
  }

  @Override
  public boolean isViewFromObject(View paramView, Object paramObject) {
    return ((Fragment) paramObject).getView() == paramView;
  }
}
