/*
 * Shows a tag item in one of three modes chosen by which keys the item has. Both text and dur give
 * SOT, text alone gives TAKE, and dur alone or neither leaves DUR. getView inflates a fresh layout
 * on each call and fills the title, duration and background colour for the mode. It stores the
 * result in mView, and the presenter view always omits tags.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class TagSubsection extends Subsection {

    private final int SOT_MODE = 0;
    private final int TAKE_MODE = 1;
    private final int DUR_MODE = 2;
    /**
     * DUR stays when the item has neither key.
     */
    private int mode = DUR_MODE;
    private long mDuration = 0;
    private String mText = "";

    public TagSubsection(Context context) {
        super(context);
    }

    @Override
    public void parseJSON(JSONObject obj) throws JSONException {
        super.parseJSON(obj);
        // Each check overrides the one before, so the order matters. For {"text":"A","dur":50} the
        // mode goes DUR, then TAKE, then SOT. has() is also true for null values, so {"text":null}
        // gives TAKE with empty text.
        if (obj.has("dur")) {
            mode = DUR_MODE;
        }

        if (obj.has("text")) {
            mode = TAKE_MODE;
        }

        if (obj.has("text") && obj.has("dur")) {
            mode = SOT_MODE;
        }

        // A null or missing dur leaves mDuration at 0.
        if (obj.has("dur") && !obj.isNull("dur")) {
            mDuration = obj.getLong("dur");
        }

        if (obj.has("text") && !obj.isNull("text")) {
            mText = obj.getString("text");
        }
    }

    @Override
    public View getView() {
        // Each call inflates again and replaces mView, so an earlier view is not reused.
        mView = inflate(mContext, R.layout.view_script_subsection_tag, null);
        TextView durationView = ((TextView) mView.findViewById(android.R.id.text1));
        TextView titleView = ((TextView) mView.findViewById(R.id.subsection_title));
        switch (mode) {
            case SOT_MODE:
                if (titleView != null) {
                    titleView.setText(mText);
                    LinearLayout layout = (LinearLayout) mView.findViewById(android.R.id.background);
                    if (layout != null) {
                        layout.setBackgroundColor(mContext.getResources().getColor(R.color.wire_ready));
                    }
                }
                if (durationView != null) {
                    // The duration is a frame count, formatted by Utility.framesCountToString.
                    durationView.setText("" + Utility.framesCountToString(mDuration));
                }
                break;

            case TAKE_MODE:
                if (titleView != null) {
                    titleView.setText(mText);
                    LinearLayout layout = (LinearLayout) mView.findViewById(android.R.id.background);
                    if (layout != null) {
                        layout.setBackgroundColor(mContext.getResources().getColor(R.color.take_bg));
                    }
                }
                if (durationView != null) {
                    // TAKE hides the duration altogether.
                    durationView.setVisibility(GONE);
                }
                break;

            case DUR_MODE:
                // DUR leaves the title and background as the layout defines them.
                if (durationView != null) {
                    durationView.setText("" + Utility.framesCountToString(mDuration));
                }
                break;
        }
        // Returns the mView just built, through the base getter.
        return super.getView();
    }

    @Override
    public View getPresenterView() {
        // Tags never appear in the presenter view, whatever their ignore flag.
        return null;
    }
}
