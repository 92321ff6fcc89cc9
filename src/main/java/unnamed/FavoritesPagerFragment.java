/*
 * Hosts a tabbed pager and switches the action bar's custom buttons to match the selected tab.
 * onCreateView styles the tab strip and calls setupViewPager, which attaches a MainPagerAdapter,
 * links the strip to the pager, installs a page-change listener and moves to page 0. The listener
 * shows clear_all_history on page 0, clear_all_favorite on page 1 and addPlaylistBtn on page 2,
 * hiding the other two each time. currentPage records the last selected position.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.music.mp3cloud.R;

public class FavoritesPagerFragment extends Fragment {


    private MainPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Index of the last selected page, kept current by resetToFirstPage and onPageSelected.
     */
    int currentPage = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_hf, container, false);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setIndicatorHeight(8);
        // Declares that this fragment takes part in the options menu, which resetToFirstPage then
        // invalidates.
        setHasOptionsMenu(true);

        setupViewPager(rootView);


        return rootView;
    }


    /**
     * Moves to page 0 and refreshes the options menu; it does nothing before setupViewPager has
     * set viewPager, and any exception is printed rather than thrown.
     */
    public void resetToFirstPage() {
        if (viewPager != null) {
            try {
                viewPager.setCurrentItem(0);
                getActivity().invalidateOptionsMenu();
                currentPage = 0;
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    @Override
    public void onResume() {
        // The tab strip is re-bound to the pager on every onResume() run, before the adapter is notified.
        tabStrip.setViewPager(viewPager);

        // Makes the pager ask the adapter again for its pages and titles after the strip has been
        // re-bound.
        pagerAdapter.notifyDataSetChanged();
        super.onResume();
    }


    protected void setupViewPager(View view) {
        // The adapter is built on the activity's support fragment manager rather than on this
        // fragment's child manager.
        pagerAdapter = new MainPagerAdapter(getActivity().getSupportFragmentManager(), getActivity());
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setId(R.id.pager);

        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            // Set on the tab strip, which relays the pager's page events to this listener.
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    // Position 2 is checked on its own, and 0 and 1 form an if/else chain; any
                    // other position changes only currentPage.
                    if (position == 2) {
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.GONE);
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                        ((ImageView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.addPlaylistBtn)).setVisibility(View.VISIBLE);
                    }
                    if (position == 0) {
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.VISIBLE);
                        ((ImageView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.addPlaylistBtn)).setVisibility(View.GONE);
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                    } else if (position == 1) {
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.GONE);
                        ((ImageView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.addPlaylistBtn)).setVisibility(View.GONE);
                        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(final int position) {

                }
            });

            tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
            // Each time the view is created, the pager starts on page 0 and currentPage is reset
            // to 0.
            resetToFirstPage();
        }
    }


}
