/*
 * Backs a list of checkable items with ids tied to each item's tag. The constructor maps every tag
 * to its starting index, and getItemId looks up the current item's tag in that map. Each row is
 * inflated fresh, and disabled items render as disabled.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.modules.StableArrayAdapterItem;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter extends ArrayAdapter<StableArrayAdapterItem> {

    HashMap<String, Integer> mIdMap = new HashMap<>();
    private LayoutInflater mInflater;
    final int INVALID_ID = -1;

    public StableArrayAdapter(Context context, int textViewResourceId, List<StableArrayAdapterItem> objects) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i).getTag(), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions are checked against the map's size, not the adapter's count; with duplicate
        // tags the later index wins and the map holds fewer entries.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        String item = getItem(position).getTag();
        return mIdMap.get(item);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // The recycled view argument is not reused; a new row is inflated on every call.
        view = mInflater.inflate(R.layout.stable_array_checked_item, viewgroup, false);
        CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
        final StableArrayAdapterItem item = getItem(i);
        checkedTextView.setText(item.getName());
        checkedTextView.setEnabled(!item.isDisabled());

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
