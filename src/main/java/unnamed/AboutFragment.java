/*
 * Shows an about screen with a version label and a list of entries, each of which opens an
 * external or in-app screen when tapped. onCreateView inflates the layout and sets the version
 * text. onResume rebuilds the list from the about_array resource and appends an update entry only
 * when an update notification exists. The adapter tags each row with its text, and the click
 * listener matches that tag against the same string resources to choose what to launch, so row
 * texts and resource strings must stay identical.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutFragment extends Fragment {
    /**
     * Shared by the feedback and share branches; each such click overwrites it with a fresh
     * intent.
     */
    Intent shareIntent;
    ListView aboutListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_about, container, false);


        aboutListView = (ListView) rootView.findViewById(R.id.about_list_view);

        TextView textView = (TextView) rootView.findViewById(R.id.version_number_text_view);
        // The label is the localized prefix, one space, then the name from DataHolder; for
        // example, a prefix "Version" and a name "2.1" give "Version 2.1".
        textView.setText(getString(R.string.AboutPage_VersionNumber) + " " + DataHolder.getAppVersionName(getActivity()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt each time onResume() runs, so the update entry appears or disappears with
        // the current update notification.
        String[] array = getResources().getStringArray(R.array.about_array);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the add
        // below would throw UnsupportedOperationException on it.
        final List<String> items = new ArrayList<String>(Arrays.asList(array));

        if(Notification.GetUpdateNotification() != null){
            items.add(getString(R.string.UpdateToNewVersion));
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Let the base class do the layout
                View viewItem = super.getView(position, convertView, parent);
                // grab the title text we want to query, and set it as the tag
                String str = items.get(position);
                // The tag carries the row text to the click listener, which compares texts rather
                // than positions, so the appended update row needs no index bookkeeping.
                viewItem.setTag(str);

                TextView tv = (TextView) viewItem.findViewById(android.R.id.text1);
                // Rows are forced to black text at size 17, whatever the default list item style
                // provides.
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(17);

                return viewItem;
            }
        };
        aboutListView.setAdapter(adapter);
        // A new adapter and listener replace the old ones on every resume; the listener holds no
        // state of its own.
        aboutListView.setOnItemClickListener(new AboutItemClickListener());
    }

    class AboutItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            // Reads the tag set in getView; the branches are tested in order, and text matching
            // none of the five strings does nothing.
            String itemString = view.getTag().toString();
            // Rating and updating take the same action: both open this app's store page,
            // identified by its package name.
            if (itemString.equals(getActivity().getString(R.string.AboutPage_RateApp)) || itemString.equals(getActivity().getString(R.string.UpdateToNewVersion))) {
                String url = getActivity().getPackageName();
                try {
                    // The market scheme needs an app that handles it; when none does,
                    // ActivityNotFoundException sends the user to the store's web page instead.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + url)));
                } catch (ActivityNotFoundException anfe) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
                }
            } else if (itemString.equals(getActivity().getString(R.string.AboutPage_SendFeedback))) {
                // Builds a send intent with one recipient, a subject that includes the current
                // version name and an empty body, shown through a chooser with an empty title.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("plain/text");
                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@musicapp.example"});
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "android feedback for version " + DataHolder.getAppVersionName(getActivity().getApplicationContext()));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                getActivity().startActivity(Intent.createChooser(shareIntent, ""));
            } else if (itemString.equals(getActivity().getString(R.string.AboutPage_LicensingInfo))) {
                SongActions.openWebview(getActivity(), "file:///android_asset/terms.html", "Music Cloud");
            } else if (itemString.equals(getActivity().getString(R.string.AboutPage_CopyrightInformation))) {
                SongActions.openWebview(getActivity(), "file:///android_asset/copyright.html", "Music Cloud");
            } else if (itemString.equals(getActivity().getString(R.string.AboutPage_Share))) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // The share text is the localized message, a space, a newline, then the web store
                // link for this package.
                final String shareText = getActivity().getString(R.string.Share_MusicCloud) + " " +"\n"+ Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Cloud");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                getActivity().startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        }
    }
}
