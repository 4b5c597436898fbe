/*
 * Empty-state placeholder that inflates the assignment empty layout into itself. All three
 * constructors do the same setup, so the view looks the same whether built in code or from XML.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cz.lanrito.octopus.R;

public class AssignmentEmptyView extends LinearLayout
{
	public AssignmentEmptyView(Context context)
	{
		super(context);
		setupView(context);
	}

	public AssignmentEmptyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupView(context);
	}

	public AssignmentEmptyView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupView(context);
	}

	private void setupView(Context context)
	{
		// Passing this as the root attaches the inflated layout's contents directly to this
		// LinearLayout.
		View view = View.inflate(context, R.layout.view_assignment_empty, this);
	}
}
