/*
 * Adapter that inflates an assignment_item row for each story and puts the story's name into the
 * row's TextView, which ButterKnife finds. The list and listener are kept as given, and the
 * context argument is not stored. getItemCount sets how many rows RecyclerView binds.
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
import cz.lanrito.octopus.listeners.OnStoryClickListener;
import cz.lanrito.octopus.objects.Story;

import java.util.List;

/**
 * Lists stories by name. A click passes the story to OnStoryClickListener. A null list shows no
 * rows.
 */
public class AssignmentStoryListRecyclerAdapter extends RecyclerView.Adapter<AssignmentStoryListRecyclerAdapter.ViewHolder> {

    private List<Story> stories;
    private OnStoryClickListener onStoryClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewMessage;

        public ViewHolder(View itemView) {
            super(itemView);
            // The generated ViewBinder fills textViewMessage here and fails if the row layout
            // lacks that view.
            ButterKnife.bind(this, itemView);
        }
    }


    public AssignmentStoryListRecyclerAdapter(Context context, List<Story> stories, OnStoryClickListener onStoryClickListener) {
        this.stories = stories;
        this.onStoryClickListener = onStoryClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // No null check is needed here: with a null list getItemCount returns 0, so no row is ever
        // bound.
        final Story story = stories.get(position);

        holder.textViewMessage.setText(story.getName());

        // The listener is set on every bind, so a recycled row reports the story it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStoryClickListener.onStoryClick(story);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stories == null ? 0 : stories.size();
    }


}
