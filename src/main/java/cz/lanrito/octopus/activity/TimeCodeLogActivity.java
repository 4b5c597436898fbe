package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.NotesAdapter;
import cz.lanrito.octopus.objects.Note;

import java.util.List;

/**
 * Lists the local timecode notes. A tap opens the logs of a note in TimeCodeLogDetailsActivity;
 * every row has a button that appends a new note. Notes are saved when the screen pauses.
 */
public class TimeCodeLogActivity extends BaseActivity {

    /**
     * Request code NotesAdapter uses to open a note.
     */
    private static final int REQUEST_NOTE_DETAILS = 1234;

    private NotesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_code_log);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter casts its context to this activity.
        mAdapter = new NotesAdapter(this);
        RecyclerView notesRv = findViewById(R.id.notes_rv);
        notesRv.setLayoutManager(new LinearLayoutManager(this));
        notesRv.setAdapter(mAdapter);

        List<Note> notes = Note.listAll(Note.class);
        // The "new note" button lives on the rows, so an empty list starts with one new note.
        if (notes.size() == 0) {
            Note note = new Note();
            note.setTimestamp(System.currentTimeMillis());
            notes.add(note);
        }
        mAdapter.addData(notes);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.saveData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details screen returns the note it showed; its title may have changed there.
        if (requestCode == REQUEST_NOTE_DETAILS && resultCode == RESULT_OK) {
            mAdapter.editNote(data.getIntExtra("position", -1), Note.findById(Note.class, data.getLongExtra("note_id", -1)));
        }
    }

    /**
     * Called by the adapter before it saves a list of two or more notes. The notes need no change
     * here: each one is saved as it is.
     */
    public void fixFirstItem(Note note) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
