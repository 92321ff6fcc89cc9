/*
 * Confirmation alert for clearing search history. The factory captures the history fragment and
 * the search text field, and the positive button empties whichever of the two was supplied. Cancel
 * adds nothing to the dismissal that every AlertDialog button click performs.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;

import com.music.mp3cloud.R;

public class ClearHistoryDialog{

    private SearchHistoryFragment historyStore;
    private AutoCompleteTextView searchField;

    public static ClearHistoryDialog create(SearchHistoryFragment historyStore, AutoCompleteTextView searchField){

        ClearHistoryDialog dialog = new ClearHistoryDialog();

        dialog.historyStore = historyStore;
        dialog.searchField = searchField;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.SearchPage_ClearSearchHistory)
                .setPositiveButton(R.string.Button_Clear, new ClearClickListener())
                .setNegativeButton(R.string.Button_Cancel, new CancelClickListener());

        return builder.create();
    }

    /**
     * Empty on purpose: clicking an AlertDialog button already dismisses the dialog.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }

    }

    class ClearClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int id) {

            // Either reference may be null from create, and each target is cleared on its own, so
            // a missing history store does not stop the field from being emptied.
            if (historyStore != null) {
                historyStore.clearHistory();
            }

            if (searchField != null) {
                searchField.setText("");
            }
        }

    }

}
