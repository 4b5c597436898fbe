/*
 * Describes one rundown table column: its key, cell type, caption, text alignment, display order,
 * visibility, and cell and header sizes. The style solver builds default instances of it, stores
 * lists of them as JSON, and matches them against each other by key. Two constructors exist: one
 * creates a column from a width, and one deep-copies another column so that the copy can be edited
 * on its own.
 */
package cz.lanrito.octopus.objects;

import android.view.Gravity;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RundownStyle implements Serializable {
    /**
     * Header height used by setCellSizeFromWidth. Rows get C_HEIGHT_NORMAL.
     */
    private static final int C_HEIGHT_HEADER = 44;
    private static final int C_HEIGHT_NORMAL = 48;

    private String mKey;
    private Size mCellSize;
    private Size mHeaderSize;
    private int mTextAlignment;
    private int mOrder;
    private boolean mVisible;
    private String mCaption;
    private CellType mCellType;

    /**
     * Two styles are equal when their keys are equal, compared case-sensitively. All other fields
     * are ignored. Because of this, List.contains and indexOf in the solver find a stored column
     * by key alone.
     */
    @Override
    public boolean equals(Object obj) {
        RundownStyle item2 = (RundownStyle)obj;
        return new EqualsBuilder().
                append(this.getKey(), item2.getKey()).
                isEquals();
    }


    public enum CellType {
        PAGE,
        NAME,
        DURATION,
        FORMAT,
        PRESENTERS,
        STATUS,
        MOS,
        CREATED_BY,
        MODIFIED_BY,
        MODIFIED,
        CREATED,

        PLANNED_DURATION,
        CLIP_IN_OUTS,
        CLIP_IDS,
        HIT_TIME,
        BACK_TIME,

        CUSTOM
    }

    /**
     * A width and height pair. Two sizes are equal when both values match.
     */
    public class Size implements Serializable {
        public Size(int _width, int _height) {
            width = _width;
            height = _height;
        }
        public Size(Size size) {
            width = size.width;
            height = size.height;
        }

        @Override
        public boolean equals(Object obj) {
            Size other = (Size) obj;
            return this.width == other.width && this.height == other.height;
        }

        public int width;
        public int height;

    }

    public Size getCellSize() {
        return mCellSize;
    }

    public void setCellSize(Size cellSize) {
        mCellSize = cellSize;
    }

    public Size getHeaderSize() {
        return mHeaderSize;
    }

    public void setHeaderSize(Size headerSize) {
        mHeaderSize = headerSize;
    }

    public int getTextAlignment() {
        return mTextAlignment;
    }

    public void setTextAlignment(int textAlignment) {
        mTextAlignment = textAlignment;
    }

    public CellType getCellType() {
        return mCellType;
    }

    public void setCellType(CellType cellType) {
        mCellType = cellType;
    }


    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Replaces both sizes with new objects of the same width. For example, a width of 120 gives a
     * 120x48 cell and a 120x44 header.
     */
    public void setCellSizeFromWidth(int width) {
        mCellSize = new Size(width, C_HEIGHT_NORMAL);
        mHeaderSize = new Size(width, C_HEIGHT_HEADER);
    }

    /**
     * Text starts centered. Order stays 0, visibility stays false and the caption stays null until
     * the setters are called.
     */
    public RundownStyle(String key, CellType cellType, int width) {
        mKey = key;
        mCellType = cellType;
        mTextAlignment = Gravity.CENTER;
        setCellSizeFromWidth(width);

    }

    /**
     * Sizes are copied into new Size objects, so the copy's sizes can be changed without touching
     * the source. Caption and key must be non-null here, because they are passed to new String.
     */
    public RundownStyle(RundownStyle style) {
        mCellSize = new Size(style.mCellSize);
        mHeaderSize = new Size(style.mHeaderSize);
        mTextAlignment = style.mTextAlignment;
        mCellType = style.mCellType;
        mCaption = new String(style.mCaption);
        mKey = new String(style.mKey);
        mOrder = style.mOrder;
        mVisible = style.mVisible;
    }

}
