package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

/**
 * @description Pager adapter for the playlists and genres tabs.
 **/
public class HomePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * One slot per tab; the length of 2 must match getCount.
     */
    private BaseFragment[] fragments;
    private FragmentManager fragmentManager;
    private Context context;

    /**
     * Constructor
     * @param fragmentManager FragmentManager
     * @param context Context
     */
    public HomePagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.fragments = new BaseFragment[2];
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * @param container ViewGroup
     * @param position int
     * @return Object
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return this.attachFragment(container, position);
    }

    /**
     * @param container ViewGroup
     * @param position int
     * @param object Object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The assert runs only when assertions are enabled. Without it, an out-of-range position throws
        // at the array access instead.
        assert position >= 0 && position < this.fragments.length;
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        fragmentTransaction.remove(this.fragments[position]);
        fragmentTransaction.commitAllowingStateLoss();
        // The slot is cleared so the next instantiateItem creates a fresh fragment.
        this.fragments[position] = null;
    }

    /**
     * @param position int
     * @return Fragment
     */
    @Override
    public Fragment getItem(int position) {
        // Each call creates a new fragment and stores it. Any position other than 0 or 1 returns
        // null.
        switch (position) {
            case 0:
                this.fragments[0] = SystemPlaylistsFragment.newInstance(PlaylistSource.PlaylistListType.TRENDING);
                return this.fragments[0];

            case 1:
                this.fragments[1] = GenreFragment.newInstance(PlaylistSource.ResourceType.GENRE);
                return this.fragments[1];
        }
        return null;
    }

    /**
     * @param position int
     * @return CharSequence
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return this.context.getString(R.string.TabButton_PLAYLISTS);

            case 1:
                return this.context.getString(R.string.MainPage_Genres);
        }
        return "";
    }

    /**
     * @param container ViewGroup
     * @param position int
     * @return Fragment
     */
    public Fragment attachFragment(ViewGroup container, int position) {
        // The cast requires both tab fragments to be BaseFragment. Tags take the form
        // "fragment:1".
        this.fragments[position] = (BaseFragment) getItem(position);
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        fragmentTransaction.add(container.getId(), this.fragments[position], "fragment:" + position);
        fragmentTransaction.commitAllowingStateLoss();

        return this.fragments[position];
    }

    /**
     * @param view View
     * @param object Object
     * @return boolean
     */
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when its view is the fragment's root view, compared by identity.
        return ((Fragment) object).getView() == view;
    }

    /**
     * @return int
     */
    public int getCount() {
        return 2;
    }

    public Parcelable saveState() {
        // Returning null means no pager state is saved.
        return null;
    }
}
