/*
 * Holds one plain-text block of a story script: its raw text, an HTML form of it, a styled
 * SpannableStringBuilder and whole-block style flags. Content arrives through parseJSON,
 * optionally extended by parseJSONContent, and is shown either in an editable view (getView) or a
 * read-only presenter view (getPresenterView). The editor's text watcher and the selection-format
 * callback keep mText and mBuilder in step with what the user types or styles. toJSON turns the
 * current builder back into HTML and writes it with the plain text and formatted pieces.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.events.TextChangedEvent;
import cz.lanrito.octopus.objects.events.TextSelectedEvent;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.StyleableEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextSubsection extends Subsection {

    protected String mText = "";
    protected boolean mBold = false;
    protected boolean mItalic = false;
    protected boolean mUnderline = false;
    protected boolean mColor = false;
    protected boolean mIgnore = false;
    protected boolean mDontCount = false;
    protected String mColorValue = "";

    /**
     * Raw "text" value as received, later replaced by the editor's plain string in toJSON; kept
     * apart from mText, which holds the cleaned or HTML form.
     */
    protected String mPlainText = "";

    /**
     * Styled content shared by the editor, the presenter and toJSON; stays null until some
     * non-empty text or formatted piece is loaded.
     */
    protected SpannableStringBuilder mBuilder;

    /**
     * Last editable text handed out by getView, getPresenterView or formatString.
     */
    public Editable content;
    public TextSubsection(Context context) {
        super(context);
    }

    public String getText() {
        return mText;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        super.parseJSON(jsonObject);
        if (jsonObject.has("text") && !jsonObject.isNull("text")) {
            // "text" supplies both the raw copy and, after cleanup, the HTML that seeds the
            // builder; an "html_text" entry below replaces mText and mBuilder again.
            mPlainText = jsonObject.getString("text");
            mText = FormattingUtils.removeEndingEmptyLines(jsonObject.getString("text"));
            mText = FormattingUtils.removeParagraphChars(mText);
            if (!(mText == null || mText.isEmpty())) {
                mBuilder = new SpannableStringBuilder(Html.fromHtml(mText));
            }
        }
        if (jsonObject.has("html_text") && !jsonObject.isNull("html_text")) {
            mText = FormattingUtils.removeEndingEmptyLines(jsonObject.getString("html_text"));
            if (!(mText == null || mText.isEmpty())) {
                mBuilder = new SpannableStringBuilder(Html.fromHtml(mText));
            }
        }
        if (jsonObject.has("bold") && !jsonObject.isNull("bold")) {
            mBold = jsonObject.getBoolean("bold");
        }
        if (jsonObject.has("italic") && !jsonObject.isNull("italic")) {
            mItalic = jsonObject.getBoolean("italic");
        }
        // Any non-null color value switches mColor on; the value itself is kept only as a string.
        if (jsonObject.has("color") && !jsonObject.isNull("color")) {
            mColorValue = jsonObject.getString("color");
            mColor = true;
        }
        if (jsonObject.has("underline") && !jsonObject.isNull("underline")) {
            mUnderline = jsonObject.getBoolean("underline");
        }
        if (jsonObject.has("ignore") && !jsonObject.isNull("ignore")) {
            mIgnore = jsonObject.getBoolean("ignore");
        }
        if (jsonObject.has("dontCount") && !jsonObject.isNull("dontCount")) {
            mDontCount = jsonObject.getBoolean("dontCount");
        }
    }

    public void parseJSONContent(JSONArray formattedScript) {
        if (formattedScript == null) return;
        // Each piece is appended after whatever the builder already holds, so calling this after
        // parseJSON adds to the parsed text rather than replacing it.
        if (formattedScript.length() != 0) {
            try {
                if (mBuilder == null) {
                    mBuilder = new SpannableStringBuilder();
                }
                for (int i = 0; i < formattedScript.length(); i++) {
                    JSONObject piece = formattedScript.getJSONObject(i);
                    // Every span covers exactly its own piece: for pieces "Hi " (bold) then
                    // "there" (italic), bold spans 0..3 and italic spans 3..8.
                    int start = mBuilder.length();
                    String str = piece.getString("text");
                    mBuilder.append(str);
                    boolean setBold = piece.has("bold") && piece.getBoolean("bold");
                    boolean setItalic = piece.has("italic") && piece.getBoolean("italic");
                    boolean setUnderline = piece.has("underline") && piece.getBoolean("underline");
                    if (setBold) {
                        mBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (setItalic) {
                        mBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (setUnderline) {
                        mBuilder.setSpan(new UnderlineSpan(), start, start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Clears any attached editor; getView sets the builder into a new editor.
                if (mEditText != null) {
                    mEditText.setText("");
                }
            } catch (Exception e) {
                // A bad piece stops the loop, but the pieces appended before it stay in the
                // builder.
                Log.e("TextSubsection", e.getMessage());
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The editor, when present, is the source of truth for both the plain and HTML forms
        // written below.
        if (mEditText != null) {
            mPlainText = mEditText.getText().toString();
        }
        if (mBuilder != null) {
            mText = FormattingUtils.removeEndingEmptyLines(Html.toHtml(SpannableString.valueOf(mBuilder)));
        }
        // With no earlier JSON object and no text, nothing is serialized and the caller gets null;
        // an existing object is always updated.
        if (mJSONObject == null) {
            if (mText == null || Utility.isEmptyString(mText)) {
                return null;
            }
            mJSONObject = new JSONObject();
            mJSONObject.put("type", "text");
        }

        mJSONObject.put("text", mPlainText);
        mJSONObject.put("html_text", mText);
        mJSONObject.put("formatted_script", mEditText != null ? FormattingUtils.processJSONContent(mEditText.getText()) : null);
        return super.toJSON();
    }

    @Override
    public View getView() {
        mView = View.inflate(mContext, R.layout.view_script_subsection_text, null);
        mEditText = (StyleableEditText) mView.findViewById(android.R.id.text1);

        if (mEditText == null) return super.getView();

        // The editor is filled from the builder before the watcher is added, so this initial fill
        // posts no TextChangedEvent.
        mEditText.setText(mBuilder);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mText = FormattingUtils.removeEndingEmptyLines(s.toString());
                // Keeps mBuilder pointing at the editor's own Editable, so later span changes in
                // formatString act on the visible text.
                mBuilder = (SpannableStringBuilder) mEditText.getText();
                OctopusApplication.bus.post(new TextChangedEvent());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A selection posts an event carrying a callback; when something calls it with a format,
        // that range is styled, the builder is set back into the editor and the caret moves to the
        // selection end.
        mEditText.setTextSelectedListener((startSelection, endSelection) -> OctopusApplication.bus.post(new TextSelectedEvent(format -> {
            mText = FormattingUtils.removeEndingEmptyLines(mText);
            formatString(mText, format, startSelection, endSelection);
            mEditText.setText(mBuilder);
            mEditText.setSelection(endSelection);
        })));
        // Starts with the caret after the last character.
        mEditText.setSelection(mEditText.getText().toString().length());

        content = mEditText.getText();
        return super.getView();
    }

    @Override
    public View getPresenterView() {
        if (mIgnore) return null;
        mView = View.inflate(mContext, R.layout.view_script_presenter_subsection_text, null);

        TextView textView = (TextView) mView.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(FormattingUtils.removeParagraphChars(FormattingUtils.removeEndingEmptyLines(mBuilder.toString())));

            // The typeface calls overwrite each other, so both flags end on BOLD_ITALIC rather
            // than on whichever ran last.
            if (mBold) {
                textView.setTypeface(null, Typeface.BOLD);
            }
            if (mItalic) {
                textView.setTypeface(null, Typeface.ITALIC);
            }
            if (mBold && mItalic) {
                textView.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            // Underline replaces the text set above with mText, with one underline span over its
            // whole length.
            if (mUnderline) {
                SpannableString content = new SpannableString(mText);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);
            }
        }
        content = textView.getEditableText();
        return super.getPresenterView();

    }

    /**
     * Applies one format to the range startSelection..endSelection of the builder; the range must
     * lie within the builder or the exception is dropped and nothing more is done.
     */
    private void formatString(String text, FormattingUtils.TextFormat textFormat, int startSelection, int endSelection) {
        try {
            if (mBuilder == null) {
                mBuilder = new SpannableStringBuilder(text);
            }

            // Checked against the editor before the change, so it reflects spans that existed
            // prior to this format.
            boolean setChecked = FormattingUtils.spanExisting(mEditText, startSelection, endSelection, textFormat);
            switch (textFormat) {
                case ITALIC:
                    mBuilder.setSpan(new StyleSpan(Typeface.ITALIC), startSelection, endSelection,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case BOLD:
                    mBuilder.setSpan(new StyleSpan(Typeface.BOLD), startSelection, endSelection,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case UNDERLINE:
                    mBuilder.setSpan(new UnderlineSpan(), startSelection, endSelection,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case IGNORE:
                    mBuilder.insert(startSelection, "<<");
                    // The first insert shifts the selection right by two, hence the offset:
                    // selecting 4..9 puts "<<" at 4 and ">>" at 11.
                    mBuilder.insert(endSelection + 2, ">>");
                    break;
                case DONT_COUNT:
                    mBuilder.insert(startSelection, "((");
                    mBuilder.insert(endSelection + 2, "))");
                    break;
                case NORMAL:
                    // Remove all character styling
                    for (Object span : mBuilder.getSpans(startSelection, endSelection, Object.class)) {
                        if (span instanceof CharacterStyle) {
                            mBuilder.removeSpan(span);
                        }
                    }
                    // Stripping only CharacterStyle spans and adding a NORMAL StyleSpan resets
                    // bold, italic and underline while leaving other span kinds in place.
                    mBuilder.setSpan(new StyleSpan(Typeface.NORMAL), startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
            if (setChecked) {
                FormattingUtils.normalizeSpans(mEditText, startSelection, endSelection, textFormat);
            }
            if (mEditText != null)
                content = mEditText.getText();
        } catch (Exception e) {
        }
    }
}
