/*
 * Shows one file link as a row whose title gives the file's name and size, with an action button
 * whose icon shows whether the file is present on the device. All three constructors go through
 * setupView, which inflates the layout and wires the row click. Callers set the link with
 * setFileLink and then call updateView to draw it. A row click passes whatever link is current at
 * that moment to the listener.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.FileLinkClickListener;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.utils.Utility;

import java.io.File;

public class FileLinkView
        extends RelativeLayout
{
    private FileLink mAttachment;
    private TextView mTitle;
    private ImageButton mActionButton;
    private Context mContext;
    private FileLinkClickListener mFileLinkClickListener;

    public FileLinkView(Context context)
    {
        super(context);
        setupView(context);
    }

    public FileLinkView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView(context);
    }

    public FileLinkView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context)
    {
        mContext = context;
        // Inflating with this view as the root attaches the layout's children to it, so the
        // findViewById calls below can find them.
        View.inflate(context, R.layout.view_attachment, this);

        mTitle = (TextView) findViewById(R.id.attachment_title);
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.view_attachment_main_layout);
        // The lambda reads both fields when the click happens, so a link or listener set after
        // setup still takes effect.
        rlMain.setOnClickListener(view ->
        {
            if (mFileLinkClickListener != null)
                mFileLinkClickListener.onClick(mAttachment);
        });
        mActionButton = (ImageButton) findViewById(R.id.attachment_delete);
    }

    /**
     * Does nothing while no link is set, and must be called again after every setFileLink for the
     * row to change.
     */
    public void updateView()
    {
        if (mAttachment != null)
        {
            // A size of zero is shown as not yet synced. INVISIBLE hides the button but keeps its
            // space in the layout.
            if (mAttachment.getSize() != 0)
            {
                mTitle.setText(mAttachment.getName() + ", " + mContext.getResources().getString(R.string.filesize) + " " + Utility.formatFileSize(mAttachment.getSize()));
                mActionButton.setVisibility(VISIBLE);
            } else
            {
                mTitle.setText(R.string.not_synched_yet);
                mActionButton.setVisibility(INVISIBLE);
            }

            // The download icon is shown when the path is empty or no file exists at it; otherwise
            // the collection icon is shown.
            if (Utility.isEmptyString(mAttachment.getPath()))
                mActionButton.setImageResource(R.drawable.ic_av_download);
            else
            {
                if (!new File(Uri.parse(mAttachment.getPath()).getPath()).exists())
                    mActionButton.setImageResource(R.drawable.ic_av_download);
                else
                    mActionButton.setImageResource(R.drawable.ic_collections_collection);
            }
        }
    }

    public void setFileLink(FileLink attachment)
    {
        mAttachment = attachment;
    }

    public void setFileLinkClickListener(FileLinkClickListener fileLinkClickListener)
    {
        mFileLinkClickListener = fileLinkClickListener;
    }
}
