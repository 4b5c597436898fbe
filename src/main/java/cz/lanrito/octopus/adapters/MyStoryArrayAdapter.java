/*
 * Shows MyStory items in a ListView, with each row giving the story name and its modified time as
 * text relative to now. getCount and getView read the adapter's own myStories reference. setData
 * replaces that reference with a new copy of the given data, and removeItem deletes by index; both
 * then refresh the list.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyStoryArrayAdapter extends ArrayAdapter<MyStory> {

    private List<MyStory> myStories;
    private int mLayoutResource;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public MyStoryArrayAdapter(Context context, int resource, List<MyStory> stories) {
        super(context, resource, stories);
        this.mContext = context;
        this.myStories = stories;
        this.mLayoutResource = resource;
        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows.
        return (myStories == null) ? 0 : myStories.size();
    }



    /**
     * The position must be a valid index, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        myStories.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Null input is ignored and keeps the current data. Otherwise the items are copied into a new
     * list, so later changes to the caller's list do not reach this adapter.
     */
    public void setData(List<MyStory> newData) {
        if (newData == null) {
            return;
        }
        myStories = new ArrayList<>();
        myStories.addAll(newData);
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mLayoutResource, null);
        }

        // Positions past the end of the current list return the row view unchanged.
        if (position < myStories.size()) {
            MyStory myStory = myStories.get(position);
            if (myStory != null) {
                TextView wiresTitle = (TextView) convertView.findViewById(R.id.wire_title);
                TextView wiresDate = (TextView) convertView.findViewById(R.id.wire_date);

                wiresTitle.setText(myStory.getName());
                 // The modified string is turned into a Unix timestamp and then worded relative to
                 // the current time.
                 Long timestamp = Utility.convertStringTimestampToUnixTimestamp(myStory.getModified()) ;

                wiresDate.setText(Utility.timestampsToLanguage(mContext, timestamp , System.currentTimeMillis()));
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
