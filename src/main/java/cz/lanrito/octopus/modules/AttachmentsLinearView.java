/*
 * Holds a vertical list of AttachmentView rows and forwards their actions to a single
 * AttachmentDeletedListener. addChild builds and fills a row for each attachment. The rows call
 * back into removeChild or playAttachment from their buttons. Each of these looks up the row's
 * attachment and notifies the listener, if one is set.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cz.lanrito.octopus.listeners.AttachmentDeletedListener;
import cz.lanrito.octopus.objects.Attachment;

public class AttachmentsLinearView extends LinearLayout {

    private Context mContext;

    private AttachmentDeletedListener mListener;

    public AttachmentsLinearView(Context context) {
        super(context);
        setupView(context);
    }

    public AttachmentsLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public AttachmentsLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(final Context context) {
        mContext = context;
    }

    /**
     * The row is filled before it is added, so it never appears with an empty title.
     */
    public void addChild(Attachment attachment) {
        AttachmentView attachmentView = new AttachmentView(mContext);
        attachmentView.setAttachment(attachment);
        attachmentView.updateView();
        addView(attachmentView);
    }

    /**
     * The view is removed even when no listener is set; only the notification is skipped. The
     * child must be an AttachmentView, or the cast fails.
     */
    public void removeChild(View child) {
        removeView(child);
        AttachmentView attachmentView = (AttachmentView)child;
        Attachment attachment = attachmentView.getAttachment();
        if (mListener != null) {
            mListener.onDeletedAttachment(attachment);
        }
    }

    /**
     * Unlike removal, nothing happens without a listener, because playback is left entirely to it.
     */
    public void playAttachment(View child) {
        AttachmentView attachmentView = (AttachmentView)child;
        Attachment attachment = attachmentView.getAttachment();
        if (mListener != null) {
            mListener.onPlayAttachment(attachment);
        }
    }

    public void setDeletedListener(AttachmentDeletedListener listener) {
        mListener = listener;
    }

}
