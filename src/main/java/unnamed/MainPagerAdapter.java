package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter for the History, Favorites and Playlist tabs; a page's
 * fragment is removed from the fragment manager when the page is destroyed.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {


    //Place holder for the Fragments that are already instantiated
    private Fragment[] fragments = new Fragment[3];

    private Context context;
    /**
     * Kept here because this adapter commits its own add and remove transactions.
     */
    private FragmentManager fragmentManager;
    // When true the index check in destroyItem is skipped
    static final boolean indexCheckDisabled = true;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateFragment(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The check is skipped while the flag is true, so an out-of-range position fails at the
        // array access instead.
        if (!indexCheckDisabled && !(position >= 0 && position < fragments.length))
            throw new AssertionError();
        //Retrieve the fragment transaction from the fragment manager
        FragmentTransaction trans = fragmentManager.beginTransaction();
        //Remove the fragment we are trying to destroy
        trans.remove(fragments[position]);
        trans.commit();
        //Reset the fragment value so that it can be re-instantiated
        fragments[position] = null;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment is created lazily and cached until destroyItem clears its slot. Positions
        // outside 0..2 return null.
        switch (position) {
            case 0:
                if (fragments[position] == null)
                    this.fragments[position] = new HistoryFragment();
                return fragments[position];
            case 1:
                if (fragments[position] == null)
                    this.fragments[position] = new FavoritesFragment();
                return fragments[position];
            case 2:
                if (fragments[position] == null)
                    this.fragments[position] = PlaylistFragment.createWithConfig();
                return fragments[position];
        }
        return null;
    }

    public Fragment instantiateFragment(ViewGroup container, int position) {
        // position must be 0..2. The tag is "fragment:" plus the position, such as "fragment:1"
        // for Favorites.
        this.fragments[position] = getItem(position);
        //Add the fragment to the pager container
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.add(container.getId(), fragments[position], "fragment:" + position);
        trans.commit();

        return fragments[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getCount() {
        // Always 3, the array length. The cases in getItem and getPageTitle must stay in step
        // with it.
        return this.fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "History";
            case 1:
                return "Favorites";
            case 2:
                return "Playlist";
        }
        return "";
    }

    @Override
    public Parcelable saveState() {
        // Returns null, so no pager state is saved.
        return null;
    }
}
