/*
 * Holds the two search result pages: tracks at position 0 and playlists of the SEARCH type at
 * position 1. Each page's fragment is cached in a two-slot array. The pager adds and removes
 * fragments through attachFragment and destroyItem. The private getters reach the pages through
 * getItem. Because of that, refreshFragments, resetFragments, searchTab and searchTracks create a
 * page's fragment if it does not exist yet, even before the pager has attached it. saveState
 * returns null, so nothing is saved for the pager.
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

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.jaltavik.musiccloud.fragments.SystemTracksListFragment;
import com.music.mp3cloud.R;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {
  // While true, the index check in destroyItem is skipped
  static final boolean indexCheckDisabled = true;
  private Context context;
  private FragmentManager fragmentManager;
  /**
   * Slot 0 holds the tracks fragment and slot 1 the playlists fragment. A slot is null until
   * getItem creates it and again after destroyItem.
   */
  private BaseFragment[] fragments;
  private String searchQuery = "";

  public SearchPagerAdapter(FragmentManager fragmentManager, Context context) {
    super(fragmentManager);
    this.context = context;
    this.fragmentManager = fragmentManager;
    this.fragments = new BaseFragment[2];
  }

  private SystemPlaylistsFragment getPlaylistsFragment()
  {
    // The cast depends on getItem always putting a SystemPlaylistsFragment in slot 1.
    return (SystemPlaylistsFragment)getItem(1);
  }

  private SystemTracksListFragment getTracksFragment()
  {
    // The cast depends on getItem always putting a SystemTracksListFragment in slot 0.
    return (SystemTracksListFragment)getItem(0);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    return attachFragment(container, position);
  }

  public void refreshFragments() {
    // Reloads the tracks page, then the playlists page. Either call may first create its fragment
    // through getItem.
    getTracksFragment().reloadSongs();
    getPlaylistsFragment().reloadPlaylists();
  }

  public void resetFragments() {
    // Clears the search term on the tracks page and the list on the playlists page, in that order.
    getTracksFragment().clearSearchTerm();
    getPlaylistsFragment().clearPlaylists();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    if ((indexCheckDisabled) || ((position >= 0) && (position < this.fragments.length))) {
      FragmentTransaction transaction = this.fragmentManager.beginTransaction();
      transaction.remove(this.fragments[position]);
      // commitAllowingStateLoss lets removal go ahead even after the host has saved its state.
      transaction.commitAllowingStateLoss();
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
        // fragment is still null here, so positions other than 0 and 1 return null.
        return fragment;
      case 0:
        if (this.fragments[0] == null) {
          this.fragments[0] = SystemTracksListFragment.newInstance();
        }
        return this.fragments[0];
      // Case 1 leaves the switch and continues to the playlists slot below.
      case 1:
    }
    if (this.fragments[1] == null) {
      this.fragments[1] = SystemPlaylistsFragment.newInstance(PlaylistSource.PlaylistListType.SEARCH);
    }
    return this.fragments[1];
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      default:
        return "";
      case 0:
        return this.context.getString(R.string.TabButton_TRACKS);
      case 1:
    }
    return this.context.getString(R.string.MainPage_MyPlaylists);
  }

  @Override
  public Parcelable saveState() {
    // With null returned, the pager keeps no fragment states across recreation.
    return null;
  }

  public Fragment attachFragment(ViewGroup viewGroup, int index) {
    // The cast is needed because the array is typed BaseFragment while getItem returns Fragment.
    this.fragments[index] = ((BaseFragment) getItem(index));
    FragmentTransaction transaction = this.fragmentManager.beginTransaction();

    transaction.add(viewGroup.getId(),
      this.fragments[index], "fragment:" + index);
    transaction.commitAllowingStateLoss();
    return this.fragments[index];
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  /**
   * Tab 0 searches tracks with the given text. Tab 1 saves the text as the searched term that the
   * playlist search reads. Any other value does nothing.
   */
  public void searchTab(String text, Context context, int tab) {
    switch (tab) {
      default:
        return;
      case 0:
        getTracksFragment().performSearch(text, context);
        return;
      case 1:
    }
    // The term has to be stored before searchPlaylists runs, because that call takes no argument
    // and works from the stored term.
    DataHolder.setSearchedTerm(text, context);
    getPlaylistsFragment().searchPlaylists();
  }

  /**
   * Only passes the name to the tracks page; no search runs here.
   */
  public void searchTracks(String playlistName) {
    getTracksFragment().setPlaylistName(playlistName);
  }
}
