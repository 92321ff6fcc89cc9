/*
 * Shows past search texts as a list that callers add to, or remove from, the activity's
 * history_layout. loadHistory reads the items through AppUtils.getSearchHistory and binds a
 * SearchHistoryAdapter; onResume and clearHistory both call it. Picking a row reports its text to
 * the host's SearchHistoryListener and then removes the fragment.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.entities.SearchHistoryItem;

import io.realm.Realm;
import io.realm.RealmResults;

public class SearchHistoryFragment extends BaseFragment {
    private SearchHistoryListener listener;

    private RealmResults<SearchHistoryItem> historyItems;

    public static SearchHistoryFragment newInstance() {
        SearchHistoryFragment fragment = new SearchHistoryFragment();
        return fragment;
    }

    private void loadHistory() {
        historyItems = AppUtils.getSearchHistory();
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(historyItems, getActivity());
        setListAdapter(adapter);
    }

    /**
     * Removal is committed only when isAdded() is true. addToActivity uses the opposite check, so each
     * transaction runs at most once per state.
     */
    public void removeFromActivity(FragmentActivity activity) {
        if (isAdded()) {
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // at the cost of the change being lost if that state is restored.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void addToActivity(FragmentActivity activity) {

        if (!isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().add(R.id.history_layout, this).commitAllowingStateLoss();
        }
    }

    public void clearHistory() {
        // Deletes every SearchHistoryItem in one transaction on a short-lived Realm, then reloads
        // so the list shows empty.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SearchHistoryItem> results = realm.where(SearchHistoryItem.class).findAll();
        realm.beginTransaction();
        results.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();

        loadHistory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement SearchHistoryListener, or attaching fails with
            // ClassCastException.
            listener = (SearchHistoryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The text is read before removal, with position indexing historyItems in the adapter's
        // order.
        listener.onHistoryItemSelected(historyItems.get(position).getText());
        removeFromActivity(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list background is set to white on every resume, once the list view exists.
        getListView().setBackgroundColor(Color.WHITE);
        // The history is reloaded on every onResume() run, so deletions and new searches show up.
        loadHistory();
    }

    public interface SearchHistoryListener {
        void onHistoryItemSelected(String value);
    }
}
