/*
 * Hosts a StoryPresenterFragment full screen and adds controls for auto-scrolling, delay timing,
 * text size and refresh. onCreate reads the story extras, then either adds a new fragment or
 * recovers the existing one after recreation. It also wires the speed seek bar and restores the
 * stored speed and delay. The generated binder routes taps into click, which drives the fragment
 * and shows panels, and into clickFunctions, which posts delay or stop events on the application
 * bus, hides panels and updates the delay highlight. The fragment, the seek bar and the event bus
 * are the shared links between these paths.
 */
package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.RundownTabbedFragment;
import cz.lanrito.octopus.fragment.StoryPresenterFragment;
import cz.lanrito.octopus.objects.events.AutoScrollSpeedEvent;
import cz.lanrito.octopus.objects.events.AutoScrollStopEvent;
import cz.lanrito.octopus.objects.events.DelayTimerSetEvent;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.SharedPreferencesHelper;

public class FullScreenPresenter extends BaseFragmentActivity {

    /**
     * This is the lower clamp for the speed sent on the bus. The upper clamp is
     * RundownTabbedFragment.MAX_SPEED_SEEK_BAR.
     */
    public static final int MIN_SPEED_SEEK_BAR = 1;

    /**
     * These fields are filled by the generated binder during ButterKnife.bind. They stay null
     * until then and are nulled again on unbind.
     */
    RelativeLayout mLinTimerIcons;

    RelativeLayout relAutoscrollSpeed;
    SeekBar seekBarSpeed;

    TextView txtOff;
    TextView txtSeconds5;
    TextView txtSeconds10;

    ImageView imgRefresh;

    /**
     * The same animated drawable is reused for every refresh tap and reset to its first frame when
     * the refresh finishes.
     */
    private AnimationDrawable mUpdateDrawable;

    /**
     * On recreation this holds the fragment found in the container, not the fresh instance built
     * in onCreate.
     */
    private StoryPresenterFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_presenter);
        // Binding must come before any use of seekBarSpeed or the text views below, since they are
        // null until this call.
        ButterKnife.bind(this);
        if (getActionBar() != null)
            getActionBar().hide();
        mUpdateDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_image_animated);

        String presenterId = "";
        String storyId = null;
        boolean isAutoScrolling = false;
        // When the item id extra is missing, onBackPressed is called but onCreate still continues.
        // The fragment is then built from the defaults above.
        if (getIntent() != null && getIntent().hasExtra("presenter_fragment_item_id")) {
            presenterId = getIntent().getStringExtra("presenter_fragment_item_id");
            isAutoScrolling = getIntent().getBooleanExtra("autoScrolling", false);
            storyId = getIntent().getStringExtra("ARG_STORY_ID");
        } else
            onBackPressed();

        fragment = StoryPresenterFragment.newInstance(presenterId, isAutoScrolling, storyId);

        // After recreation the fragment manager has already restored the fragment. Adding again
        // would stack a second one in the container, so the restored instance is looked up
        // instead.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        else
            fragment = (StoryPresenterFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is clamped before posting. A progress of 0 is sent as 1, and
                // anything above MAX_SPEED_SEEK_BAR is sent as that maximum.
                if (progress < MIN_SPEED_SEEK_BAR)
                    progress = MIN_SPEED_SEEK_BAR;
                else if (progress > RundownTabbedFragment.MAX_SPEED_SEEK_BAR)
                    progress = RundownTabbedFragment.MAX_SPEED_SEEK_BAR;
                // fromUser is not checked, so the setProgress in initStoredValues can also post a
                // speed event.
                OctopusApplication.bus.post(new AutoScrollSpeedEvent(progress));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // This runs after the listener is set, so restoring the stored speed goes through the same
        // clamping and posting path.
        initStoredValues();
    }


    private void initStoredValues() {
        // The defaults are speed 1 and delay 0 when nothing is stored. With no stored delay,
        // txtOff ends up highlighted.
        int seekBarProgress = SharedPreferencesHelper.getSharedPreferencesInt(this, "autoscroll_speed", 1);
        int delayProgress = SharedPreferencesHelper.getSharedPreferencesInt(this, "autoscroll_delay", 0);

        seekBarSpeed.setProgress(seekBarProgress);

        setColors(delayProgress);
    }


    public void click(View view) {
        switch (view.getId()) {
            case R.id.imgAutoScroll:
                // Scrolling starts in the fragment, and the speed panel is shown so the user can
                // adjust it or press stop.
                fragment.startAutoScrolling();
                relAutoscrollSpeed.setVisibility(View.VISIBLE);
                break;
            case R.id.imgTimer:
                mLinTimerIcons.setVisibility(View.VISIBLE);
                // bringToFront raises the timer panel above its siblings in the same parent so it
                // is not hidden under them.
                mLinTimerIcons.bringToFront();
                break;
            case R.id.imgFullScreen:
                finish();
                break;
            case R.id.imgTextSize:
                fragment.changeTextSize();
                break;
            case R.id.imgRefresh:
                // The refresh icon becomes the animation for the duration of the fragment's
                // refresh. The callback stops the animation and selects frame 0, so the icon shows
                // its first frame again.
                imgRefresh.setImageDrawable(mUpdateDrawable);
                mUpdateDrawable.start();
                fragment.refresh(() -> {
                    mUpdateDrawable.stop();
                    mUpdateDrawable.selectDrawable(0);
                });


                break;
        }
    }

    public void clickFunctions(View view) {
        switch (view.getId()) {
            case R.id.txtOff:
                // Each delay button posts its value, closes the timer panel, shows a toast and
                // moves the highlight. For example, txtSeconds5 posts 5 and highlights
                // txtSeconds5.
                OctopusApplication.bus.post(new DelayTimerSetEvent(0));
                mLinTimerIcons.setVisibility(View.GONE);
                AlertUtils.shortToast("Delay interval set to 0 seconds");

                setColors(0);
                break;
            case R.id.txtSeconds5:
                OctopusApplication.bus.post(new DelayTimerSetEvent(5));
                mLinTimerIcons.setVisibility(View.GONE);
                AlertUtils.shortToast("Delay interval set to 5 seconds");
                setColors(5);
                break;
            case R.id.txtSeconds10:
                OctopusApplication.bus.post(new DelayTimerSetEvent(10));
                mLinTimerIcons.setVisibility(View.GONE);
                AlertUtils.shortToast("Delay interval set to 10 seconds");
                setColors(10);
                break;
            case R.id.btnStop:
                // The stop event goes out on the bus rather than to the fragment directly, and the
                // speed panel is hidden.
                OctopusApplication.bus.post(new AutoScrollStopEvent());
                relAutoscrollSpeed.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Highlights one delay label in the accent color and paints the other two white. Any value
     * other than 0 or 5 falls into the last branch, so a stored delay of 7 highlights
     * txtSeconds10.
     */
    private void setColors(int seconds) {
        if (seconds == 0) {
            txtOff.setTextColor(getResources().getColor(R.color.akcent_color_2));
            txtSeconds5.setTextColor(Color.WHITE);
            txtSeconds10.setTextColor(Color.WHITE);
        } else if (seconds == 5) {
            txtSeconds5.setTextColor(getResources().getColor(R.color.akcent_color_2));
            txtOff.setTextColor(Color.WHITE);
            txtSeconds10.setTextColor(Color.WHITE);
        } else {
            txtSeconds10.setTextColor(getResources().getColor(R.color.akcent_color_2));
            txtSeconds5.setTextColor(Color.WHITE);
            txtOff.setTextColor(Color.WHITE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.full_screen_presenter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This has a single method, so callers can implement it with a lambda.
     */
    public interface IRefreshCallback {
        void onRefreshFinished();
    }
}
