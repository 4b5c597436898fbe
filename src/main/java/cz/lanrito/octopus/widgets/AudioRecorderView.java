/*
 * Bottom popup that shows a record or play icon and an elapsed-time counter while audio is
 * recording or playing. onAudioPlayerChanged maps player states to audioShow and audioHide, which
 * both guard on mIsVisible, so repeated calls do nothing. Showing starts a once-a-second tick
 * chain on mTimerHandler, and hiding cancels it. The counter restarts from zero on each show.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.AudioRecorder;

import java.util.Locale;

public class AudioRecorderView extends PopupWindow {

    private final View mParent;
    private final ImageView mIconRecord;
    private final TextView mTxtTime;

    private boolean mIsVisible = false;

    private final Handler mTimerHandler;
    private final Runnable mTimerRunnable;
    private int mSecondsFromStart = 0;

    /**
     * The width set below replaces the MATCH_PARENT passed to the superclass with the
     * audio_recorder_width dimension. Handler() attaches to the looper of the constructing thread,
     * so ticks and their text updates run on that thread.
     */
    public AudioRecorderView(final View parent, final View view) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        Context instance = OctopusApplication.getAppContext();
        int windowWidth = instance.getResources().getDimensionPixelSize(R.dimen.audio_recorder_width);
        setWidth(windowWidth);

        mParent = parent;

        mIconRecord = view.findViewById(R.id.icoRecord);
        mTxtTime = view.findViewById(R.id.txtTime);

        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                onTick();
                // The tick chain reschedules itself only while visible. audioHide also removes a
                // pending tick, so a quick hide and show never leaves two chains running.
                if (mIsVisible) {
                    mTimerHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    public void audioShow(final AudioRecorder.PlayerStateType state, final boolean animated) {
        if (mIsVisible) {
            return;
        }

        mIsVisible = true;

        mSecondsFromStart = 0;
        // Posted with no delay, so the first tick runs at once. Because onTick increments before
        // formatting, it immediately shows 00:01.
        mTimerHandler.postDelayed(mTimerRunnable, 0);

        Context application = OctopusApplication.getAppContext();

        if (state == AudioRecorder.PlayerStateType.RECORDING) {
            mIconRecord.setImageDrawable(ResourcesCompat.getDrawable(application.getResources(), R.drawable.ic_action_record, null));
            // mutate keeps the tint on this drawable's own copy, so other users of the same
            // drawable keep their colors.
            mIconRecord.getDrawable().mutate().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            mIconRecord.setImageDrawable(ResourcesCompat.getDrawable(application.getResources(), R.drawable.ic_action_play, null));
            mIconRecord.getDrawable().mutate().setColorFilter(ContextCompat.getColor(application, R.color.blue_button_active), PorterDuff.Mode.SRC_ATOP);
        }

        if (animated) {
            setAnimationStyle(R.style.audio_recorder_animation);
        }
        else {
            // Style 0 turns the popup animation off.
            setAnimationStyle(0);
        }

        Context context = OctopusApplication.getAppContext();
        int offset = context.getResources().getDimensionPixelSize(R.dimen.audio_recorder_bottom_offset);
        // The popup sits at the bottom of the parent's window, raised by the
        // audio_recorder_bottom_offset dimension.
        showAtLocation(mParent, Gravity.BOTTOM, 0, offset);
    }

    public void audioHide(final boolean animate) {
        if (!mIsVisible) {
            return;
        }

        mIsVisible = false;
        mTimerHandler.removeCallbacks(mTimerRunnable);

        if (animate) {
            setAnimationStyle(R.style.audio_recorder_animation);
        }
        else {
            setAnimationStyle(0);
        }

        dismiss();
    }

    /**
     * audioShow returns early while visible, so a change from RECORDING to PLAYING with no OFF in
     * between keeps the old icon and the running counter. States not listed here are ignored.
     */
    public void onAudioPlayerChanged(final AudioRecorder.PlayerStateType state) {
        switch (state) {
            case RECORDING:
            case PLAYING:
                audioShow(state, true);
                break;

            case OFF:
                audioHide(true);
                break;
        }
    }

    /**
     * Splits the count into hours, minutes and seconds. For example, 3725 gives 1, 2 and 5 and
     * shows 01:02:05, while 125 stays under an hour and shows 02:05. Locale.US keeps the digits
     * ASCII.
     */
    private void onTick() {
        mSecondsFromStart++;
        int seconds = mSecondsFromStart % 60;
        int minutes = (mSecondsFromStart / 60) % 60;
        int hours   = mSecondsFromStart / 3600;

        if (hours != 0) {
            mTxtTime.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
        }
        else {
            mTxtTime.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        }
    }
}
