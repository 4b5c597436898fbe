/*
 * A plain white placeholder view. Each constructor routes to setupView, which inflates
 * view_empty_white into this layout, so the view works both when built in code and from XML.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cz.lanrito.octopus.R;

public class EmptyViewWhite extends LinearLayout {

    private Context mContext;

    public EmptyViewWhite(Context context) {
        super(context);
        setupView(context);
    }

    public EmptyViewWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public EmptyViewWhite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(final Context context) {
        mContext = context;
        inflate(context, R.layout.view_empty_white, this);
    }

}
