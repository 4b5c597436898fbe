/*
 * An EditText that turns off input suggestions through its input type and reports each change of
 * selection to an optional listener.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import cz.lanrito.octopus.listeners.TextSelectedListener;

public class StyleableEditText
        extends EditText
{
    private TextSelectedListener textSelectedListener;

    public StyleableEditText(Context context)
    {
        super(context);
        setNoSuggestions();
    }

    public StyleableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setNoSuggestions();
    }

    public StyleableEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setNoSuggestions();
    }

    private void setNoSuggestions()
    {
        // The visible-password variation stops the keyboard from offering suggestions while still
        // showing the text, and the capitalisation flag starts each sentence in upper case.
        this.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Setting the input type without the multi-line flag leaves the field single-line, so this
        // call must come after it to allow multiple lines again.
        this.setSingleLine(false);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        // The listener is null during the superclass constructor, where this method can already be
        // called, so the null check is needed. Equal start and end mean a cursor with no text
        // selected.
        super.onSelectionChanged(selStart, selEnd);
        if (textSelectedListener != null)
            textSelectedListener.textSelected(selStart, selEnd);
    }

    public void setTextSelectedListener(TextSelectedListener textSelectedListener)
    {
        this.textSelectedListener = textSelectedListener;
    }
}
