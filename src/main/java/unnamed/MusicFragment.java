/*
 * Hosts a tabbed ViewPager. onCreateView inflates the layout, styles the PagerSlidingTabStrip and
 * calls setupPager, which attaches a HomePagerAdapter and links the strip to the pager. The
 * fragment also takes part in the options menu: it clears the items it receives and hides the
 * clear-history action.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.music.mp3cloud.R;

public class MusicFragment extends Fragment {

	private PagerSlidingTabStrip tabStrip;
	private HomePagerAdapter pagerAdapter;
	public ViewPager pager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_music, container, false);
		tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		// Colours are read from string resources holding colour text and parsed with
		// Color.parseColor.
		tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
		tabStrip.setShouldExpand(true);
		tabStrip.setUnderlineHeight(1);
		tabStrip.setIndicatorHeight(8);
		//create options menu
		setHasOptionsMenu(true);

		setupPager(root);
		return root;
	}

	protected void setupPager(View root) {
		// The adapter uses the activity's fragment manager rather than this fragment's child
		// manager, so the page fragments are attached to the activity.
		pagerAdapter = new HomePagerAdapter(getActivity().getSupportFragmentManager(), getActivity());

		pager = (ViewPager) root.findViewById(R.id.pager);
		pager.setId(R.id.pager);


		if (pager != null) {
			pager.setAdapter(pagerAdapter);
			tabStrip.setViewPager(pager);

			tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing before the super call drops items that the activity or other fragments already
		// put in the menu, so this screen shows none of them.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The clear-history item may be absent, for example after the clear in
		// onCreateOptionsMenu, hence the null check before hiding it.
		MenuItem clearItem = menu.findItem(R.id.action_clear_history);
		if(clearItem != null) {
			clearItem.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}
}
