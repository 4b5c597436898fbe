/*
 * Shows an in-memory list of notes in a RecyclerView, one row per note with its title, and writes
 * the list out only when saveData runs. Callers change the list by adapter position, and each
 * change sends the matching notify call so only the affected rows redraw. A row's new-note button
 * appends a blank, timestamped note through addNote. Tapping a row makes sure the note has an id,
 * saving it first if needed, then opens the details screen for a result with that id and the row
 * position. The host context must be a TimeCodeLogActivity, because saveData and the row click
 * both cast it to that type.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.TimeCodeLogActivity;
import cz.lanrito.octopus.activity.TimeCodeLogDetailsActivity;
import cz.lanrito.octopus.objects.Note;

import java.util.ArrayList;
import java.util.List;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {
    private List<Note> notes;
    private LayoutInflater inflater;
    private Context context;


    public NotesAdapter(Context context) {
        this.context = context;
        notes = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null or empty list is ignored, and anything else is appended after the current notes,
     * followed by a full redraw.
     */
    public void addData(List<Note> notes) {
        if (notes == null || notes.size() == 0) return;
        if (this.notes == null) this.notes = new ArrayList<>();
        this.notes.addAll(notes);
        notifyDataSetChanged();

    }

    /**
     * Position -1 (RecyclerView.NO_POSITION) is skipped, while any other out-of-range index throws
     * from List.remove.
     */
    public void removeNote(int position) {
        if (position == -1) return;
        notes.remove(position);
        notifyItemRemoved(position);

    }

    /**
     * Only the title is copied onto the stored note, so its id and timestamp stay unchanged, and
     * note must not be null.
     */
    public void editNote(int position, Note note) {
        if (position == -1) return;
        notes.get(position).setTitle(note.getTitle());
        notifyItemChanged(position);

    }

    public void addNote(Note note) {
        if (note == null) return;
        if (notes == null) notes = new ArrayList<>();
        notes.add(note);
        // The new note is always last: with 3 notes before the call, the size becomes 4 and index
        // 3 is announced.
        notifyItemInserted(notes.size() - 1);


    }

    /**
     * The host receives the first note only when at least two notes exist. Every note is then
     * saved, and a note without an id keeps the id that save returns, so the next saveData takes
     * the first branch for it.
     */
    public void saveData() {
        if (notes != null && notes.size() > 1)
            ((TimeCodeLogActivity) context).fixFirstItem(notes.get(0));

        for (Note note : notes) {
            if (note.getId() != null) {
                note.save();
            }
            else {
                note.setId(note.save());
            }
        }
    }


    @Override
    public NoteViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View view = inflater.inflate(R.layout.list_item_note, viewGroup, false);
        return new NoteViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final NoteViewHolder noteViewHolder, final int i) {
        noteViewHolder.bind(notes.get(i));
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * The holder is an inner class so that newNote can reach the adapter's addNote.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {

        public TextView etNoteTitle;
        ImageView btnNewNote;


        public NoteViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }

        /**
         * The new note has only a timestamp and gets an id once it is saved, either by saveData or
         * by a tap on its row.
         */
        public void newNote() {
            Note note = new Note();
            note.setTimestamp(System.currentTimeMillis());
            addNote(note);

        }



        /**
         * The click listener is replaced on every bind, so it always captures the note the row is
         * showing now.
         */
        public void bind (final Note note) {

            etNoteTitle.setText(note.getTitle());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    long id;

                    if (note.getId() != null) id = note.getId();
                    else {
                        id = note.save();
                        note.setId(id);
                    }

                    Intent intent = new Intent(NoteViewHolder.this.itemView.getContext(), TimeCodeLogDetailsActivity.class);
                    intent.putExtra("note_id", id);
                    // The position is read at click time, so it reflects inserts and removals made
                    // since bind, and it can be -1 while the row is being removed.
                    intent.putExtra("position", NoteViewHolder.this.getAdapterPosition());
                    ((TimeCodeLogActivity) NoteViewHolder.this.itemView.getContext()).startActivityForResult(intent, 1234);
                }
            });
        }

    }
}
