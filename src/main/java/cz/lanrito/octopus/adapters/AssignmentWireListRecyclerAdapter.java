/*
 * Lists Wire titles in a RecyclerView, one text row per wire, and hands the clicked Wire to an
 * OnWireClickListener. The backing list is the caller's own and is changed in place by addWire,
 * which accepts only wires that have a non-empty title.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.OnWireClickListener;
import cz.lanrito.octopus.objects.Wire;

import java.util.List;

public class AssignmentWireListRecyclerAdapter extends RecyclerView.Adapter<AssignmentWireListRecyclerAdapter.ViewHolder> {

    private Context context;
    /**
     * The list is shared with the caller, so anything addWire adds is also seen there.
     */
    private List<Wire> wires;
    private OnWireClickListener onWireClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewMessage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    public AssignmentWireListRecyclerAdapter(Context context, List<Wire> wires, OnWireClickListener onAttachmentClickListener) {
        this.context = context;
        this.wires = wires;
        this.onWireClickListener = onAttachmentClickListener;
    }

    public void addWire(Wire wire) {
        // A wire with a null or empty title is silently ignored, and no notification is sent for
        // it.
        if (wire.getTitle() != null && !wire.getTitle().isEmpty()) {
            wires.add(wire);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Wire wire = wires.get(position);

        // Without a title, the row text is cleared so a recycled row shows no earlier item's text.
        if (wire.getTitle() != null && !wire.getTitle().isEmpty()) {
            holder.textViewMessage.setText(wire.getTitle());
        } else {
            holder.textViewMessage.setText("");
        }

        // The listener is attached again at every bind and captures the wire for this position, so
        // a recycled row reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWireClickListener.onWireClick(wire);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wires.size();
    }


}
