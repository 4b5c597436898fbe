/*
 * Shows one assignment's header: its name, start and end times, an all-day box, the folder as a
 * colored chip, one chip per assignee, and a label-and-value list of custom columns. The
 * constructors inflate the layout and bind the fields. setAssignment then fills them through
 * setUpScreen. loadEditLayout and loadViewLayout swap the name and description between their read
 * and edit views. Date formatting and the rows built at run time use the stored context field
 * rather than getContext(), which is why most constructors take a second Context.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.CustomColumn;
import cz.lanrito.octopus.objects.RundownStyleSolver;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.Utility;

public class AssignmentsDetailTopRowView extends RelativeLayout {

    /**
     * Last assignment passed to setAssignment; the rendering reads only the argument it is given,
     * not this field.
     */
    Assignment assignment;

    TextView txtAssignmentName;
    EditText txtAssignmentNameEt;
    TextView txtDescription;
    TextView txtDescription2;
    TextView txtDescriptionEt;
    TextView txtDescriptionEt2;
    TextView txtFrom;
    TextView txtTo;
    CheckBox chkAllDay;
    LinearLayout linAssignees;
    LinearLayout linCustomFields;
    TextView txtFolder;
    /**
     * Context for date formatting and for the views created in setUpScreen; it can differ from the
     * one handed to the superclass.
     */
    Context context;

    /**
     * Inflates with the first context but keeps the second for building rows and formatting dates.
     */
    public AssignmentsDetailTopRowView(Context context, Context context1) {
        super(context);
        this.context = context1;
        init();
    }

    public void setAssignment(Assignment assignment){
        this.assignment = assignment;
        setUpScreen(assignment);
    }

    /**
     * Inflates the layout straight into this RelativeLayout, then binds the fields. Binding must
     * come after inflation because ButterKnife looks the ids up among the children just added, and
     * it fails on any missing id.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.assignment_details_top_row_view, this, true);
        ButterKnife.bind(this);
    }

    public AssignmentsDetailTopRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Context context1) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context1;
        init();
    }

    /**
     * Constructor used when the view is inflated from XML; here one context serves both roles.
     */
    public AssignmentsDetailTopRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    public AssignmentsDetailTopRowView(Context context, AttributeSet attrs, int defStyleAttr, Context context1) {
        super(context, attrs, defStyleAttr);
        this.context = context1;
        init();
    }


    /**
     * Rows are appended to linAssignees and linCustomFields, and nothing here removes earlier
     * ones.
     */
    public void setUpScreen(Assignment currentAssignment) {
        txtAssignmentName.setText(currentAssignment.getName());

        String fromText = Utility.convertTimestampToLocaleStringAssignment(context, currentAssignment.getFrom(), currentAssignment.isAllDay());

        String toText = Utility.convertTimestampToLocaleStringAssignment(context, currentAssignment.getTo(), currentAssignment.isAllDay());

        // For an all-day assignment the end field repeats the start timestamp, so both fields show
        // the same date. The box is disabled in both cases, so it only displays the state.
        if (currentAssignment.isAllDay()) {
            toText = Utility.convertTimestampToLocaleStringAssignment(context, currentAssignment.getFrom(), currentAssignment.isAllDay());
            chkAllDay.setChecked(true);
        } else {
            chkAllDay.setChecked(false);
        }
        chkAllDay.setEnabled(false);

        txtFrom.setText(fromText);
        txtTo.setText(toText);

        txtFolder.setText(currentAssignment.getFolderName());
        // Folder colors arrive as strings for Color.parseColor, which accepts forms such as
        // #RRGGBB or #AARRGGBB and throws IllegalArgumentException on anything else.
        txtFolder.setTextColor(Color.parseColor(currentAssignment.getFolderForegroundColor()));
        txtFolder.setBackgroundResource(R.drawable.rounded_corners);
        // The background is mutated before recoloring so the fill applies to this chip only, not
        // to other views sharing the same drawable state. The cast requires rounded_corners to be
        // a shape drawable.
        GradientDrawable drawable = (GradientDrawable) txtFolder.getBackground().mutate();
        drawable.setColor(Color.parseColor(currentAssignment.getFolderBackgroundColor()));


        if (currentAssignment.getUsers() != null) {
            for (User user : currentAssignment.getUsers()) {
                TextView txUser = new TextView(this.context);
                txUser.setText(user.getLongName());
                txUser.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                txUser.setPadding(15,5,15,5);
                txUser.setBackgroundResource(R.drawable.gray_rounded_border);
                // addView gives the chip the LinearLayout's default layout params, which is why
                // the cast on the next line succeeds. The 15px right margin then spaces the chips
                // apart.
                linAssignees.addView(txUser);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txUser.getLayoutParams();
                params.rightMargin = 15;
            }
        }

        boolean noteColPresent = false;
        if (currentAssignment.getNote() != null) {
            noteColPresent = true;
        }
        if (noteColPresent) {
            // A note containing CDATA becomes styled text through RundownStyleSolver after two
            // line breaks are prefixed; any other note is shown as it is.
            if (currentAssignment.getNote().contains("CDATA")) {
                txtDescription.setText(RundownStyleSolver.getRichtextValueFromString("\n\n" + currentAssignment.getNote()), TextView.BufferType.SPANNABLE);
            }
            else
                txtDescription.setText(currentAssignment.getNote());
            }


            // Runs for every custom column whether or not a note exists, after the note branch has
            // closed.
            for (CustomColumn customColumn : currentAssignment.getCustomColumns()) {
                // When a note exists, the column named assignment.col10 is skipped entirely,
                // getting neither a label nor a value row.
                if (noteColPresent && customColumn.getName().equals("assignment.col10")) {
                    continue;
                }

                // A label row is added only when both label and value are non-empty. This happens
                // before the DESCRIPTION check, so a DESCRIPTION column with a value still gets
                // its label in the list.
                if (customColumn.getLabel() != null) {
                    if (!customColumn.getLabel().isEmpty()) {
                        if (customColumn.getValue() != null) {
                            if (!customColumn.getValue().isEmpty()) {
                                addLabel(customColumn.getLabel());
                            }
                        }
                    }
                }
                if (!("DESCRIPTION".equals(customColumn.getLabel()))) {
                    if (customColumn.getLabel() == null || customColumn.getValue() == null || customColumn.getLabel().isEmpty() || customColumn.getValue().isEmpty()) {
                        continue;
                    }
                    //add View depending on type
                    if (customColumn.getValue().equalsIgnoreCase("true") || customColumn.getValue().equalsIgnoreCase("false")) {
                        ImageView image = new ImageView(this.context);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        linCustomFields.addView(image);
                        if (customColumn.getValue().equalsIgnoreCase("true"))
                            image.setImageResource(R.drawable.icon_yes);
                        else
                            image.setImageResource(R.drawable.icon_no);
                        // addView created the image's params, so they are edited in place to wrap
                        // content with a 5px top margin.
                        image.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        image.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                        params.topMargin = 5;
                        continue;
                    }
                    else {
                        //text
                        try {
                            // Text rows: TIMESTAMP columns are formatted as local dates, and
                            // anything else goes through setNormalizedText. A failure here, such
                            // as a column with a null type, drops only this row, and the loop
                            // continues.
                            TextView txUser = new TextView(this.context);
                            if (customColumn.getType().equalsIgnoreCase("TIMESTAMP")) {
                                String txSetDate = Utility.convertTimestampToLocaleStringAssignmentColumn(context, customColumn.getValue());
                                txUser.setText(txSetDate);
                            } else {
                                setNormalizedText(txUser, customColumn.getValue());
                            }
                            txUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            txUser.setTextColor(Color.BLACK);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.topMargin = 10;
                            linCustomFields.addView(txUser, params);
                        } catch (Exception e) {

                        }
                    }
                } else
                    if (!customColumn.getValue().isEmpty())
                        if (customColumn.getValue().contains("CDATA")) {
                            // For the DESCRIPTION column, a non-empty value containing CDATA
                            // replaces the description with its rich form, overriding any note set
                            // above. A plain DESCRIPTION value is not shown anywhere.
                            txtDescription.setText(RundownStyleSolver.getRichtextValueFromString("\n\n" + customColumn.getValue()), TextView.BufferType.SPANNABLE);
                        }

        }
    }

    /**
     * Same CDATA rule as the note: rich text through RundownStyleSolver, otherwise plain text. A
     * null view or value leaves the view unchanged.
     */
    private void setNormalizedText(TextView txtView, String value) {
        if (txtView == null || value == null)
            return;
        if (value.contains("CDATA")) {
            txtView.setText(RundownStyleSolver.getRichtextValueFromString("\n\n" + value), TextView.BufferType.SPANNABLE);
        }
        else
            txtView.setText(value);
    }


    /**
     * Appends a black 12sp label row. Its 20px top margin is larger than the 10px of value rows,
     * which separates one column from the one before it.
     */
    private void addLabel(String label) {
        TextView txUser = new TextView(this.context);
        txUser.setText(label);
        txUser.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        txUser.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        linCustomFields.addView(txUser,params);
    }

    public EditText getAssignmentNameEditText(){ return txtAssignmentNameEt;}

    /**
     * toString drops any spans, so a rich description comes back as plain text.
     */
    public String getDescriptionString(){return txtDescription.getText().toString();}
    /**
     * Switches to editing. Each edit field is filled from its read view before that view is
     * hidden; toString drops spans, so a rich description enters the editor as plain text.
     */
    public void loadEditLayout(){
        txtAssignmentNameEt.setVisibility(VISIBLE);
        txtAssignmentNameEt.setText(txtAssignmentName.getText().toString());
        txtAssignmentName.setVisibility(GONE);

        txtDescriptionEt.setVisibility(VISIBLE);
        txtDescriptionEt.setText(txtDescription.getText().toString());
        txtDescription.setVisibility(GONE);
    }

    /**
     * Writes the edited text back to the read views as plain text, and into the assignment: the
     * name, and the description as its note when it has a note column.
     */
    public void loadViewLayout(Assignment assignment){
        txtAssignmentName.setVisibility(VISIBLE);
        txtAssignmentName.setText(txtAssignmentNameEt.getText().toString());
        txtAssignmentNameEt.setVisibility(GONE);
        assignment.setName(txtAssignmentName.getText().toString());

        txtDescriptionEt.setVisibility(GONE);
        txtDescription.setVisibility(VISIBLE);
        txtDescription.setText(txtDescriptionEt.getText().toString());

        // Without a note column, the edited description stays on screen only, and the assignment's
        // note is left as it was.
        if (assignment.getNoteColumn() != null) {
        assignment.setNote(txtDescription.getText().toString());
        }
    }
}
