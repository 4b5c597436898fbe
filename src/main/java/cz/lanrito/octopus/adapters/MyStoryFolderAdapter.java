/*
 * Shows MyStoryFolder names as rows of the layout_my_story_folder layout, reusing each row's
 * TextView through a tagged ViewHolder.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.MyStoryFolder;

import java.util.ArrayList;

public class MyStoryFolderAdapter extends ArrayAdapter<MyStoryFolder> {

    public MyStoryFolderAdapter(Context context, int resourceId,
                                ArrayList<MyStoryFolder> folders) {
        // The base ArrayAdapter holds the folder list, and getView reads its items through
        // getItem.
        super(context, resourceId, folders);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {//Umožňuje předělávat existující view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_my_story_folder, parent, false);
            holder = new ViewHolder();
            holder.itemView = (TextView) convertView.findViewById(R.id.my_story_foler_name);
            convertView.setTag(holder);
        }  else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyStoryFolder item = getItem(position);
        // A null folder leaves the row text unchanged.
        if (item != null) {

            holder.itemView.setText(item.getFolderName());
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView itemView;
    }
}
