/*
 * Drives the timecode notes screen and its details screen. A note is added and titled, and logs
 * are written, edited and removed through the log dialog. One log's time is moved with the time
 * picker, and the result is handed back to the notes list. The test then reads the stored
 * TimecodeLog records and opens the details again to check that title, text and time are kept.
 * Rows are read after forcing a measure and layout of the RecyclerView at 480 by 800, so its
 * children exist to be found.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.objects.TimecodeLog;
import cz.lanrito.octopus.utils.TextUtils;
import cz.lanrito.octopus.widgets.TimePicker;

@RunWith(RobolectricTestRunner.class)
public class TimeCodeLogActivityTest {

    private StandIn standIn;

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    @Test
    public void notesAndLogsAreWrittenEditedShiftedAndKeptAfterARestart() throws Exception {
        standIn = new StandIn();
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        TimeCodeLogActivity notes = Robolectric.buildActivity(TimeCodeLogActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_timecode_log)).setup().get();
        RecyclerView noteRows = notes.findViewById(R.id.notes_rv);
        // Row 0 holds the new note button; one tap adds a note, making two rows.
        row(noteRows, 0).findViewById(R.id.btnNewNote).performClick();
        assertEquals(2, rows(noteRows).getChildCount());
        row(noteRows, 0).performClick();
        // The note opens its details for a result; the intent is kept to reopen the same note
        // after the restart.
        Intent open = shadowOf(notes).getNextStartedActivityForResult().intent;

        ActivityController<TimeCodeLogDetailsActivity> details = Robolectric.buildActivity(TimeCodeLogDetailsActivity.class, open).setup();
        StandIn.type(details.get(), R.id.note_title, "Interview");
        RecyclerView logRows = details.get().findViewById(R.id.time_code_logs_rv);
        // The last row is the "new log" row; its button opens the dialog for a new log.
        writeInDialog(details.get(), last(logRows).findViewById(R.id.btnNewLog), "Start");
        writeInDialog(details.get(), last(logRows).findViewById(R.id.btnNewLog), "Question");
        // Tapping a log row itself reopens the dialog to change that log's text, here row 0's to
        // Opening.
        writeInDialog(details.get(), row(logRows, 0), "Opening");
        // The "new log" row itself is no log: a tap beside its button opens no dialog.
        last(logRows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(details.get().getFragmentManager().findFragmentByTag("timelog_dialog"));
        // Removes the second log, leaving one log and the "new log" row.
        row(logRows, 1).findViewById(R.id.imgRemove).performClick();

        // Picking 12:00:00 moves the log to noon of its day.
        Calendar noon = Calendar.getInstance();
        // The expected time starts from the stored log's own timestamp, so its date is kept and
        // only hours, minutes and seconds change to 12:00:00.
        noon.setTimeInMillis(TimecodeLog.listAll(TimecodeLog.class).get(0).getTimestamp());
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        row(logRows, 0).findViewById(R.id.txtTimestamp).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).setTime(12, 0, 0);
        // OK applies the picked time to the log.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing and ending the screen's life lets it set its result; Robolectric delivers no
        // result on its own, so receiveResult passes it to the notes screen.
        details.get().finish();
        details.pause().stop().destroy();
        shadowOf(notes).receiveResult(open, shadowOf(details.get()).getResultCode(), shadowOf(details.get()).getResultIntent());

        // Only the one log is stored, not the "new log" row beside it.
        List<TimecodeLog> stored = TimecodeLog.listAll(TimecodeLog.class);
        assertEquals(1, stored.size());
        // The stored timestamp equals the noon built above, so the picker changed only the time of
        // day.
        assertEquals(noon.getTimeInMillis(), stored.get(0).getTimestamp());
        assertTrue(StandIn.text(rows(noteRows)).contains("Interview"));

        // A restart reads the note and its log back.
        TimeCodeLogDetailsActivity again = Robolectric.buildActivity(TimeCodeLogDetailsActivity.class, open).setup().get();
        // The rebuilt screen reads the note and its log from storage, with no state carried over
        // from the first one.
        ViewGroup againRows = rows(again.findViewById(R.id.time_code_logs_rv));
        String shown = StandIn.text(againRows);
        assertEquals("Interview", ((EditText) again.findViewById(R.id.note_title)).getText().toString());
        // The time is matched in the same HH:mm:ss form the screen shows, through
        // TextUtils.millisToHHmmss.
        assertTrue(shown, shown.contains("Opening") && shown.contains(TextUtils.millisToHHmmss(noon.getTimeInMillis())));
        // The log and the "new log" row.
        assertEquals(2, againRows.getChildCount());
    }

    private static ViewGroup rows(RecyclerView list) {
        // Idles first so pending adapter changes are applied, then lays the list out at a fixed
        // 480 by 800 so its rows become children.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return rows(list).getChildAt(position);
    }

    private static View last(RecyclerView list) {
        // rows(list) runs first as the receiver, so list.getChildCount() is taken after the
        // layout.
        return rows(list).getChildAt(list.getChildCount() - 1);
    }

    /** Taps the view, types the text into the log dialog it opens and taps OK. */
    private static void writeInDialog(TimeCodeLogDetailsActivity activity, View view, String text) {
        // The app's click handlers let one click through per main looper turn.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is the fragment tagged "timelog_dialog"; its view holds the text field and
        // OK.
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timelog_dialog")).getView();
        ((EditText) dialog.findViewById(R.id.etText)).setText(text);
        dialog.findViewById(R.id.txtOk).performClick();
        // Lets the dialog's result reach the list before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
