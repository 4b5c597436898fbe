/*
 * Builds ListView rows for MyWire items. Each row shows the title, the modified time as text
 * relative to now, an attachment icon only when the wire has attachments, and a colour strip only
 * when isReady() is true. Child views are looked up again with findViewById at every call, and the
 * base adapter is given the same list that getView reads.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.utils.Utility;

import java.util.List;

public class MyWireArrayAdapter extends ArrayAdapter<MyWire> {
    private List<MyWire> mWires;
    private int mLayoutResource;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public MyWireArrayAdapter(Context context, int resource, List<MyWire> wires) {
        super(context, resource, wires);
        this.mContext = context;
        this.mWires = wires;
        this.mLayoutResource = resource;
        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when the ListView has no recycled view to hand back.
            convertView = mLayoutInflater.inflate(mLayoutResource, null);
        }

        MyWire myWire = mWires.get(position);

        if (myWire != null) {
            TextView wiresTitle = (TextView) convertView.findViewById(R.id.wire_title);
            TextView wiresDate = (TextView) convertView.findViewById(R.id.wire_date);
            LinearLayout wiresColor = (LinearLayout) convertView.findViewById(R.id.wire_color_code);
            ImageView attachmentIcon = (ImageView) convertView.findViewById(R.id.wire_attachment_icon);

            // A null attachment list and an empty one both hide the icon, and GONE also frees the
            // icon's space in the row.
            if (myWire.getAttachments() != null && (myWire.getAttachments().size() > 0)) {
                attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                attachmentIcon.setVisibility(View.GONE);
            }

            wiresTitle.setText(myWire.getTitle());
            // The string timestamp is converted to Unix time and then worded relative to
            // System.currentTimeMillis().
            final Long timestamp = Utility.convertStringTimestampToUnixTimestamp(myWire.getModified());
            wiresDate.setText(Utility.timestampsToLanguage(mContext, timestamp, System.currentTimeMillis()));
            // The colour strip marks wires that are ready; the else branch hides it again on a
            // recycled row.
            if (myWire.isReady()) {
                wiresColor.setVisibility(View.VISIBLE);
            } else {
                wiresColor.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
