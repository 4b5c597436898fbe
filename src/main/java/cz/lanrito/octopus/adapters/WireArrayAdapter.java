/*
 * Binds a list of WireWrapper items to list rows: each row shows the title, received date, folder
 * name, an optional source and any attachments, and can be expanded to the full text or collapsed
 * to a truncated preview. Per-item expanded, read and favourite state lives on the wrapper, so
 * recycled row views are redrawn from it on every getView call. Expanding marks the wire read and
 * toggling favourite writes through the DatabaseHandler. Attachment clicks go to one shared
 * listener that can redraw the list through notifyDataSetChanged.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.FileLinkClickListener;
import cz.lanrito.octopus.listeners.FileLinkClickListenerImpl;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireWrapper;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.FileListLinearView;

import java.util.List;

public class WireArrayAdapter extends ArrayAdapter<WireWrapper> {
    // Number of characters shown in the collapsed description
    private static final int NUM_CHARS = 100;
    private final Context mContext;
    private final int mLayoutResource;
    private final FileLinkClickListener fileLinkClickListener;
    /**
     * Also handed to the superclass; getView indexes it directly by position.
     */
    private final List<WireWrapper> mWires;
    private final DatabaseHandler mDbHandler;
    private final LayoutInflater mLayoutInflater;
    /**
     * Shown unchanged in every row's folder label and empty until setFolderName is called;
     * setFolderName does not notify, so only rows bound after the call show the new value.
     */
    private String mFolderName = "";

    public WireArrayAdapter(Context context, int layoutResourceId, List<WireWrapper> wires, DatabaseHandler handler, NetworkHandler networkHandler) {
        super(context, layoutResourceId, wires);
        this.mContext = context;
        this.mDbHandler = handler;
        this.mWires = wires;
        this.mLayoutResource = layoutResourceId;
        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One listener shared by every row's attachment view; it gets notifyDataSetChanged as a
        // callback so it can make the list redraw.
        fileLinkClickListener = new FileLinkClickListenerImpl(networkHandler, handler, context, this::notifyDataSetChanged);
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        WireHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are cached in a WireHolder tag; later binds of that view skip the findViewById
        // lookups.
        if (view == null) {
            view = mLayoutInflater.inflate(mLayoutResource, parent, false);
            holder = new WireHolder();
            holder.titleView = (TextView) view.findViewById(R.id.wire_title);
            holder.dateView = (TextView) view.findViewById(R.id.wire_date);
            holder.descriptionView = (TextView) view.findViewById(R.id.wire_description);
            holder.sourceView = (TextView) view.findViewById(R.id.wire_source);
            holder.expandLayout = (LinearLayout) view.findViewById(R.id.wire_expanded_layout);
            holder.expandBtn = (ImageButton) view.findViewById(R.id.wire_expand_button);
            holder.collapseBtn = (ImageButton) view.findViewById(R.id.wire_collapse_button);
            holder.expandBtn2 = (ImageButton) view.findViewById(R.id.wire_expand_button2);
            holder.collapseBtn2 = (ImageButton) view.findViewById(R.id.wire_collapse_button2);
            holder.toggleFavourite = (ToggleButton) view.findViewById(R.id.wire_favourite_button);
            holder.wireLayout = (LinearLayout) view.findViewById(R.id.wire_layout);
            holder.folderView = (TextView) view.findViewById(R.id.wire_folder);
            holder.attachmentLayout = (LinearLayout) view.findViewById(R.id.wire_attachments_layout);
            holder.attachmentsLinearView = (FileListLinearView) view.findViewById(R.id.wire_attachments_list_linear_view);
            holder.attachmentIcon = (ImageView) view.findViewById(R.id.wire_attachment_icon);
            view.setTag(holder);
        } else {
            holder = (WireHolder) view.getTag();
        }

        WireWrapper wrapper = mWires.get(position);
        Wire wire = wrapper.getWire();

        // A wrapper without a wire leaves the row as inflated or as last bound, because no view is
        // reset on this path.
        if (wire != null) {
            holder.titleView.setText(Html.fromHtml(wire.getTitle()));
            holder.dateView.setText(Utility.convertTimestampToLocaleString(getContext(), wire.getReceived()));
            holder.folderView.setText(mFolderName);
            if (wire.getSource() != null && !wire.getSource().isEmpty()) {
                holder.sourceView.setText(wire.getSource());
                holder.sourceView.setVisibility(View.VISIBLE);
            } else
                holder.sourceView.setVisibility(View.GONE);

            if (wrapper.isRead()) {
                holder.wireLayout.setBackgroundResource(R.drawable.wire_bg_shape_read);
                holder.titleView.setTextColor(mContext.getResources().getColor(R.color.akcent_color_grey));
            } else {
                holder.wireLayout.setBackgroundResource(R.drawable.wire_bg_shape_not_read);
                holder.titleView.setTextColor(mContext.getResources().getColor(R.color.akcent_color_1));
            }

            // Expanded state is restored from the wrapper because a recycled view may last have
            // shown another item; collapsed rows hide the extra layout and make the description
            // and the favourite toggle inert.
            if (wrapper.isExpanded()) {
                holder.expandBtn.setVisibility(View.GONE);
                holder.collapseBtn.setVisibility(View.VISIBLE);
                holder.collapseBtn2.setVisibility(View.VISIBLE);
                holder.expandLayout.setVisibility(View.VISIBLE);
                holder.descriptionView.setEnabled(true);
                holder.toggleFavourite.setClickable(true);
                holder.descriptionView.setText(wire.getText());
            } else {
                holder.expandBtn.setVisibility(View.VISIBLE);
                holder.collapseBtn.setVisibility(View.GONE);
                holder.collapseBtn2.setVisibility(View.GONE);
                holder.expandLayout.setVisibility(View.GONE);
                holder.descriptionView.setEnabled(false);
                holder.toggleFavourite.setClickable(false);

                // Text longer than NUM_CHARS is ellipsized to the pixel width its first 100
                // characters take with a default TextPaint; for example, a 250-character text
                // shows about its first hundred characters ending in an ellipsis, while an
                // 80-character text is shown whole.
                if (wire.getText().length() > NUM_CHARS) {
                    TextPaint paint = new TextPaint();

                    float width = paint.measureText(wire.getText().substring(0, NUM_CHARS));

                    holder.descriptionView.setText(TextUtils.ellipsize(wire.getText(), paint, width, TextUtils.TruncateAt.END));
                } else {
                    holder.descriptionView.setText(wire.getText());
                }
            }

            // Listeners are reassigned on every bind so they capture this position's wrapper and
            // wire, not those of the item the recycled view showed before. Expanding clears line
            // limits and ellipsizing, marks the wrapper expanded and read through the database
            // handler, and repaints the row in its read style at once without waiting for a
            // rebind.
            holder.expandBtn.setOnClickListener((View v) -> {
                holder.expandLayout.setVisibility(View.VISIBLE);
                holder.expandBtn.setVisibility(View.GONE);
                holder.collapseBtn.setVisibility(View.VISIBLE);
                holder.collapseBtn2.setVisibility(View.VISIBLE);
                wrapper.setExpanded(true);
                holder.descriptionView.setMaxLines(Integer.MAX_VALUE);
                holder.descriptionView.setEllipsize(null);
                holder.descriptionView.setEnabled(true);
                holder.toggleFavourite.setClickable(true);
                wrapper.setWireRead(mDbHandler, true);
                holder.wireLayout.setBackgroundResource(R.drawable.wire_bg_shape_read);
                holder.titleView.setTextColor(mContext.getResources().getColor(R.color.akcent_color_grey));
                holder.descriptionView.setText(wire.getText());
            });

            // Shared by both collapse buttons; it rebuilds the preview with the same truncation
            // rule as the initial bind and leaves the read state as it is.
            View.OnClickListener collapseListener = (View v) -> {
                holder.expandLayout.setVisibility(View.GONE);
                holder.expandBtn.setVisibility(View.VISIBLE);
                holder.collapseBtn.setVisibility(View.GONE);
                holder.collapseBtn2.setVisibility(View.GONE);
                wrapper.setExpanded(false);
                holder.toggleFavourite.setClickable(false);
                holder.descriptionView.setEnabled(false);

                if (wire.getText().length() > NUM_CHARS) {
                    TextPaint paint = new TextPaint();

                    float width = paint.measureText(wire.getText().substring(0, NUM_CHARS));

                    holder.descriptionView.setText(TextUtils.ellipsize(wire.getText(), paint, width, TextUtils.TruncateAt.END));
                } else {
                    holder.descriptionView.setText(wire.getText());
                }
            };

            holder.collapseBtn.setOnClickListener(collapseListener);
            holder.collapseBtn2.setOnClickListener(collapseListener);

            // The old listener is detached before setChecked; otherwise setting this item's
            // checked state would fire the listener bound for the previous item and write its
            // favourite state.
            holder.toggleFavourite.setOnCheckedChangeListener(null);
            holder.toggleFavourite.setChecked(wire.isFavourite());
            holder.toggleFavourite.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                // The in-memory wire is updated first so a later rebind shows the new state, then
                // the change and the current time string are passed to the wrapper's database
                // write.
                String currentTimeString = Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis());
                wrapper.getWire().setFavourite(isChecked);
                wrapper.setWireFavorite(mDbHandler, isChecked, currentTimeString);
            });

            if (wire.getAttachments() != null && wire.getAttachments().size() > 0) {
                holder.attachmentLayout.setVisibility(View.VISIBLE);
                // A recycled attachment view may still hold another wire's files, so its children
                // are cleared before one child is added per FileLink.
                holder.attachmentsLinearView.removeAllViews();
                holder.attachmentsLinearView.setFileLinkClickListener(fileLinkClickListener);
                for (FileLink f : wire.getAttachments()) {
                    holder.attachmentsLinearView.addChild(f);
                }
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentLayout.setVisibility(View.GONE);
                holder.attachmentIcon.setVisibility(View.GONE);
            }

        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches one row's child views; it is stored as the row's tag and reused whenever that row
     * view is recycled.
     */
    static class WireHolder {
        ImageView attachmentIcon;
        LinearLayout attachmentLayout;
        FileListLinearView attachmentsLinearView;
        ImageButton collapseBtn;
        ImageButton collapseBtn2;
        TextView dateView;
        TextView descriptionView;
        ImageButton expandBtn;
        ImageButton expandBtn2;
        LinearLayout expandLayout;
        TextView folderView;
        TextView sourceView;
        TextView titleView;
        ToggleButton toggleFavourite;
        LinearLayout wireLayout;
    }
}
