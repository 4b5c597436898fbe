package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.TimeCodeLogAdapter;
import cz.lanrito.octopus.objects.Note;
import cz.lanrito.octopus.objects.TimecodeLog;

import java.util.List;

/**
 * Shows the title and the time logs of one note. The logs are edited through the adapter and
 * saved, together with the title, when the screen pauses. The note's list position and id are
 * returned to TimeCodeLogActivity.
 */
public class TimeCodeLogDetailsActivity extends BaseActivity {

    private TimeCodeLogAdapter mAdapter;
    private Note mNote;
    private EditText mNoteTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_code_log_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // NotesAdapter saves a note before opening it, so the id always exists.
        long noteId = getIntent().getLongExtra("note_id", -1);
        mNote = Note.findById(Note.class, noteId);

        mNoteTitle = findViewById(R.id.note_title);
        mNoteTitle.setText(mNote.getTitle());

        // The adapter casts its context to this activity.
        mAdapter = new TimeCodeLogAdapter(this);
        mAdapter.setNoteId(noteId);
        RecyclerView logsRv = findViewById(R.id.time_code_logs_rv);
        logsRv.setLayoutManager(new LinearLayoutManager(this));
        logsRv.setAdapter(mAdapter);

        List<TimecodeLog> logs = TimecodeLog.find(TimecodeLog.class, "note_id = ?", String.valueOf(noteId));
        // The adapter expects its last row to be the "new log" row, marked with type -1.
        TimecodeLog newLogRow = new TimecodeLog();
        newLogRow.setType(-1);
        logs.add(newLogRow);
        mAdapter.addData(logs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNote.setTitle(mNoteTitle.getText().toString());
        mNote.save();
        mAdapter.saveData();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("position", getIntent().getIntExtra("position", -1));
        data.putExtra("note_id", getIntent().getLongExtra("note_id", -1));
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Called by the adapter before it saves a list with at least one log. The logs need no change
     * here: each one is saved as it is.
     */
    public void fixFirstItem(TimecodeLog log) {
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
