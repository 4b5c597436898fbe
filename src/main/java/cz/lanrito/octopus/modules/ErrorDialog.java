/*
 * Wraps a non-cancelable dialog that shows error text. It offers two buttons: one closes the
 * dialog and notifies a DialogActionListener, the other copies the text to the clipboard. The
 * caller calls setText before show; the copy button uses the string stored by setText.
 */
package cz.lanrito.octopus.modules;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.DialogActionListener;

public class ErrorDialog {

    private Dialog mDialog;

    private TextView mWebView;

    private Button mCancelButton;
    private Button mCopyButton;

    private String mErrorMessages;

    private DialogActionListener mDialogActionListener;

    private LayoutInflater mLayoutInflater;

    /**
     * The dialog can't be dismissed by back or by touching outside, so the cancel button is the
     * only way to close it and the only path that reaches onNegativeButton.
     */
    public ErrorDialog(final Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.dialog_error,null);
        mWebView = (TextView)view.findViewById(R.id.dialog_error_webview);
        mCancelButton = (Button)view.findViewById(R.id.dialog_error_button);
        mCopyButton = (Button)view.findViewById(R.id.dialog_error_copy_button);

        // Returning true consumes the long click, so no default long-press handling runs on the
        // message text.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mDialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
        mDialog.setTitle(R.string.error_dialog);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setContentView(view);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();

                if (mDialogActionListener != null) {
                    mDialogActionListener.onNegativeButton();
                }
            }
        });

        // The stored text is parsed as HTML and copied as plain text under the label "Octopus
        // Error Log".
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Octopus Error Log", Html.fromHtml(mErrorMessages));
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    /**
     * The text is shown as given, without HTML parsing, but is kept so the copy button can convert
     * it later.
     */
    public void setText(String html) {
        if (mWebView != null) {
            mErrorMessages = html;
            mWebView.setText(html);
        }
    }

    public boolean isVisible() {
        return (mDialog != null)? mDialog.isShowing() : false;
    }

    public void setCancelledListener(DialogActionListener listener) {
        mDialogActionListener = listener;
    }

}
