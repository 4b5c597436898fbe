/*
 * A LinearLayout that inflates the wire layout into itself and keeps references to its title, date
 * and description text views. All three constructors call setupView, so those children exist
 * whether the view is built in code or from XML.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;

public class WireView extends LinearLayout {

    private Context mContext;
    private TextView mTitle;
    private TextView mDate;
    private TextView mDescription;

    public WireView(Context context) {
        super(context);

        setupView(context);
    }

    public WireView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupView(context);
    }

    public WireView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupView(context);
    }

    /**
     * Inflating with this as root adds the layout's views as children, which is what lets the
     * findViewById calls below succeed.
     */
    private void setupView(Context context) {
        mContext = context;
        // inflate
        View.inflate(context, R.layout.layout_wire, this);
        // find views
        mTitle = (TextView) findViewById(R.id.wire_title);
        mDate = (TextView) findViewById(R.id.wire_date);
        mDescription = (TextView) findViewById(R.id.wire_description);
    }

}
