/*
 * Shows one attachment as a row with a title, a delete button and a play button. The constructors
 * inflate the layout and wire the buttons. The caller then passes the attachment to setAttachment
 * and calls updateView to fill in the title and, for audio recordings only, show the play button.
 * Both button clicks walk up the view tree to the enclosing AttachmentsLinearView, which handles
 * playing and removal.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.utils.AudioRecorder;
import cz.lanrito.octopus.utils.Utility;

public class AttachmentView extends RelativeLayout {

    private Context mContext;

    private ImageButton mButtonPlay;
    private ImageButton mButtonDelete;
    private TextView mTitle;

    private Attachment mAttachment;

    public AttachmentView(Context context) {
        super(context);
        setupView(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * All three constructors end here. The play button starts invisible and not clickable, so a
     * row never offers playback until updateView has seen an audio file.
     */
    private void setupView(final Context context) {
        mContext = context;

        inflate(context, R.layout.view_attachment, this);
        mTitle = (TextView)findViewById(R.id.attachment_title);

        mButtonPlay = (ImageButton)findViewById(R.id.attachment_play);
        mButtonPlay.setFocusable(false);
        mButtonPlay.setClickable(false);
        mButtonPlay.setVisibility(INVISIBLE);
        // The cast assumes the button's fourth ancestor is an AttachmentsLinearView and its third
        // ancestor is this row. Both depend on the nesting in view_attachment and on the row being
        // added by addChild.
        mButtonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AttachmentsLinearView)view.getParent().getParent().getParent().getParent()).playAttachment((View)view.getParent().getParent().getParent());
            }
        });

        mButtonDelete = (ImageButton)findViewById(R.id.attachment_delete);
        mButtonDelete.setFocusable(true);
        mButtonDelete.setClickable(true);
        mButtonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AttachmentsLinearView)view.getParent().getParent().getParent().getParent()).removeChild((View)view.getParent().getParent().getParent());
            }
        });
    }

    /**
     * Does nothing while no attachment is set. The title is the file name, then ", ", then the
     * filesize label and the formatted size. The play button is only ever switched on here, never
     * back off.
     */
    public void updateView() {
        if (mAttachment != null) {
            mTitle.setText(Utility.getFileNameFromPath(mAttachment.getRealPath(), mAttachment.getName())  +
                    ", " + mContext.getResources().getString(R.string.filesize) + " " + Utility.formatFileSize(mAttachment.getSize()));
            if (AudioRecorder.isAudioRec(mAttachment.getRealPath())) {
                mButtonPlay.setFocusable(true);
                mButtonPlay.setClickable(true);
                mButtonPlay.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only stores the attachment; updateView must be called afterwards for the row to show it.
     */
    public void setAttachment(Attachment attachment) {
        mAttachment = attachment;
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

}
