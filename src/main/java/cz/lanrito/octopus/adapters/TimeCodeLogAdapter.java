package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.TimeCodeLogDetailsActivity;
import cz.lanrito.octopus.modules.AddTimeLogDialog;
import cz.lanrito.octopus.objects.TimecodeLog;
import cz.lanrito.octopus.utils.TextUtils;
import cz.lanrito.octopus.widgets.MyTimePickerDialog;
import cz.lanrito.octopus.widgets.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter used for displaying TimeCodeLog items in {@link TimeCodeLogDetailsActivity}. The
 * adapter allows removing, adding and editing time log items.
 */
public class TimeCodeLogAdapter extends RecyclerView.Adapter<TimeCodeLogAdapter.TimeLogViewHolder> {

    private List<TimecodeLog> logs;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stays 0 until setNoteId is called. saveData and newNote attach logs to this value.
     */
    private long noteId;

    public TimeCodeLogAdapter(Context context) {
        this.context = context;
        logs = new ArrayList<TimecodeLog>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Add a {@link TimecodeLog} items from list to adapter.
     *
     * @param logs List of {@link TimecodeLog} items, provided from current note
     */
    public void addData(List<TimecodeLog> logs){
        // A null or empty list is ignored. Other logs are appended, not used to replace the
        // current ones.
        if (logs == null || logs.size() == 0) return;
        if (this.logs == null) {this.logs = new ArrayList<>();}
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    /**
     * Remove an {@link TimecodeLog} item from {@link TimeCodeLogAdapter#logs} list and refresh view.
     *
     * @param position Position of item that should be removed.
     */
    public void removeLog(int position){

        // -1 is what getAdapterPosition returns when the holder has no position.
        if(position == -1){return;}
        logs.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Add an {@link TimecodeLog} item before the last item of {@link TimeCodeLogAdapter#logs} list and refresh view.
     *
     * @param timeLog TimeCodeLog which should be added to list
     */
    public void addLog(final TimecodeLog timeLog){
        if(timeLog == null){return;}
        if(this.logs == null){logs = new ArrayList<>();}
        // The last item is expected to be the type -1 new-log row, so new logs go just before it.
        // For example, [a, b, row] becomes [a, b, new, row], and position 2 (size-2) is notified.
        // An empty list makes add(-1) throw.
        logs.add(logs.size()-1, timeLog);
        notifyItemInserted(logs.size()-2);
    }

    /**
     * This method saves every time log in {@link TimeCodeLogAdapter#logs} list under the current note id,
     * skipping items of type -1.
     */
    public void saveData(){
        if(logs == null){return;}
        // fixFirstItem is only called when there is at least one item besides the last.
        if(logs.size()>1){
            ((TimeCodeLogDetailsActivity)context).fixFirstItem(logs.get(0));
        }
        for(TimecodeLog log : logs){
            // Type -1 marks the new-log row, which is never saved.
            if(log.getType() == -1){continue;}
            log.setNoteId(noteId);
            // A log without an id takes the value returned by save as its id.
            if(log.getId() != null){
                log.save();
            }else{
                log.setId(log.save());
            }
        }
    }

    /**
     * Method that modify timestamps of every {@link TimecodeLog} in list after {@link TimeCodeLogAdapter.TimeLogViewHolder#timestampEdit()}.
     *
     * @param timestampDifference Time in milliseconds to shift timestamp of items
     */
    public void updateTimestampData(long timestampDifference){
        // Every item is shifted by the same amount, so the gaps between logs are kept.
        if(logs == null){return;}
        for(TimecodeLog log : logs){
            if(log.getType() == -1){continue;}
            log.setTimestamp(log.getTimestamp()+timestampDifference);
            log.save();
        }
        notifyDataSetChanged();
    }

    /**
     * Storing current note id to adapter. When editing time logs it is needed to specify id of
     * note which the time log attaches to.
     *
     * @param noteId Id of note which the time log attaches to.
     */
    public void setNoteId(long noteId){
        this.noteId = noteId;
    }

    @Override
    public TimeLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.list_item_timecode_log, viewGroup, false);
        return new TimeLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TimeLogViewHolder timeLogViewHolder, int i) {
        // Keeps the holder out of RecyclerView's recycle pool, so it is not reused for another
        // position.
        timeLogViewHolder.setIsRecyclable(false);
        timeLogViewHolder.bind(logs.get(i));
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * The class holding time log item data.
     */
    public class TimeLogViewHolder extends RecyclerView.ViewHolder{

        ImageView imgRemove;

        TextView txtTimestamp;

        public TextView txtText;

        ImageView btnNewLog;

        private TimecodeLog log;

        /**
         * @param itemView the view to bind
         */
        public TimeLogViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Bind and display data from {@link TimecodeLog} item.
         *
         * @param log {@link TimecodeLog} item which should be displayed by this viewholder
         */
        public void bind(TimecodeLog log){

            this.log = log;

            txtTimestamp.setText(String.valueOf(log.getTimestamp()));
            txtText.setText(log.getText());

            // The type -1 row shows only the new-log button. Timestamp, text and remove icon are
            // hidden.
            if(log.getType() != -1) {
                txtTimestamp.setVisibility(View.VISIBLE);
                txtText.setVisibility(View.VISIBLE);
                btnNewLog.setVisibility(View.GONE);

                txtTimestamp.setText(TextUtils.millisToHHmmss(log.getTimestamp()));
                txtText.setText(log.getText());
                imgRemove.setVisibility(View.VISIBLE);
                    }else{
                txtTimestamp.setVisibility(View.GONE);
                txtText.setVisibility(View.GONE);
                btnNewLog.setVisibility(View.VISIBLE);

                txtText.setText("");
                imgRemove.setVisibility(View.GONE);

            }

            // The edit dialog changes and saves only the text. The item view's context must be a
            // TimeCodeLogDetailsActivity, or the cast throws.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(TimeLogViewHolder.this.log.getType() == -1){return;}
                    AddTimeLogDialog dialog = new AddTimeLogDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("timestamp", false);
                    bundle.putBoolean("edit_mode", true);
                    bundle.putString("text", txtText.getText().toString());
                    dialog.setArguments(bundle);
                    dialog.setCallback(new AddTimeLogDialog.ITimelogEdited() {
                        @Override
                        public void onEdited(TimecodeLog timeLog) {
                            TimeLogViewHolder.this.log.setText(timeLog.getText());
                            TimeLogViewHolder.this.log.save();
                            txtText.setText(timeLog.getText());
                        }
                    });
                    dialog.show(((TimeCodeLogDetailsActivity)itemView.getContext()).getFragmentManager(), "timelog_dialog");
                }
            });
        }

        /**
         * Event triggered by user when clicked on TextView displaying timestamp.
         * Time picker dialog will be shown to user.
         */
        public void timestampEdit(){

            final Calendar calendar = Calendar.getInstance();
            // The picker replaces only hour, minute and second, so the date of the log is kept.
            calendar.setTimeInMillis(log.getTimestamp());

            MyTimePickerDialog dialog = new MyTimePickerDialog(itemView.getContext(), new MyTimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute, int second) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                    // For example, a log at 10:00:00 set to 10:05:30 gives 330000 ms, and every
                    // log moves by 5 min 30 s.
                    long calDiff = calendar.getTimeInMillis()-log.getTimestamp();
                    updateTimestampData(calDiff);
                    txtTimestamp.setText(TextUtils.millisToHHmmss(calendar.getTimeInMillis()));
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), true);

            dialog.show();
        }

        /**
         * Event triggered by user when clicked on remove icon.
         * Deletes this timecodelog item from database and removes it from the list.
         */
        public void remove(){
            log.delete();
            // The database row is deleted first. A position of -1 leaves the list unchanged.
            removeLog(getAdapterPosition());
        }

        /**
         * Event triggered by user when clicked on new log button.
         * Shows {@link AddTimeLogDialog} and saves and adds the created item to the list.
         */
        public void newNote(){
            final AddTimeLogDialog dialog = new AddTimeLogDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("edit_mode", false);
            // The new log is stamped with the time the dialog opens.
            bundle.putLong("timestamp", System.currentTimeMillis());
            dialog.setArguments(bundle);
            dialog.setCallback(new AddTimeLogDialog.ITimelogEdited() {
                @Override
                public void onEdited(TimecodeLog timeLog) {
                    // Saved before insertion, so the log already has its id when addLog places it
                    // before the new-log row.
                    timeLog.setNoteId(noteId);
                    timeLog.setId(timeLog.save());
                    addLog(timeLog);
                }
            });
            dialog.show(((TimeCodeLogDetailsActivity)itemView.getContext()).getFragmentManager(), "timelog_dialog");
        }
    }
}
