/*
 * White variant of the assignment empty-state view. Each constructor inflates the white empty
 * layout into this LinearLayout, so the placeholder looks the same whether built in code or from
 * XML.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cz.lanrito.octopus.R;

public class AssignmentEmptyViewWhite extends LinearLayout
{
	private Context mContext;
	public AssignmentEmptyViewWhite(Context context)
	{
		super(context);
		setupView(context);
	}

	public AssignmentEmptyViewWhite(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupView(context);
	}

	public AssignmentEmptyViewWhite(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupView(context);
	}

	private void setupView(Context context)
	{
		mContext = context;
		// Passing this as the root attaches the layout's contents directly to this view.
		View view = View.inflate(context, R.layout.view_assignment_empty_white, this);
	}
}
