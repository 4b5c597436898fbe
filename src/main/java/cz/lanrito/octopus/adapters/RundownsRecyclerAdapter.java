/*
 * Shows rundowns grouped per list object in a RecyclerView. Each row has a header with a date or
 * "UNSCHEDULED" label, a Today badge, and a container that binding fills with one generated child
 * view per rundown. addRundowns replaces the backing list, reversing it in place, and triggers a
 * full refresh. The arrow toggles the container's visibility and rotates itself. Tapping a child
 * passes its rundown and the group's channelName to the listener given at construction.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.OnRundownClickListener;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.RundownsListObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RundownsRecyclerAdapter extends RecyclerView.Adapter<RundownsRecyclerAdapter.ViewHolder> {

    private Context context;
    private List<RundownsListObject> rundownsListObjects;
    private OnRundownClickListener onRundownClickListener;

    public RundownsRecyclerAdapter(Context context, List<RundownsListObject> rundownsListObjects, OnRundownClickListener onRundownClickListener) {
        this.context = context;
        this.rundownsListObjects = rundownsListObjects;
        this.onRundownClickListener = onRundownClickListener;
    }

    /**
     * Keeps the caller's list object itself and reverses it in place, so the caller sees the new
     * order too; a list [A, B, C] shows rows C, B, A.
     */
    public void addRundowns(List<RundownsListObject> rundownsListObjects) {
        this.rundownsListObjects = rundownsListObjects;

        Collections.reverse(rundownsListObjects);

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the base class, so all rows share the same view type and one layout.
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_rundowns_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Unless it equals "UNSCHEDULED", channelName is read as a yyyy-MM-dd date and shown as
        // the device locale's short date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (rundownsListObjects.get(position).channelName.equals("UNSCHEDULED")) {
            holder.text1.setText("UNSCHEDULED");
            holder.today.setVisibility(View.GONE);
        } else {
            String date;
            Date dNow = null;
            try {
                // On a ParseException nothing in this branch is set, so text1 and today keep the
                // values from the holder's previous binding.
                date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(simpleDateFormat.parse(rundownsListObjects.get(position).channelName));

                holder.text1.setText(date);

                dNow = Calendar.getInstance().getTime();

                // Compares the two short-date strings, so only the calendar day counts: a group of
                // 2018-03-26 gets the badge at any time on that day.
                if (date.equals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(dNow))) {
                    holder.today.setVisibility(View.VISIBLE);
                    holder.today.setText("Today");

                } else {
                    holder.today.setVisibility(View.GONE);
                }
            } catch (ParseException e) {

            }
        }

        // Holders are reused, so children from an earlier binding are cleared; without this,
        // rundowns of other rows would pile up here.
        holder.container.removeAllViews();

        // Copies before reversing so the list object's own rundowns keep their stored order.
        List<Rundown> rundowns = new ArrayList<>(rundownsListObjects.get(position).rundowns);
        Collections.reverse(rundowns);

        for (int i = 0; i < rundowns.size(); i++) {
            holder.container.addView(createSubView(rundownsListObjects.get(position).channelName, rundowns.get(i)));
        }

        // The container's visibility is the only state: visible collapses it and turns the arrow
        // to 90 degrees, hidden expands it and turns it to -90. Each bind replaces the previous
        // listener.
        holder.arrow.setOnClickListener(view -> {
            if (holder.container.getVisibility() == View.VISIBLE) {
                holder.container.setVisibility(View.GONE);
                holder.arrow.setRotation(90f);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.arrow.setRotation(-90f);
            }
        });
    }

    /**
     * scheduledStart is parsed twice. The first parse needs millis and a zone offset and gives the
     * instant, formatted in the device zone as "local". The second reads only up to the seconds
     * and keeps the clock digits as written. For example, "2018-03-26T14:55:01.000+02:00" on a
     * UTC+1 device gives "14:55 (13:55 local)". If the offset is missing, the first parse throws
     * and time stays "".
     */
    public RelativeLayout createSubView(final String channelName, final Rundown rundown) {
        SimpleDateFormat simpleDateFormatWithTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        //  fixed format for example: "2018-03-26T14:55:01"
        SimpleDateFormat viewInputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        String time = "";

        try {
            Date dateWithTimeZone = simpleDateFormatWithTimeZone.parse(rundown.getScheduledStart());
            Date viewInputDate = viewInputDateFormat.parse(rundown.getScheduledStart());

            SimpleDateFormat viewOutputDateFormat = new SimpleDateFormat("HH:mm");
            time = viewOutputDateFormat.format(viewInputDate) + " (" + viewOutputDateFormat.format(dateWithTimeZone) + " local)";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        RelativeLayout subView = new RelativeLayout(context);

        // Each child row is a fixed 200 pixels tall, with 20 pixel side margins and 5 pixel top
        // and bottom margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                200);

        layoutParams.setMargins(20, 5, 20, 5);
        subView.setPadding(5, 5, 5, 5);
        subView.setLayoutParams(layoutParams);
        subView.setGravity(Gravity.CENTER_VERTICAL);
        subView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rundown_list_bg_selector_dark));


        TextView textOne = new TextView(context);
        textOne.setTextColor(context.getResources().getColor(R.color.akcent_color_white));

        // When parsing failed, time is empty and the label is just the type followed by a space.
        textOne.setText(rundown.getType() + " " + time);
        textOne.setTextSize(18);
        textOne.setPadding(10, 0, 0, 0);
        textOne.setGravity(Gravity.CENTER_VERTICAL);

        subView.addView(textOne);

        // Passes the group's raw channelName, such as the yyyy-MM-dd string or "UNSCHEDULED", not
        // the formatted date shown in the header.
        subView.setOnClickListener(view -> onRundownClickListener.onRundownClick(rundown, channelName));

        return subView;
    }

    @Override
    public int getItemCount() {
        return rundownsListObjects.size();
    }

    /**
     * The fields are package-visible so the generated binder in this package can assign them;
     * ButterKnife.bind fills them during construction.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView arrow;
        TextView text1;
        TextView today;
        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
