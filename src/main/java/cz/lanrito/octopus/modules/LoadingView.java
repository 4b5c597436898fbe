/*
 * A loading indicator made of a rotating image and an optional message. Every constructor inflates
 * view_loading, finds the image and text, and attaches the rotation animation. Callers change only
 * the message, through setText.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;

public class LoadingView extends LinearLayout {

    private Context mContext;

    private TextView mTextView;

    public LoadingView(Context context) {
        super(context);
        setupView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(final Context context) {
        mContext = context;
        inflate(context, R.layout.view_loading, this);
        // The image is kept only as a local, since nothing after setup needs it; only the text
        // view is stored for setText.
        ImageView mImageView = (ImageView)findViewById(R.id.imageViewLoading);
        mTextView = (TextView)findViewById(R.id.textViewMessage);
        Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotation_360_infinite);
        mImageView.setAnimation(rotation);
    }

    /**
     * Ignored if the layout has no message view.
     */
    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

}
