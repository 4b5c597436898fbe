package cz.lanrito.octopus.objects.script;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts editor spans into JSON runs. Each run holds text, type "text", and one true flag per
 * format.
 */
public class FormattingUtils {

    public static final String tag = "FormattingUtils";

    /**
     * A span's character range, with end exclusive. Equality and hash use both ends, so a map
     * keeps one entry per exact range.
     */
    public static class StyleRange implements Comparable<StyleRange> {
        int start;
        int end;

        public StyleRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            StyleRange range = (StyleRange) obj;
            return start == range.start
                    && end == range.end;
        }

        @Override
        public int hashCode() {
            // For start 2 and end 5: (23*37+2)*37+5 = 31566.
            int result = 23;
            result = result * 37 + start;
            result = result * 37 + end;

            return result;
        }

        @Override
        public int compareTo(StyleRange another) {
            if (this.start < another.start) {
                return -1;
            } else if (this.start == another.start) {
                if (this.end < another.end) {
                    return 1;
                } else if (this.end > another.end) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * Only the plain bold and italic styles map to themselves. BOLD_ITALIC and any other style
     * fall back to NORMAL.
     */
    public static TextFormat mapStyleToFormat(int style) {
        switch (style) {
            case Typeface.BOLD:
                return TextFormat.BOLD;
            case Typeface.ITALIC:
                return TextFormat.ITALIC;
            case Typeface.NORMAL:
                return TextFormat.NORMAL;
            default:
                return TextFormat.NORMAL;
        }
    }

    /**
     * IGNORE and DONT_COUNT have no key of their own and are written as "normal".
     */
    public static String mapFormatToString(TextFormat format) {
        switch (format) {
            case BOLD:
                return "bold";
            case NORMAL:
                return "normal";
            case ITALIC:
                return "italic";
            case DONT_COUNT:
            case IGNORE:
                return "normal";
            case UNDERLINE:
                return "underline";
            default:
                return "normal";
        }
    }

    public enum TextFormat {
        NORMAL, BOLD, ITALIC, UNDERLINE, IGNORE, DONT_COUNT
    }

    /**
     * A style span matches when its mapped format equals format, so asking for NORMAL also matches
     * unmapped styles. Underline matches only when UNDERLINE is requested.
     */
    public static boolean spanExisting(EditText targetField, int start, int end, TextFormat format) {
        StyleSpan[] boldSpans = targetField.getText().getSpans(start, end, StyleSpan.class);

        for (StyleSpan span : boldSpans) {
            if (format == mapStyleToFormat(span.getStyle()))
                return true;
        }

        UnderlineSpan[] underlineSpans = targetField.getText().getSpans(start, end, UnderlineSpan.class);

        if (underlineSpans.length != 0) {
            if (format == TextFormat.UNDERLINE)
                return true;
        }

        return false;
    }

    /**
     * removeSpan drops each matching span whole, including any part that lies outside start..end.
     */
    public static void normalizeSpans(EditText targetField, int start, int end, TextFormat format) {
        StyleSpan[] styleSpans = targetField.getText().getSpans(start, end, StyleSpan.class);
        UnderlineSpan[] underlineSpans = targetField.getText().getSpans(start, end, UnderlineSpan.class);

        for (StyleSpan span : styleSpans) {
            TextFormat spanFormat = mapStyleToFormat(span.getStyle());
            if (format == spanFormat)
                targetField.getText().removeSpan(span);
        }

        if (underlineSpans.length != 0) {
            if (format == TextFormat.UNDERLINE) {
                for (UnderlineSpan span : underlineSpans) {
                    targetField.getText().removeSpan(span);
                }
            }
        }
    }

    /**
     * Collapses spans into a map from exact range to formats. Span order matters: a span replaces
     * every shorter range with the same start.
     */
    public static HashMap<StyleRange, List<TextFormat>> getAllStyles(StyleSpan[] styleSpans,
                                                                     UnderlineSpan[] underlineSpans, Editable content) {

        HashMap<StyleRange, List<TextFormat>> ranges = new HashMap<StyleRange, List<TextFormat>>();

        for (StyleSpan span : styleSpans) {
            StyleRange range = new StyleRange(content.getSpanStart(span), content.getSpanEnd(span));
            if (ranges.containsKey(range)) {
                List<TextFormat> styles = ranges.get(range);
                if (styles == null) {
                    styles = new ArrayList<TextFormat>();
                }
                // The list is the one stored in the map, so adding to it updates that range in
                // place.
                styles.add(mapStyleToFormat(span.getStyle()));
                continue;
            } else if (containsStartWithSmallerEnd(ranges, range)) {
				/*
				 * this should happen in a scenario like this:
				 * 1) select some text,
				 * 2) make it italic,
				 * 3) now make some sub section of it bold
				 * 
				 * Now, around the border of the bold range there actually are
				 * three ranges: before the bold beginning and after the end we
				 * have italic, and in the bold range we have italic and bold.
				 * 
				 * The bottom line being - we have existing possible style range,
				 * and we wish to insert a new one that starts with the exact
				 * same position, but that is now overriding it. Since our
				 * StyleRanges are unique given start/end, we have to remove
				 * existing ranges. (If we didn't, SpannableStringBuilder would
				 * also overwrote the existing range when inserting this one,
				 * which is why I think we should override even when prior
				 * StyleRange is larger - since it would be partly overriden.)
				 */
                removeRangesWithStart(ranges, range.start);
            }
            // Reached for a new start, or after the shorter ranges with this start were removed;
            // the range begins with only this span's format.
            List<TextFormat> style = new ArrayList<TextFormat>();
            style.add(mapStyleToFormat(span.getStyle()));
            ranges.put(range, style);
        }

        // Underlines are handled after all style spans. An underline can remove shorter style
        // ranges that share its start, but it is dropped when a longer range exists.
        for (UnderlineSpan span : underlineSpans) {
            StyleRange range = new StyleRange(content.getSpanStart(span), content.getSpanEnd(span));
            if (ranges.containsKey(range)) {
                List<TextFormat> styles = ranges.get(range);
                if (styles == null) {
                    styles = new ArrayList<TextFormat>();
                }
                styles.add(TextFormat.UNDERLINE);
                continue;
            }

            if (containsStartWithBiggerEnd(ranges, range)) {
				/*
				 * This mean that some style hides this underline, so we ignore
				 * it.
				 */
                continue;
            } else if (containsStartWithSmallerEnd(ranges, range)) {
				/*
				 * this should happen in a scenario like this:
				 * 1) select some text,
				 * 2) make it italic,
				 * 3) now make some sub section of it bold
				 * 
				 * Now, around the border of the bold range there actually are
				 * three ranges: before the bold beginning and after the end we
				 * have italic, and in the bold range we have italic and bold.
				 * 
				 * The bottom line being - we have existing possible style range,
				 * and we wish to insert a new one that starts with the exact
				 * same position, but that is now overriding it. Since our
				 * StyleRanges are unique given start/end, we have to remove
				 * existing ranges. (If we didn't, SpannableStringBuilder would
				 * also overwrote the existing range when inserting this one,
				 * which is why I think we should override even when prior
				 * StyleRange is larger - since it would be partly overriden.)
				 */
                removeRangesWithStart(ranges, range.start);
            }

            List<TextFormat> style = new ArrayList<TextFormat>();
            style.add(TextFormat.UNDERLINE);
            ranges.put(range, style);
        }

        return ranges;
    }

    private static final String TYPE_LITERAL = "type";
    private static final String TEXT_LITERAL = "text";

    /**
     * Plain gaps become unflagged runs. For "Hello world" with bold on (0,5):
     * [{text:"Hello",type:"text",bold:true},{text:" world",type:"text"}]. Returns null after
     * logging any exception.
     */
    public static JSONArray processJSONContent(Editable content) {
        try {
            JSONArray toreturn = new JSONArray();

            StyleSpan[] styleSpans = content.getSpans(0, content.length(), StyleSpan.class);
            UnderlineSpan[] underlineSpans = content.getSpans(0, content.length(), UnderlineSpan.class);

            HashMap<StyleRange, List<TextFormat>> ranges = getAllStyles(styleSpans, underlineSpans, content);

            // The TreeMap orders by compareTo, so ranges are walked by start, with the longer
            // range first at equal starts.
            TreeMap<StyleRange, List<TextFormat>> orderedSpans = new TreeMap<StyleRange, List<TextFormat>>(ranges);

            if (orderedSpans.size() == 0) { // whole text is normal style
                JSONObject textObject = new JSONObject();
                textObject.put(TEXT_LITERAL, content.toString());
                textObject.put(TYPE_LITERAL, "text");
                toreturn.put(textObject);
                return toreturn;
            }

            // Every range start and end is a boundary. Each piece between two boundaries is written
            // once, with the formats of every range that covers it, so nested or overlapping
            // ranges keep all their formats. A piece that no range covers is plain text.
            TreeSet<Integer> bounds = new TreeSet<Integer>();
            bounds.add(content.length());
            for (StyleRange range : orderedSpans.keySet()) {
                bounds.add(range.start);
                bounds.add(range.end);
            }

            int cursor = 0;
            for (int bound : bounds) {
                if (bound <= cursor) {
                    continue;
                }
                JSONObject textObject = new JSONObject();
                textObject.put(TEXT_LITERAL, content.subSequence(cursor, bound).toString());
                textObject.put(TYPE_LITERAL, "text");
                for (Map.Entry<StyleRange, List<TextFormat>> spanEntry : orderedSpans.entrySet()) {
                    if (spanEntry.getKey().start <= cursor && spanEntry.getKey().end >= bound) {
                        for (TextFormat format : spanEntry.getValue()) {
                            // Each format becomes its own true flag, so NORMAL adds "normal": true.
                            textObject.put(mapFormatToString(format), true);
                        }
                    }
                }
                toreturn.put(textObject);
                cursor = bound;
            }

            return toreturn;
        } catch (Exception ex) {
            Log.e(tag, "Exception: " + ex.getMessage());
        }

        return null;
    }

    /**
     * True when a range with the same start ends earlier, meaning the new range would enclose it.
     */
    private static boolean containsStartWithSmallerEnd(HashMap<StyleRange, List<TextFormat>> ranges, StyleRange range) {
        for (Map.Entry<StyleRange, List<TextFormat>> entry : ranges.entrySet()) {
            if (entry.getKey().start == range.start && entry.getKey().end < range.end)
                return true;
        }

        return false;
    }

    /**
     * True when a range with the same start extends past the given range.
     */
    private static boolean containsStartWithBiggerEnd(HashMap<StyleRange, List<TextFormat>> ranges, StyleRange range) {
        for (Map.Entry<StyleRange, List<TextFormat>> entry : ranges.entrySet()) {
            if (entry.getKey().start == range.start && entry.getKey().end > range.end)
                return true;
        }

        return false;
    }

    /**
     * Removes through the iterator so the map can change while it is being walked.
     */
    private static void removeRangesWithStart(HashMap<StyleRange, List<TextFormat>> ranges, int start) {
        Iterator<Map.Entry<StyleRange, List<TextFormat>>> iter = ranges.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<StyleRange, List<TextFormat>> entry = iter.next();
            if (entry.getKey().start == start)
                iter.remove();
        }
    }

    /**
     * Applies only when a blank line appears anywhere in the text, after which up to two trailing
     * line breaks are cut. "a\n\n" gives "a"; "a\n\nb\n" gives "a\n\nb".
     */
    public static String removeEndingEmptyLines(String text) {
        if (text.contains("\n\n")) {
            text = StringUtils.chomp(StringUtils.chomp(text));
        }

        return text;
    }

    /**
     * Strips only these exact paragraph tags; null and empty input are returned as given.
     */
    public static String removeParagraphChars(String text) {
        if (text != null && !text.isEmpty()) {
            return text.replaceAll("<p dir=\"ltr\">", "").replaceAll("</p>", "");
        } else {
            return text;
        }
    }

}
