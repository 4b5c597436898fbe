/*
 * A text subsection whose getView inflates the note layout, puts mText into its text1 view and
 * returns it without calling the base getView, and which offers no presenter view.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cz.lanrito.octopus.R;

public class NoteSubsection extends TextSubsection {

	public NoteSubsection(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		mView = View.inflate(mContext, R.layout.view_script_subsection_note, null);

		TextView editText = (TextView) mView.findViewById(android.R.id.text1);
		if (editText != null)
			editText.setText(mText);

		// Returned directly, unlike the other subsections, which end by returning super.getView().
		return mView;
	}
	
	@Override
	public View getPresenterView() {
		return null;
	}
	
}
