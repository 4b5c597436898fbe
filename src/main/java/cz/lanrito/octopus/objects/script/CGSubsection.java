/*
 * A script subsection holding plain text and two frame counts, in and out. parseJSON joins the
 * "lines" array into one newline-separated string, toJSON splits the current text back into that
 * array before the base class serializes, and getView fills the editor and shows both counts
 * through Utility.framesCountToString before handing off to the base getView.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.StyleableEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGSubsection extends Subsection {

    TextView tvIn, tvOut;
    private String mText = "";
    private long mIn;
    private long mOut;

    public CGSubsection(Context context) {
        super(context);
    }

    @Override
    public void parseJSON(JSONObject subsectionObject) throws JSONException {
        super.parseJSON(subsectionObject);

        if (subsectionObject.has("lines") && !subsectionObject.isNull("lines")) {
            JSONArray lines = subsectionObject.getJSONArray("lines");
            for (int i = 0; i < lines.length(); ++i) {
                String line = lines.getString(i);

                // Appends to whatever mText already holds, so each line ends with a newline, the
                // last one included.
                mText += line + "\n";
            }

            // Removes that trailing newline: ["A","B"] builds "A\nB\n" and ends as "A\nB"; an
            // empty array leaves "" with no newline, so nothing is cut.
            if (mText.contains("\n")) {
                mText = mText.substring(0, mText.length() - 1);
            }
        }

        if (subsectionObject.has("in") && !subsectionObject.isNull("in"))
            mIn = subsectionObject.getLong("in");

        if (subsectionObject.has("out") && !subsectionObject.isNull("out"))
            mOut = subsectionObject.getLong("out");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // refresh the 'lines' property from the current text
        if (mEditText != null) {
            // Once getView has created the editor, its text replaces the parsed text, so edits are
            // what gets saved.
            mText = mEditText.getText().toString();
        }

        // String.split drops trailing empty strings, so "A\n\n" gives ["A"], while an empty text
        // gives [""].
        String[] lines = mText.split("\n");
        JSONArray linesArray = new JSONArray();
        for (String line : lines) {
            linesArray.put(line);
        }

        mJSONObject.put("lines", linesArray);

        // now let super do its thing
        return super.toJSON();
    }

    @Override
    public View getView() {
        mView = View.inflate(mContext, R.layout.view_script_subsection_cg, null);

        mEditText = (StyleableEditText) mView.findViewById(android.R.id.text1);
        if (mEditText != null)
            mEditText.setText(mText);

        tvIn = (TextView) mView.findViewById(R.id.cg_in);
        tvIn.setText(Utility.framesCountToString(mIn));

        tvOut = (TextView) mView.findViewById(R.id.cg_out);
        tvOut.setText(Utility.framesCountToString(mOut));

        return super.getView();
    }

}
