/*
 * Runs the search screen. The action bar's AutoCompleteTextView sends typed text to a background
 * suggestions request and submits searches to a ViewPager of result tabs backed by
 * SearchPagerAdapter. performSearch handles every search: it hides history, checks the network,
 * trims the term, may start an interstitial ad, stops on blocked terms, then searches the current
 * tab. A local "change_tab_search" broadcast can fill in a term and search it, or show history and
 * switch tabs. Ads alternate on a stored search counter, use a network picked by a stored mode,
 * and a non-cancelable countdown dialog covers the wait.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment implements
		TextWatcher, SystemPlaylistsFragment.Listener {

	public ViewPager searchPager;
	public AutoCompleteTextView searchInput;
	public SearchPagerAdapter searchPagerAdapter;
	public SearchHistoryFragment historyFragment;

	private PagerSlidingTabStrip tabStrip;
	private AutocompleteAdapter suggestionAdapter;
	public MenuItem searchMenuItem;
	private InterstitialAd interstitialAd;
	private RelativeLayout resultsLayout;
	/**
	 * Created once in onCreateView, shown before an ad request and dismissed when an ad loads,
	 * displays or fails to load or display.
	 */
	private AlertDialog countdownDialog;
	/**
	 * Starts empty and is replaced by each suggestions response split on ", ".
	 */
	private String[] suggestions = {};
	private Preferences appPreferences;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_search, container, false);
		setHasOptionsMenu(true);
		appPreferences = new Preferences(getActivity());
		createCountdownDialog();

		resultsLayout = (RelativeLayout) v.findViewById(R.id.search_pager_parent_layout);
		historyFragment = SearchHistoryFragment.newInstance();
		// The input belongs to the activity's action bar, not this fragment's layout, so it may be
		// null; then all of the input setup below is skipped.
		searchInput = (AutoCompleteTextView) getActivity().findViewById(R.id.action_bar_auto_complete_view);
		if (searchInput != null) {
			// The tag switches suggestion fetching: afterTextChanged fetches only while it is
			// positive. The broadcast receiver sets it to -1 around its own setText so that text
			// starts no request.
			searchInput.setTag(1);
			searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						hideKeyboardDelayed();
				}
			});
			searchInput.setBackgroundColor(Color.parseColor(getActivity().getString(R.string.base_blue_color)));
			// addtext watchers means attach autocompletelistener
			searchInput.addTextChangedListener(this);
			searchInput.setOnEditorActionListener((new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String inputString = searchInput.getText().toString();

					// Accepts IME_ACTION_SEARCH and any action id numerically above it, such as
					// done, but only for text of two or more characters. Anything else returns
					// false so the default handling runs.
					if (actionId >= EditorInfo.IME_ACTION_SEARCH && inputString.length() > 1) {
						performSearch(inputString, true);
						return true;
					} else {
						return false;
					}

				}
			}));
			searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list's item is the adapter's filtered item at that position.
					performSearch((String) parent.getItemAtPosition(position), true);
				}
			});

			searchInput.setHintTextColor(Color.parseColor("#FF99CCDD"));
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the input at 50 characters.
			filterArray[0] = new InputFilter.LengthFilter(50);
			searchInput.setFilters(filterArray);

		}


		tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.search_tabs);
		tabStrip.setShouldExpand(true);
		setupPager(v);

		// History is shown at start. performSearch removes it, and clearing the text adds it back.
		historyFragment.addToActivity(getActivity());

		return v;
	}

	private void showSearchMenu() {
		PopupMenu popupMenu = new PopupMenu(getActivity(), getActivity().findViewById(R.id.action_search_menu));
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		Menu menu = popupMenu.getMenu();
		menuInflater.inflate(R.menu.menu_search_inner, menu);
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any item in the inner menu opens the clear-history dialog. Returning false
				// leaves the click unconsumed.
				ClearHistoryDialog.create(historyFragment, searchInput).createDialog(getActivity()).show();
				return false;
			}
		});
	}

	public void hideKeyboardDelayed() {
		Handler handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper, so the hide runs on the UI thread 600 ms later whatever
		// thread calls this.
		handler.postDelayed(new HideKeyboardRunnable(), 600);
	}
	class HideKeyboardRunnable implements Runnable {
		@Override
		public void run() {
			AppUtils.hideKeyboard(getActivity());
		}
	}

	public void performSearch(String term, boolean showAd) {
		historyFragment.removeFromActivity(getActivity());
		// History is removed and the network checked before the null check, so even a null term
		// hides history and may show the offline toast.
		if (!AppUtils.isNetworkAvailable()) {
			AppUtils.showToast(getActivity(), getActivity().getString(R.string.MainPage_NoInternetConnetion));
			return;
		}
		if (term == null) {
			return;
		}
		term = term.trim();
		// Input that is blank after trimming does nothing beyond removing history.
		if (!term.isEmpty()) {

			// The ad cycle runs before the blocked check, so a blocked term still counts toward
			// the ad alternation.
			if (showAd)
				maybeShowAd();

			// bail out if blocked
			String blockedStrings = DataHolder.getBlockedStrings(getActivity());
			// The blocked list is a JSON array of strings, each compared with the lowercased,
			// trimmed term; " Foo " is checked as "foo". A match clears the result tabs through
			// refreshFragments and stops. Unparsable JSON is printed and the search goes on.
			if (!blockedStrings.isEmpty()) {
				try {
					JSONArray blockedList = new JSONArray(blockedStrings);
					for (int i = 0; i < blockedList.length(); i++) {
						if (blockedList.get(i).toString().equals(term.toLowerCase().trim())) {
							searchPagerAdapter.refreshFragments();
							return;
						}
					}
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}

			// The adapter is null after onDestroyView, and then nothing is searched. The current
			// tab gets the lowercased term; searchTracks gets it with words capitalized by
			// AppUtils.capitalizeWords.
			if (this.searchPagerAdapter != null) {
				String title = term.toLowerCase();
				this.searchPagerAdapter.searchTab(title.trim(), getActivity(), this.searchPager.getCurrentItem());
				this.searchPagerAdapter.searchTracks(AppUtils.capitalizeWords(title));
				this.resultsLayout.setVisibility(View.VISIBLE);
				this.searchInput.dismissDropDown();
				hideKeyboardDelayed();
				this.resultsLayout.requestFocus();
			}
		}
	}

	private void maybeShowAd() {
		handleAdCycle();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(final Editable s) {
		String str = s.toString().trim();
		// The first menu item is visible only while the trimmed text is non-empty, the same rule
		// onCreateOptionsMenu applies when the menu is built.
		if (str.length() > 0) {
			if (searchMenuItem != null)
				searchMenuItem.setVisible(true);

			// Needs at least two trimmed characters and a positive tag. Each qualifying change
			// starts its own SuggestionsTask.
			if (str.length() > 1 && ((Integer) searchInput.getTag() > 0))
				new SuggestionsTask().execute(str);
		} else {
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
		}
	}

	class SearchPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// onPageScrolled fires repeatedly during a swipe. Each call with text present reruns
			// the search without an ad, so the tab being reached is searched with the same term.
			if (!searchInput.getText().toString().isEmpty()) {
				String textToSearch = searchInput.getText().toString();
				performSearch(textToSearch, false);
			}
		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	protected void setupPager(View root) {
		// Uses the child fragment manager, so the result pages belong to this fragment.
		searchPagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getActivity());

		searchPager = (ViewPager) root.findViewById(R.id.search_pager);

		if (searchPager != null) {
			searchPager.setAdapter(searchPagerAdapter);
			tabStrip.setViewPager(searchPager);

			tabStrip.setOnPageChangeListener(new SearchPageChangeListener());
			tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
			tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
			tabStrip.setUnderlineHeight(1);
			tabStrip.setIndicatorHeight(8);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		searchMenuItem = menu.getItem(0);
		// Hides the first item when there is no input view or its text is empty.
		if (searchInput == null || (searchInput != null && searchInput.getText().toString().isEmpty())) {
			searchMenuItem.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("change_tab_search"));
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
		// With the adapter null, performSearch does nothing until the view is rebuilt;
		// onOptionsItemSelected recreates the adapter if needed.
		searchPagerAdapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_clear_text) {
			// Clearing the text resets and refreshes the result pages, reopens the keyboard and
			// shows history again.
			this.searchInput.setText("");
			if (this.searchPagerAdapter == null)
				this.searchPagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getActivity());
			this.searchPagerAdapter.resetFragments();
			AppUtils.showKeyboard(searchInput, getActivity());
			historyFragment.addToActivity(getActivity());
			this.searchPagerAdapter.refreshFragments();
		} else if (itemId == R.id.action_search_menu) {
			showSearchMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	class SuggestionsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return fetchSuggestions(params);
		}

		@Override
		public void onPostExecute(String result) {
			applySuggestions(result);
		}

		/**
		 * Runs on the background thread. responseText starts empty, so a Throwable from encoding
		 * or fetching is logged and "" is returned. A null body leaves it empty as well.
		 */
		protected String fetchSuggestions(String... params) {
			String responseText = "";
			try {
				String response;
				String term = params[0];
				ArrayList<String> suggestionsList = new ArrayList<>();
				// The term is URL-encoded as UTF-8 and appended to AppUtils.SUGGEST_URL.
				response = HttpFetcher.fetchBody(AppUtils.SUGGEST_URL + URLEncoder.encode(term, "UTF8"));
				if (response == null) {
					response = "";
				} else {
					responseText = response;
				}
				try {
					// HTML pages are not parsed. Expected shape: element 1 is an array of arrays
					// with the text at index 0, HTML entities decoded; ["q",[["a"],["b"]]] gives
					// "a, b". An HTML page or a body that fails to parse gives "".
					if (!responseText.isEmpty() && !responseText.startsWith("<!DOCTYPE")) {
						JSONArray jsonResponse = new JSONArray(responseText).getJSONArray(1);
						for (int i = 0; i < jsonResponse.length(); i++) {
							JSONArray item = jsonResponse.getJSONArray(i);
							String s = item.getString(0);
							String value = Html.fromHtml(s).toString();
							suggestionsList.add(value);
						}
						responseText = TextUtils.join(", ", suggestionsList);
					} else {
						responseText = "";
					}
				} catch (Exception e) {
					Log.e("Search activity", "Error requesting suggestions", e);
					responseText = "";
				}
			} catch (Throwable e) {
				Log.e("Search activity", "Error requesting suggestions", e);
			}
			return responseText;
		}

		public void applySuggestions(String result) {
			// Items were joined with ", ": "a, b" splits to "a" and "b".
			suggestions = result.split(", ");
			if (suggestions.length > 0) {
				// A new adapter is set for every result, and notifyDataSetChanged then refreshes
				// the dropdown.
				suggestionAdapter = new AutocompleteAdapter(getActivity(), R.layout.autocomplete_list_item, suggestions);
				searchInput.setAdapter(suggestionAdapter);
				suggestionAdapter.notifyDataSetChanged();
			}

		}
	}

	BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Three cases. A "term" extra searches that term; other extras show history and may
			// switch tab; no extras only shows the keyboard.
			if (intent != null && intent.getExtras() != null) {
				if (intent.getExtras().getString("term") != null) {
					SearchFragment.this.searchPagerAdapter.refreshFragments();
					String term = intent.getExtras().getString("term");
					// Tag -1 around setText stops afterTextChanged from fetching suggestions for
					// the filled-in term. It is set back to 1 straight after.
					SearchFragment.this.searchInput.setTag(-1);
					SearchFragment.this.searchInput.setText(term);
					SearchFragment.this.searchInput.setTag(1);

					// The handler is bound to the calling thread's looper. The search runs 500 ms
					// later with an ad cycle. By then the pager below has moved to tab 0, so
					// performSearch reads current item 0 and searches the first tab.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							performSearch(term.toLowerCase(), true);
							handler.removeCallbacksAndMessages(null);
						}
					}, 500);


					SearchFragment.this.searchPager.setCurrentItem(0);
					hideKeyboardDelayed();
				} else {
					SearchFragment.this.historyFragment.addToActivity(getActivity());
					// Only a positive selectedIndex switches tabs; a missing extra reads as 0 and
					// leaves the current tab.
					if (intent.getExtras().getInt("selectedIndex") > 0) {
						SearchFragment.this.searchPager.setCurrentItem(intent.getExtras().getInt("selectedIndex"));

					}
				}
			} else {
				AppUtils.showKeyboard(SearchFragment.this.searchInput, context);
			}
		}
	};

	private void showStartAppAd() {
		// Initializes the SDK on each call with auto interstitials and splash turned off, then
		// loads one ad and shows it as soon as it arrives.
		StartAppSDK.init(getActivity(), getString(R.string.startapp_app_id), false);
		StartAppAd.disableAutoInterstitial();
		StartAppAd.disableSplash();
		final StartAppAd startAppAd = new StartAppAd(getActivity());
		startAppAd.loadAd(new AdEventListener() {
			@Override
			public void onReceiveAd(Ad ad) {
				startAppAd.showAd(new AdDisplayListener() {
					@Override
					public void adDisplayed(Ad ad) {
						dismissCountdown();
					}

					@Override
					public void adHidden(Ad ad) {

					}

					@Override
					public void adNotDisplayed(Ad ad) {
						dismissCountdown();
					}

					@Override
					public void adClicked(Ad ad) {

					}
				});
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				dismissCountdown();
			}
		});
	}

	private void showFacebookAd() {
		// Any earlier interstitial is destroyed before a new one is created with the placement id
		// stored in preferences.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		interstitialAd = new InterstitialAd(getActivity(),
				appPreferences.getFbint());
		interstitialAd.setAdListener(new InterstitialAdListener() {

			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onError(com.facebook.ads.Ad ad, AdError error) {
				// On error the ad is destroyed and StartApp is tried instead, so the countdown
				// stays up until that ad resolves.
				interstitialAd.destroy();
				Log.e("SearchFragment", "onError()---> : " + error.getErrorMessage());
				showStartAppAd();
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				dismissCountdown();
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onLoggingImpression(com.facebook.ads.Ad ad) {
			}
		});
		interstitialAd.loadAd();
	}

	private void createCountdownDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.view_dialog_countdown, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Non-cancelable, so only dismissCountdown closes it. The transparent window background
		// leaves just the inflated layout visible.
		builder.setCancelable(false);
		builder.setView(dialogView);
		countdownDialog = builder.create();
		countdownDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}


	private void showCountdown() {
		if (countdownDialog != null) {
			countdownDialog.show();
		}
	}

	private void dismissCountdown() {
		// The isShowing check makes repeated outcome callbacks harmless once the dialog is closed.
		if (countdownDialog != null && countdownDialog.isShowing()) {
			countdownDialog.dismiss();
		}
	}


	// an ad is shown on every second search
	private void handleAdCycle() {
		// Counter 0 shows an ad and stores 1; counter 1 shows none and stores 2. Searches one,
		// three, five and so on therefore reach showAdForMode.
		if ((appPreferences.getCountSearchClicked() % 2) == 0) {
			showAdForMode();
		}
		appPreferences.setCountSearchClicked(appPreferences.getCountSearchClicked() + 1);
	}

	private void showAdForMode() {
		// Mode 0 uses StartApp, and mode 1 uses the Facebook interstitial, which falls back to
		// StartApp on error. Any other value shows neither the countdown nor an ad.
		if (appPreferences.getAdmobEnable() == 0) {
			showCountdown();
			showStartAppAd();
		} else if (appPreferences.getAdmobEnable() == 1) {
			showCountdown();
			showFacebookAd();
		}
	}
}
