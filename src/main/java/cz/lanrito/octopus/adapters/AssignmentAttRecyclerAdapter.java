/*
 * Shows a list of FileLink attachments in a RecyclerView, in a view mode and an edit mode. In view
 * mode each row shows a thumbnail or document icon, and a click reports the link with false. In
 * edit mode each row shows the trans_back overlay and a remove icon, and a click reports the link
 * with true, leaving the removal to the listener. The list belongs to the caller: addFilelink and
 * removeFileLink change it in place, and those changes show up on both sides.
 */
package cz.lanrito.octopus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.OnAttachmentClickListener;
import cz.lanrito.octopus.objects.FileLink;

import java.util.List;

public class AssignmentAttRecyclerAdapter extends RecyclerView.Adapter<AssignmentAttRecyclerAdapter.ViewHolder> {

    /**
     * The caller's own list is kept here and changed in place, so both sides always see the same
     * items.
     */
    private List<FileLink> attachments;
    private boolean edit;
    private OnAttachmentClickListener onAttachmentClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView attimage;

        TextView attnmame;

        RelativeLayout trans_back;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills attimage, attnmame and trans_back from the inflated row by their ids.
            ButterKnife.bind(this, itemView);
        }
    }


    public AssignmentAttRecyclerAdapter(boolean edit, List<FileLink> attachments, OnAttachmentClickListener onAttachmentClickListener) {
        this.edit = edit;
        this.attachments = attachments;
        this.onAttachmentClickListener = onAttachmentClickListener;
    }

    /**
     * Every visible row is rebound, because the mode decides the overlay, the image and the flag
     * given on click.
     */
    public void setEditMode(boolean state) {
        this.edit = state;
        notifyDataSetChanged();
    }

    public void addFilelink(FileLink fileLink) {
        attachments.add(fileLink);
        notifyItemInserted(attachments.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * contains and remove use FileLink.equals; removing a link that is not in the list changes
     * nothing and sends no notification.
     */
    public void removeFileLink(FileLink fileLink) {
        if (attachments.contains(fileLink)) {
            attachments.remove(fileLink);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attachments_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FileLink assigmentAtt = attachments.get(position);
        holder.attnmame.setText(assigmentAtt.getName());

        if (!edit) {
            holder.trans_back.setVisibility(View.GONE);
            // "IMAGE" loads from the file path and "DOCUMENT" uses a generic icon. Any other type
            // shows no image.
            if (assigmentAtt.getType().equals("IMAGE")) {
                // The photo at the link's path is scaled to fit inside 100x100 pixels while
                // keeping its aspect ratio.
                Picasso.get().load(assigmentAtt.getPath()).resize(100,100).centerInside().into(holder.attimage);
            } else if (assigmentAtt.getType().equals("DOCUMENT")) {
                Picasso.get().load(R.drawable.ic_editor_attach_file).into(holder.attimage);
            } else {
                // Cancelling any pending Picasso load stops an image from an earlier use of this
                // row from arriving after the image is cleared.
                Picasso.get().cancelRequest(holder.attimage);
                holder.attimage.setImageDrawable(null);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAttachmentClickListener.onAttachmentClick(assigmentAtt, false);
                }
            });
        } else {
            // In edit mode the trans_back overlay stays visible and the image always shows the
            // remove icon, whatever the attachment type.
            holder.trans_back.setVisibility(View.VISIBLE);
            Picasso.get().load(R.drawable.ic_action_content_remove).resize(100,100).centerInside().into(holder.attimage);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The second argument tells the listener whether the click happened in edit
                    // mode, where it means remove.
                    onAttachmentClickListener.onAttachmentClick(assigmentAtt, true);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }


}
