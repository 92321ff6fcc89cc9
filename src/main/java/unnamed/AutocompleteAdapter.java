/*
 * Supplies suggestion strings to an autocomplete list by inflating a new row for every position
 * and putting the adapter's current item in its text view. Each row gets the theme's selectable
 * background for a touch effect; if resolving it throws, the stack trace is printed and the row
 * keeps its layout background.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.mp3cloud.R;

public class AutocompleteAdapter extends ArrayAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private String[] items;


    public AutocompleteAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);

        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // The recycled view passed in is never reused, so each call builds a fresh row;
        // attachToRoot is false so the list attaches it itself.
        LinearLayout itemView = (LinearLayout) mInflater.inflate(R.layout.autocomplete_list_item, viewGroup, false);

        //Set view click effects

        if (this.context != null) {
            try {
                TypedValue typedValue = new TypedValue();
                // With resolveRefs true, resourceId holds the drawable resource the attribute
                // points to.
                this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                itemView.setBackgroundResource(typedValue.resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        final TextView title = itemView.findViewById(R.id.text_item_id);
        // getItem reads the filtered items, so positions match the count ArrayAdapter reports
        // while the field's text filters the suggestions.
        title.setText((String) getItem(position));
        return itemView;
    }
}
