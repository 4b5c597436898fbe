/*
 * Builds a list of FileLinkView rows, one row per addChild call, inside this layout. The click
 * listener is copied into each row when the row is created, so it must be set before the rows are
 * added; changing it later does not affect rows that already exist.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.lanrito.octopus.listeners.FileLinkClickListener;
import cz.lanrito.octopus.objects.FileLink;

/**
 * A {@link LinearLayout} where all his children are {@link FileLinkView}
 */
public class FileListLinearView
        extends LinearLayout
{

    private Context mContext;
    private FileLinkClickListener mFileLinkClickListener;

    public FileListLinearView(Context context)
    {
        super(context);
        setupView(context);
    }

    public FileListLinearView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView(context);
    }

    public FileListLinearView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context)
    {
        mContext = context;
    }

    /**
     * Every call appends a new row, so passing the same link twice gives two rows. Each row is
     * drawn at once from the link's state at that moment.
     */
    public void addChild(FileLink attachment)
    {
        FileLinkView v = new FileLinkView(mContext);
        v.setFileLinkClickListener(mFileLinkClickListener);
        v.setFileLink(attachment);
        v.updateView();
        addView(v);
    }

    public void setFileLinkClickListener(FileLinkClickListener fileLinkClickListener)
    {
        mFileLinkClickListener = fileLinkClickListener;
    }
}
