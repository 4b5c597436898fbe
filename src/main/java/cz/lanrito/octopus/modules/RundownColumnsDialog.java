/*
 * Shows a dialog with a multi-choice list of rundown columns and returns the edited list on OK.
 * The caller supplies the items with setChecked, may call setAllChecked to mark all of them
 * selected, and registers a ColumnChangeListener. These calls must come before the fragment is
 * attached for onAttach to see them. Item clicks copy the list's checked state into each item's
 * selected flag, except for disabled items, which are forced back to checked. OK hands the same
 * list instance, edited in place, to the listener. Cancel does nothing, but flags already changed
 * by clicks stay on the caller's items.
 */
package cz.lanrito.octopus.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.StableArrayAdapter;
import cz.lanrito.octopus.listeners.ColumnChangeListener;
import cz.lanrito.octopus.widgets.DynamicListView;

import java.util.ArrayList;
import java.util.List;

public class RundownColumnsDialog extends DialogFragment {

    private DynamicListView mListView;
    /**
     * The very list passed to setChecked; it is shared with the list view and the adapter, so
     * their edits land on the caller's items.
     */
    private List<StableArrayAdapterItem> mCheckedNames;
    private boolean mSetAllChecked;
    private boolean mSetChecked;
    private ColumnChangeListener mColumnChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rundown_detail_show_columns)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mColumnChangeListener != null) {
                            // Passes the list itself, not a copy, with selected flags updated by
                            // the clicks.
                            mColumnChangeListener.onColumnChange(mCheckedNames);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.rundown_columns_dialog, null);
        builder.setView(view);

        mListView = (DynamicListView) view.findViewById(R.id.rundown_columns_list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // After recreation setChecked has not been called, so fall back to an empty list.
        if (mCheckedNames == null) {
            mCheckedNames = new ArrayList<>();
        }

        // The list view and the adapter below are given one and the same list instance.
        mListView.setItemsList(mCheckedNames);

        mListView.setAdapter(new StableArrayAdapter(getActivity(), R.layout.text_view, mCheckedNames));
        mListView.setItemsChecked();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (mCheckedNames != null) {
                    StableArrayAdapterItem item = mCheckedNames.get(position);
                    // Example: clicking a disabled column at position 0 unchecks its row in the
                    // ListView; this branch sets both the item and the row back to checked, so it
                    // cannot be deselected.
                    if (!item.isDisabled()) {
                        boolean selected = mListView.isItemChecked(position);
                        item.setSelected(selected);
                    } else {
                        item.setSelected(true);
                        mListView.setItemChecked(position, true);
                    }
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * set on change listener
     *
     * @param columnChangeListener column listener
     */
    public void setOnColumnChangeListener(ColumnChangeListener columnChangeListener) {
        this.mColumnChangeListener = columnChangeListener;
    }

    /**
     * set all checked for the first time
     */
    public void setAllChecked() {
        this.mSetAllChecked = true;
    }

    /**
     * set the column items to show
     */
    public void setChecked(List<StableArrayAdapterItem> names) {
        this.mSetChecked = true;
        this.mCheckedNames = names;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check first time
        if (mSetAllChecked) {
            // Requires setChecked to have been called when setAllChecked is set. Since onAttach
            // runs before onCreateDialog, mListView is normally still null here, so only the
            // items' flags change; the null checks cover a view that already exists.
            for (int i = 0; i < mCheckedNames.size(); i++) {
                mCheckedNames.get(i).setSelected(true);
                if (mListView != null) {
                    mListView.setItemChecked(i, true);
                    mListView.setSelection(i);
                }
            }
            if (mListView != null) {
                ((StableArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

}
