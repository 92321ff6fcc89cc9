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

/**
 * Two fixed tabs: index 0 holds the user's playlists and index 1 the liked system playlists.
 */
public class PlaylistTabsPagerAdapter extends FragmentStatePagerAdapter {
  // While true, the index check in destroyItem is skipped
  static final boolean indexCheckDisabled = true;
  private Context context;
  private FragmentManager fragmentManager;
  private Fragment[] fragments;

  public PlaylistTabsPagerAdapter(FragmentManager paramFragmentManager, Context paramContext) {
    super(paramFragmentManager);
    // The runtime array type is BaseFragment, so storing any other Fragment subclass throws
    // ArrayStoreException.
    this.fragments = new BaseFragment[2];
    this.context = paramContext;
    this.fragmentManager = paramFragmentManager;
  }

  @Override
  public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
    return attachFragment(paramViewGroup, paramInt);
  }

  @Override
  public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
    if ((indexCheckDisabled) || ((paramInt >= 0) && (paramInt < this.fragments.length))) {
      FragmentTransaction localFragmentTransactionRef = this.fragmentManager.beginTransaction();
      localFragmentTransactionRef.remove(this.fragments[paramInt]);
      // Plain commit throws IllegalStateException when called after the host has saved its state.
      localFragmentTransactionRef.commit();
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
    BaseFragment localBaseFragment = null;
    switch (paramInt) {
      default:
        return localBaseFragment;
      case 0:
        if (this.fragments[0] == null)
          this.fragments[0] = PlaylistFragment.createWithConfig();
        return this.fragments[0];
      // Case 1 falls out of the switch to the code after it.
      case 1:
    }
    if (this.fragments[1] == null)
      this.fragments[1] = SystemPlaylistsFragment.newInstance(PlaylistSource.PlaylistListType.LIKE);
    return this.fragments[1];
  }

  @Override
  public CharSequence getPageTitle(int paramInt) {
    switch (paramInt) {
      default:
        return "";
      case 0:
        // The title is the label followed by the current user playlist count, e.g. " (3)". It is
        // recomputed on every call.
        return String.format(this.context.getResources().getString(R.string.PlayListPageTitle_MyPlaylists) + " (%s)", new Object[]{Long.valueOf(Playlist.CountUserPlaylists())});
      case 1:
    }
    return String.format(this.context.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists) + " (%s)", new Object[]{Integer.valueOf(0)});
  }

  @Override
  public Parcelable saveState() {
    // Returning null means the pager keeps no page state across recreation.
    return null;
  }

  public Fragment attachFragment(ViewGroup paramViewGroup, int paramInt) {
    this.fragments[paramInt] = getItem(paramInt);
    FragmentTransaction localFragmentTransactionRef = this.fragmentManager.beginTransaction();
    localFragmentTransactionRef.add(paramViewGroup.getId(),
      this.fragments[paramInt], "fragment:" + paramInt);
    localFragmentTransactionRef.commit();
    return this.fragments[paramInt];
  }

  @Override
  public boolean isViewFromObject(View paramView, Object paramObject) {
    return ((Fragment) paramObject).getView() == paramView;
  }
}
