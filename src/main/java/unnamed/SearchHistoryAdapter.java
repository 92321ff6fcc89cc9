/*
 * Shows saved search history entries from live Realm results, one row per entry with its text and
 * a delete icon. A change listener on the results calls notifyDataSetChanged whenever the query's
 * contents change, so an entry removed by its delete icon, inside its own Realm transaction, drops
 * out of the list. getItem returns the Realm object at a position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.SearchHistoryItem;
import com.music.mp3cloud.R;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

public class SearchHistoryAdapter extends BaseAdapter implements ListAdapter {

    private RealmResults<SearchHistoryItem> results;
    private Context context;
    /**
     * Lets the anonymous listeners below call the adapter's notifyDataSetChanged.
     */
    private SearchHistoryAdapter self = this;

    public SearchHistoryAdapter(RealmResults<SearchHistoryItem> realmResults, Context context) {
        this.results = realmResults;
        this.context = context;

        this.results.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<SearchHistoryItem>>() {

            @Override
            public void onChange(RealmResults<SearchHistoryItem> collection, OrderedCollectionChangeSet changeSet) {
                onResultsChanged(collection, changeSet);
            }

            public void onResultsChanged(RealmResults<SearchHistoryItem> collection, OrderedCollectionChangeSet changeSet) {
                changeSet.getDeletions();

                // Notifies on every change set, whatever it holds, so the list is redrawn in full.
                self.notifyDataSetChanged();
            }

        });
    }


    @Override
    public int getCount() {
        return this.results.size();
    }

    @Override
    public Object getItem(int i) {
        return this.results.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the list does not apply the layout params of the XML
            // root.
            convertView = mInflater.inflate(R.layout.history_list_item, null);
        }

        if (this.results != null && position <= this.results.size() + 1) {
            final SearchHistoryItem item = this.results.get(position);

            TextView historyText = (TextView) convertView.findViewById(R.id.history_search_textview);
            historyText.setText(item.getText());

            ImageView deleteIcon = convertView.findViewById(R.id.history_delete_button);
            deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Realm realm = null;
                    try {
                        // A separate Realm instance is opened for the write and closed in finally,
                        // even when the transaction throws.
                        realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The item was read from results, so deleting it changes the query
                                // and fires the change listener set in the constructor.
                                item.deleteFromRealm();
                            }
                        });
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }

                    // After the delete, results already has one entry less; the adapter is
                    // notified here only while position is still below that size.
                    if (position < results.size()) {
                        self.notifyDataSetChanged();
                    }

                }
            });
        }

        return convertView;
    }
}
