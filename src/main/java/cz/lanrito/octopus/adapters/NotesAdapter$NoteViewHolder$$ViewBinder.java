/*
 * Connects a note row's views to its NoteViewHolder. It looks up the title text view and the
 * new-note image button by id, casts them, and stores them on the holder. A debounced click
 * listener on the button calls the holder's newNote. unbind clears both fields so the holder stops
 * referring to the row's views.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

public class NotesAdapter$NoteViewHolder$$ViewBinder<T extends NotesAdapter.NoteViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.etNoteTitle, "field 'etNoteTitle'");
        target.etNoteTitle = (TextView) finder.castView(view, R.id.etNoteTitle, "field 'etNoteTitle'");
        // The description names both the field and the click method, because this one view
        // supplies both and the text is used if the id is absent.
        view = (View) finder.findRequiredView(source, R.id.btnNewNote, "field 'btnNewNote' and method 'newNote'");
        target.btnNewNote = (ImageView) finder.castView(view, R.id.btnNewNote, "field 'btnNewNote'");
        // The debouncing listener drops rapid repeat taps, so one quick double tap does not append
        // two blank notes.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.newNote();
            }
        });
    }

    @Override public void unbind(T target) {
        target.etNoteTitle = null;
        target.btnNewNote = null;
    }
}
