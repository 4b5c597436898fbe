/*
 * Keeps the app-wide list of rundown column styles, stored as JSON in the default shared
 * preferences, and converts rundown rich-text XML into styled Android text. The single instance
 * loads the saved list when the class is initialised and merges the built-in default columns into
 * it. Updates from the column settings and from a rundown's custom columns then edit that list in
 * place or replace it. After an update the list is sorted by order and saved, but only if
 * something changed. A shared mutable flag, passed down through the helper methods, records
 * whether anything changed. A shared mutable counter hands out orders to new custom columns. The
 * rich-text conversion is static and does not use the list.
 */
package cz.lanrito.octopus.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RundownStyleSolver {
    /**
     * Sorts ascending by order. For example, orders 3 and 1 give 2, so the style with order 1
     * comes first.
     */
    private static final Comparator<RundownStyle> C_STYLE_COMPARATOR = new Comparator<RundownStyle>() {
        @Override
        public int compare(RundownStyle lItem, RundownStyle rItem) {
            return lItem.getOrder() - rItem.getOrder();
        }
    };

    /**
     * Default columns, built on the first call to getDataItemsDefault and reused after that.
     */
    private static List<RundownStyle> sDataItemsDefault = null;
    /**
     * Created eagerly. Its constructor reads the resources and preferences through
     * OctopusApplication.getAppContext(), so the application context must already exist when this
     * class is first used.
     */
    private static final RundownStyleSolver sInstance = new RundownStyleSolver();

    /**
     * The current column list that every public update works on. The getter returns this list
     * itself, not a copy.
     */
    private List<RundownStyle> mArrSortedItems = null;

    private RundownStyleSolver() {
        mArrSortedItems = deserializeDataItems();
    }

    public static RundownStyleSolver getInstance() { return sInstance; }

    public List<RundownStyle> getArrSortedItems() {
        return mArrSortedItems;
    }

    /**
     * Keys are compared case-insensitively and the first match wins. The result is a copy, so
     * changing it leaves the stored list alone. Returns null when no key matches.
     */
    public RundownStyle getStyleCopyForKey(String key) {
        for (RundownStyle rundownStyle : mArrSortedItems) {
            if (rundownStyle.getKey().equalsIgnoreCase(key))
                return new RundownStyle(rundownStyle);
        }
        return null;
    }

    /**
     * Only visibility and order are taken from the incoming columns. An incoming column whose key
     * is not stored yet is appended as it is. The list is re-sorted and saved only if at least one
     * value differed.
     */
    public void updateColumnsVisibilityAndOrder(List<RundownStyle> arrColumns) {
        MutableBoolean changed = new MutableBoolean(false);

        for (RundownStyle styleItem : arrColumns) {
            updateColumns(mArrSortedItems, styleItem, true, changed);
        }

        if (changed.getValue()) {
            Collections.sort(mArrSortedItems, C_STYLE_COMPARATOR);

            serializeDataItems(mArrSortedItems);
        }
    }

    /**
     * A null rundown does nothing.
     */
    public void updateCustomColumnsWithRundown(Rundown rundown) {
        if (rundown == null)
            return;

        List<RundownCustomColumn> arrCustomColumns = rundown.getCustomColumns();
        MutableBoolean bchanged = new MutableBoolean(false);
        MutableInt maxorder = new MutableInt(0);

        List <RundownStyle> arrColumns = new ArrayList<>();

        for (RundownStyle rundownStyle : mArrSortedItems) {
            // Built-in columns are always kept. A custom column is kept only if the rundown still
            // has a custom column with the same name, compared case-insensitively.
            boolean wasFound = rundownStyle.getCellType() != RundownStyle.CellType.CUSTOM;

            if (!wasFound) {
                // check if exists
                for (RundownCustomColumn rundownColumn : arrCustomColumns) {
                    if (rundownColumn.getName().equalsIgnoreCase(rundownStyle.getKey())) {
                        wasFound = true;
                        break;
                    }
                }
            }
            // Dropping a custom column counts as a change. Each kept column raises maxorder to its
            // own order. For example, if the kept orders go up to 17, the next new custom column
            // gets order 18.
            if (!wasFound)
                bchanged.setValue(true);
            else
                maxorder.setValue(Math.max(maxorder.getValue(), rundownStyle.getOrder()));

            if (wasFound)
                arrColumns.add(rundownStyle);
        }
        // The list is replaced by a new one. A list obtained earlier from getArrSortedItems does
        // not see the changes made after this point.
        mArrSortedItems = arrColumns;

        // Each rundown custom column is either added as a hidden column or has its caption, width
        // and alignment refreshed.
        for (RundownCustomColumn column : arrCustomColumns) {
            updateCustomColumns(mArrSortedItems, column, maxorder, bchanged);
        }

        if (bchanged.getValue()) {
            Collections.sort(mArrSortedItems, C_STYLE_COMPARATOR);

            serializeDataItems(mArrSortedItems);
        }
    }

    /**
     * Expects a root element whose direct child elements named "text" each add their full text
     * content, styled by their own attributes. Other element names and non-element children, such
     * as whitespace between elements, are skipped. Null, empty or unparsable input gives empty
     * text.
     */
    public static Spannable getRichtextValueFromString(String text) {
        if (text == null || text.isEmpty())
            return new SpannableString("");
        // get correctly formated xml objects
        Document doc = convertStringIntoXML(text);
        if (doc == null)
            return new SpannableString("");

        SpannableStringBuilder spandata = new SpannableStringBuilder();

        // Getting the root element
        Element docElement=doc.getDocumentElement();
        NodeList lchildren = docElement.getChildNodes();

        for (int l = 0; l < lchildren.getLength(); l++) {
            Node lnode = lchildren.item(l);

            if(lnode.getNodeType() == Node.ELEMENT_NODE) {
                String ltype = lnode.getLocalName();
                if (ltype.equalsIgnoreCase("text")) {
                    // Marks where this piece begins, so each span covers only the text just
                    // appended.
                    int start = spandata.length();
                    String ltext = lnode.getTextContent();
                    spandata.append(ltext);

                    // Attributes are handled in the order the attribute map returns them.
                    for(int a = 0; a < lnode.getAttributes().getLength(); a++) {
                        Node attr = lnode.getAttributes().item(a);

                        if(attr.getNodeType() == Node.ATTRIBUTE_NODE) {
                            String lname = attr.getLocalName();
                            // For bold, italic and underline only the attribute's name matters.
                            // Its value is ignored.
                            if (lname.equalsIgnoreCase("bold")) {
                                spandata.setSpan(new StyleSpan(Typeface.BOLD), start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (lname.equalsIgnoreCase("italic")) {
                                spandata.setSpan(new StyleSpan(Typeface.ITALIC), start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (lname.equalsIgnoreCase("underline")) {
                                spandata.setSpan(new UnderlineSpan(), start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (lname.equalsIgnoreCase("rtl")) {
                                // Wraps the text just appended in parentheses and prefixes it with
                                // a right-to-left mark, keeping spans already applied to it.
                                spandata.insert(start, "\u200F" + "(");
                                // The span range ends at the current length and start does not
                                // move. So any attribute handled after rtl also covers the
                                // inserted mark and both parentheses.
                                spandata.append(")");
                            } else if (lname.equalsIgnoreCase("font-size")) {
                                // The size proportion is the attribute value minus 45. For
                                // example, "46" gives 1.0, which leaves the size unchanged, and
                                // "47" gives 2.0.
                                float val = Float.parseFloat(attr.getNodeValue());
                                RelativeSizeSpan rse = new RelativeSizeSpan(val - 45.f);
                                spandata.setSpan(rse, start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else if (lname.equalsIgnoreCase("color")) {
                                // The colour string is converted by Utility.parseRGBAColor, which
                                // defines the accepted format.
                                spandata.setSpan(new ForegroundColorSpan(Utility.parseRGBAColor(attr.getNodeValue())), start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (lname.equalsIgnoreCase("background")) {
                                spandata.setSpan(new BackgroundColorSpan(Utility.parseRGBAColor(attr.getNodeValue())), start, spandata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        }
                    }
                }
            }
        }

        return spandata;
    }

    /**
     * Returns null on any configuration, parse or I/O error, after printing a message to standard
     * output. The caller treats null as empty text.
     */
    private static Document convertStringIntoXML(String xmlString) {
        Document result = null;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives element and attribute nodes the local names that the rich-text
        // reader compares.
        documentBuilderFactory.setNamespaceAware(true);
        // reject DOCTYPE declarations where the parser supports it
        try {
            // If the parser does not support this feature, the exception is ignored and parsing
            // continues with the default settings.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }

        // try to parse input
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xmlString));
            result = documentBuilder.parse(inputSource);
        } catch (ParserConfigurationException e) {
            System.out.println("XML parse error: " + e.getMessage());
        } catch (SAXException e) {
            System.out.println("Wrong XML file structure: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O exeption: " + e.getMessage());
        }

        return result;
    }


    /**
     * Finds the stored column by RundownStyle.equals, which means by key, case-sensitively. A
     * missing column is appended as the passed object itself. When visibilityOrderOnly is true,
     * only visibility and order are copied. Otherwise sizes, alignment, cell type and caption are
     * copied, while the stored visibility and order are kept. The flag is only ever set, never
     * cleared, so it builds up across a caller's loop.
     */
    private static void updateColumns(List<RundownStyle> arrColumns, RundownStyle styleItemToCheck, boolean visibilityOrderOnly, MutableBoolean bchanged) {
        if (!arrColumns.contains(styleItemToCheck)) {
            bchanged.setValue(true);
            arrColumns.add(styleItemToCheck);
        } else {
            RundownStyle styleItem = arrColumns.get(arrColumns.indexOf(styleItemToCheck));

            if (visibilityOrderOnly) {
                if (styleItem.getVisible() != styleItemToCheck.getVisible()) {
                    styleItem.setVisible(styleItemToCheck.getVisible());
                    bchanged.setValue(true);
                }
                if (styleItem.getOrder() != styleItemToCheck.getOrder()) {
                    styleItem.setOrder(styleItemToCheck.getOrder());
                    bchanged.setValue(true);
                }
            } else {
                // Sizes are compared by width and height. On a difference the stored column takes
                // the incoming Size object.
                if (!styleItem.getCellSize().equals(styleItemToCheck.getCellSize())) {
                    styleItem.setCellSize(styleItemToCheck.getCellSize());
                    bchanged.setValue(true);
                }
                if (!styleItem.getHeaderSize().equals(styleItemToCheck.getHeaderSize())) {
                    styleItem.setHeaderSize(styleItemToCheck.getHeaderSize());
                    bchanged.setValue(true);
                }
                if (styleItem.getTextAlignment() != styleItemToCheck.getTextAlignment()) {
                    styleItem.setTextAlignment(styleItemToCheck.getTextAlignment());
                    bchanged.setValue(true);
                }
                if (styleItem.getCellType() != styleItemToCheck.getCellType()) {
                    styleItem.setCellType(styleItemToCheck.getCellType());
                    bchanged.setValue(true);
                }
                // Needs a non-null caption on both columns, since compareTo is called on one and
                // given the other.
                if (styleItem.getCaption().compareTo(styleItemToCheck.getCaption()) != 0) {
                    styleItem.setCaption(styleItemToCheck.getCaption());
                    bchanged.setValue(true);
                }
            }
        }
    }

    /**
     * Finds the style whose key matches the custom column name case-insensitively. If there is
     * none, a hidden custom column is created one order past maxorder. If there is one, its
     * caption, width and alignment are refreshed from the rundown column.
     */
    private static void updateCustomColumns(List<RundownStyle> arrColumns, RundownCustomColumn customColumn, MutableInt maxorder, MutableBoolean bchanged) {
        RundownStyle column = null;
        for (RundownStyle columnItem : arrColumns) {
            if (columnItem.getKey().equalsIgnoreCase(customColumn.getName())) {
                column = columnItem;
                break;
            }
        }

        if (column == null) {
            // The counter is raised before use. Several new columns in one pass therefore get
            // consecutive orders, such as 18, 19 and 20.
            maxorder.setValue(maxorder.getValue() + 1);

            bchanged.setValue(true);

            column = new RundownStyle(customColumn.getName(),
                    RundownStyle.CellType.CUSTOM,
                    getColumnWithdForType(customColumn.getType()));

            column.setTextAlignment(customColumn.getTextAligment());
            column.setCaption(customColumn.getLabel());
            column.setOrder(maxorder.getValue());
            column.setVisible(false);

            arrColumns.add(column);
        } else {
            if (column.getCaption().compareTo(customColumn.getLabel()) != 0) {
                column.setCaption(customColumn.getLabel());
                bchanged.setValue(true);
            }

            int width = getColumnWithdForType(customColumn.getType());
            // Only the header width is compared. When it differs, setCellSizeFromWidth resets both
            // heights to the standard 48 and 44.
            if (column.getHeaderSize().width != width) {
                column.setCellSizeFromWidth(width);
                bchanged.setValue(true);
            }

            if (column.getTextAlignment() != customColumn.getTextAligment()) {
                column.setTextAlignment(customColumn.getTextAligment());
                bchanged.setValue(true);
            }
        }
    }

    /**
     * Every type, including UNKNOWN and any value not listed, returns a width of 120.
     */
    private static int getColumnWithdForType(RundownCustomColumn.RundownCustomCellType type) {
        switch (type) {
            case UNKNOWN:
            case STRING:
            case NUMBER:
            case FLOAT:
            case DICTIONARY:
            case TIMESTAMP:
            case BOOLEAN:
            default:
                return 120;
        }
    }

    /**
     * A null or empty list is not written, so the stored value stays as it was. commit writes
     * synchronously before returning.
     */
    private static void serializeDataItems(List<RundownStyle> arrDataItems) {
        if (arrDataItems == null || arrDataItems.isEmpty())
            return;

        String key = OctopusApplication.getAppContext().getResources().getString(R.string.pref_key_rundown_config_columns);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OctopusApplication.getAppContext());

        Gson gson = new Gson();
        String gsonString = gson.toJson(arrDataItems);

        settings.edit().putString(key, gsonString).commit();
    }

    /**
     * If no value is stored, "[]" is read, which gives an empty list; every default is then
     * appended and the result saved. Stored default columns get their layout, type and caption
     * overwritten from the defaults but keep their visibility and order. Stored custom columns are
     * left untouched. The returned list is not re-sorted here.
     */
    private static List<RundownStyle> deserializeDataItems() {
        List<RundownStyle> arrDataItemsDefault = getDataItemsDefault();

        String key = OctopusApplication.getAppContext().getResources().getString(R.string.pref_key_rundown_config_columns);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OctopusApplication.getAppContext());

        Gson gson = new Gson();

        Type listType = new TypeToken<List<RundownStyle>>(){}.getType();
        // The JSON key comes from a string resource, the same one serializeDataItems writes under.
        List<RundownStyle> arrDataItemsCurrent = gson.fromJson(settings.getString(key, "[]"), listType);

        // update sorted items
        MutableBoolean bchanged = new MutableBoolean(false);
        for (RundownStyle rundownStyle : arrDataItemsDefault) {
            updateColumns(arrDataItemsCurrent, rundownStyle, false, bchanged);
        }

        if (bchanged.getValue())
            serializeDataItems(arrDataItemsCurrent);

        return arrDataItemsCurrent;
    }

    /**
     * Built once, using the application context for the captions. It holds 16 columns with orders
     * 0 to 15, matching the order they are added in, and all of them visible. Widths vary by
     * column.
     */
    private static List<RundownStyle> getDataItemsDefault() {
        if (sDataItemsDefault == null) {
            Context ctx = OctopusApplication.getAppContext();
            sDataItemsDefault = new ArrayList<>();

            RundownStyle colPage = new RundownStyle("Page", RundownStyle.CellType.PAGE, 80);

            colPage.setCaption(ctx.getString(R.string.rundown_header_page));
            colPage.setOrder(0);
            colPage.setVisible(true);

            RundownStyle colName = new RundownStyle("Name", RundownStyle.CellType.NAME, 340);

            // The Name column is aligned to the start and centered vertically, instead of the
            // constructor's default centering.
            colName.setTextAlignment(Gravity.START | Gravity.CENTER_VERTICAL);
            colName.setCaption(ctx.getString(R.string.rundown_header_name));
            colName.setOrder(1);
            colName.setVisible(true);

            RundownStyle colDuration = new RundownStyle("Duration",
                    RundownStyle.CellType.DURATION, 120);

            colDuration.setCaption(ctx.getString(R.string.rundown_header_duration));
            colDuration.setOrder(2);
            colDuration.setVisible(true);

            RundownStyle colFormaty = new RundownStyle("Format",
                    RundownStyle.CellType.FORMAT, 120);

            colFormaty.setCaption(ctx.getString(R.string.rundown_header_format));
            colFormaty.setOrder(3);
            colFormaty.setVisible(true);

            RundownStyle colStatus = new RundownStyle("?",
                    RundownStyle.CellType.STATUS, 120);

            colStatus.setCaption(ctx.getString(R.string.rundown_header_story_status));
            colStatus.setOrder(4);
            colStatus.setVisible(true);

            RundownStyle colMOS = new RundownStyle("MOS",
                    RundownStyle.CellType.MOS, 80);

            colMOS.setCaption(ctx.getString(R.string.rundown_header_mos));
            colMOS.setOrder(5);
            colMOS.setVisible(true);

            RundownStyle colPresenters = new RundownStyle("Presenters",
                    RundownStyle.CellType.PRESENTERS, 140);

            colPresenters.setCaption(ctx.getString(R.string.rundown_header_presenters));
            colPresenters.setOrder(6);
            colPresenters.setVisible(true);

            RundownStyle colCreatedby = new RundownStyle("Created by",
                    RundownStyle.CellType.CREATED_BY, 120);

            colCreatedby.setCaption(ctx.getString(R.string.rundown_header_createdby));
            colCreatedby.setOrder(7);
            colCreatedby.setVisible(true);

            RundownStyle colModifiedby = new RundownStyle("Modified by",
                    RundownStyle.CellType.MODIFIED_BY, 120);

            colModifiedby.setCaption(ctx.getString(R.string.rundown_header_modifiedby));
            colModifiedby.setOrder(8);
            colModifiedby.setVisible(true);

            RundownStyle colModified = new RundownStyle("Modified",
                    RundownStyle.CellType.MODIFIED, 135);

            colModified.setCaption(ctx.getString(R.string.rundown_header_modified));
            colModified.setOrder(9);
            colModified.setVisible(true);

            RundownStyle colCreated = new RundownStyle("Created",
                    RundownStyle.CellType.CREATED, 135);

            colCreated.setCaption(ctx.getString(R.string.rundown_header_created));
            colCreated.setOrder(10);
            colCreated.setVisible(true);


            // add defaults
            sDataItemsDefault.add(colPage);
            sDataItemsDefault.add(colName);
            sDataItemsDefault.add(colDuration);
            sDataItemsDefault.add(colFormaty);
            sDataItemsDefault.add(colStatus);
            sDataItemsDefault.add(colMOS);
            sDataItemsDefault.add(colPresenters);
            sDataItemsDefault.add(colCreatedby);
            sDataItemsDefault.add(colModifiedby);
            sDataItemsDefault.add(colModified);
            sDataItemsDefault.add(colCreated);

            // The later columns are added as soon as they are created, continuing the order from
            // 11 after the first eleven.
            RundownStyle colPlannedDuration = new RundownStyle("plannedDuration",
                    RundownStyle.CellType.PLANNED_DURATION, 120);

            colPlannedDuration.setCaption(ctx.getString(R.string.rundown_header_planned_duration));
            colPlannedDuration.setOrder(11);
            colPlannedDuration.setVisible(true);
            sDataItemsDefault.add(colPlannedDuration);

            RundownStyle colHitTime = new RundownStyle("hitTime",
                    RundownStyle.CellType.HIT_TIME, 135);

            colHitTime.setCaption(ctx.getString(R.string.rundown_header_hit_time));
            colHitTime.setOrder(12);
            colHitTime.setVisible(true);
            sDataItemsDefault.add(colHitTime);

            RundownStyle colBackTime = new RundownStyle("backTime",
                    RundownStyle.CellType.BACK_TIME, 135);

            colBackTime.setCaption(ctx.getString(R.string.rundown_header_back_time));
            colBackTime.setOrder(13);
            colBackTime.setVisible(true);
            sDataItemsDefault.add(colBackTime);

            RundownStyle colClipInOuts = new RundownStyle("clipInOuts",
                    RundownStyle.CellType.CLIP_IN_OUTS, 235);

            // Clip columns are aligned to the start like Name. All other default columns keep the
            // centered alignment.
            colClipInOuts.setTextAlignment(Gravity.START | Gravity.CENTER_VERTICAL);
            colClipInOuts.setCaption(ctx.getString(R.string.rundown_header_clips_in_out));
            colClipInOuts.setOrder(14);
            colClipInOuts.setVisible(true);
            sDataItemsDefault.add(colClipInOuts);

            RundownStyle colClipIds = new RundownStyle("clipIds",
                    RundownStyle.CellType.CLIP_IDS, 300);

            colClipIds.setTextAlignment(Gravity.START | Gravity.CENTER_VERTICAL);
            colClipIds.setCaption(ctx.getString(R.string.rundown_header_clip_ids));
            colClipIds.setOrder(15);
            colClipIds.setVisible(true);
            sDataItemsDefault.add(colClipIds);

        } // end if defaults

        return sDataItemsDefault;
    }
}
