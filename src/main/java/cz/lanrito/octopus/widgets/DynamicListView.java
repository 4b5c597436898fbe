package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cz.lanrito.octopus.modules.StableArrayAdapterItem;

import java.util.Collections;
import java.util.List;

/**
 * List of checkable items that the user can reorder: a long press picks an item up, and dragging
 * it over another row swaps the two in the items list. The list given to setItemsList must be the
 * one the adapter shows, so the new order is the order of that list.
 */
public class DynamicListView extends ListView {

    private List<StableArrayAdapterItem> mItemsList;
    private int mDraggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mDraggedPosition = position;
                view.setPressed(false);
                return true;
            }
        });
    }

    public void setItemsList(List<StableArrayAdapterItem> itemsList) {
        mItemsList = itemsList;
    }

    /**
     * Checks the rows whose items are selected.
     */
    public void setItemsChecked() {
        for (int i = 0; i < mItemsList.size(); i++) {
            setItemChecked(i, mItemsList.get(i).isSelected());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDraggedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != mDraggedPosition) {
                    Collections.swap(mItemsList, mDraggedPosition, position);
                    mDraggedPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    // The check marks follow the items, which keep their selected state.
                    setItemsChecked();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggedPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(event);
    }
}
