/*
 * Shows a rundown's stories, or one shared story, as prompter text. It has two modes: a vertical
 * list of story views ending at the first off-air story, and a flipper that shows one script per
 * page using two buffers swapped on each flip. refreshView uploads locally modified stories,
 * fetches the rundown, saves it, and then rebuilds the view on the UI thread, finding the reader's
 * place again by slug id. A preference can turn on a live-sync loop that repeats the refresh.
 * Auto-scroll posts a small scroll step on each timer tick, and its start, stop, speed and delay
 * also travel as Otto bus events. Text size is a preference level mapped to pixels and applied
 * recursively to text views.
 */
package cz.lanrito.octopus.fragment;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.FullScreenPresenter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.FragmentChangeListener;
import cz.lanrito.octopus.listeners.FragmentGestureListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.NumberPickerDialog;
import cz.lanrito.octopus.modules.ViewFlipperFragment;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Slug;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.StoryElement;
import cz.lanrito.octopus.objects.events.AutoScrollSpeedEvent;
import cz.lanrito.octopus.objects.events.AutoScrollStartEvent;
import cz.lanrito.octopus.objects.events.AutoScrollStopEvent;
import cz.lanrito.octopus.objects.events.DelayTimerClickEvent;
import cz.lanrito.octopus.objects.events.DelayTimerSetEvent;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.SharedPreferencesHelper;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state for both modes: mScripts and mCurrentPageIndex serve the flipper, and oldScrollYPos
 * serves the vertical list.
 */
public class StoryPresenterFragment extends ViewFlipperFragment implements FragmentChangeListener {
    private static final String TAG = "StoryPresenterFragment";
    public static final String ARG_ITEM_ID = "presenter_fragment_item_id";
    public static final String ARG_STORY_ID = "ARG_STORY_ID";
    public static final String AUTO_SCROLLING = "autoScrolling";
    public static final String STORY_SCROLLED_FLIPPER = "storyScrolledFlipper";
    public static final String STORY_SCROLLED_SCROLLER = "storyScrolledScroller";
    public static final String STORY_SELECTED = "storySelected";
    /**
     * Set by the view binder during onCreateView and cleared again on unbind.
     */
    LinearLayout mBuffer1;
    LinearLayout mBuffer2;
    RelativeLayout mFlipperLayout;
    ScrollView mScrollView;
    ViewFlipper mFlipper;
    LinearLayout mScroller;
    FrameLayout mContainer;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Live-sync refresh period in milliseconds. The refresh loop exists only when this is
     * positive.
     */
    private int mLiveModeDelay;
    private String mRundownID;
    private ArrayList<StoryElement> mPrompterElements;
    private boolean mModeScrollLeftRight;
    DatabaseHandler mDatabaseHandler;
    Activity activity;
    ErrorLogger mErrorLogger;
    SharedPreferences mPrefs;
    SharedPreferences mPres;
    Rundown mRundown;
    private NetworkHandler mNetworkHandler;
    private ArrayList<Script> mScripts;
    Button mPrev;
    Button mNext;
    /**
     * Pixel bounds for prompter text. STEP is the number of pixels added per textSize level.
     */
    int MAX_VALUE;
    int MIN_VALUE;
    int STEP;
    private ArrayList<Slug> mPrevSlugs = new ArrayList<>();
    /**
     * True from the start of an incoming animation to the end of an outgoing one. flipNext and
     * flipPrevious do nothing while it is set.
     */
    private boolean AnimIsRunning = false;
    /**
     * Index into mScripts of the page shown in flipper mode.
     */
    private int mCurrentPageIndex = 0;
    private Animation in_left_right;
    private Animation in_right_left;
    private Animation out_left_right;
    private Animation out_right_left;
    /**
     * Text size level read from preferences, turned into pixels as MIN_VALUE + STEP * textSize.
     */
    private int textSize;
    private ScrollView mViewFlipperScrollViewOffScreeon;
    private ScrollView mViewFlipperScrollViewOnScreeon;
    /**
     * Scroll offset applied to the on-screen flipper page when the fill did not follow a refresh.
     * It comes from the launching intent and defaults to 0.
     */
    int scrollYViewFlipper = 0;
    /**
     * List-mode scroll position, kept across rebuilds so it can be restored afterwards.
     */
    private int oldScrollYPos;
    private int oldFontSize;
    private boolean fontChanged;
    /**
     * Set by both refresh paths so the next fill restores position by slug (list mode) or keeps
     * the current in-page offset (flipper mode). It is cleared once used or when the refresh
     * fails.
     */
    boolean mFillAfterRefresh = false;
    /**
     * While true, the next fill keeps the oldScrollYPos taken from the intent instead of reading
     * the live scroll view.
     */
    private boolean mFirstRun;
    /**
     * mOnScreen and mOffScreen take turns pointing at mBuffer1 and mBuffer2. switchBuffers swaps
     * them together with their scroll views.
     */
    private LinearLayout mOnScreen;
    private LinearLayout mOffScreen;
    /**
     * Moves the list-mode scroll view down by 3 px. It is posted once for each auto-scroll timer
     * tick.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            mScrollView.scrollBy(0, 3);
        }
    };
    AnimationDrawable mUpdateDrawable;
    private Handler mScrollHandler;
    /**
     * A new Timer is created on each start or speed change, because a cancelled java.util.Timer
     * cannot schedule tasks again.
     */
    private Timer mScrollTimer;
    private boolean autoScrolling = false;
    /**
     * Auto-scroll speed. The tick period is 101 - speed milliseconds.
     */
    private int speed = 1;
    /**
     * Number of seconds to wait before auto-scroll starts moving.
     */
    private int delay = 0;
    RelativeLayout relDelayOverlay;
    TextView txtTimer;
    /**
     * True while the start countdown is running. During that time a speed change only stores the
     * new value.
     */
    private boolean preparingStart = false;
    private String mSelectedStoryId;
    /**
     * True while a refresh runs. The live-sync loop skips its tick while it is set.
     */
    boolean mUpdateInProgress;
    private Bus bus;

    /**
     * Builds the fragment with its arguments. A null or empty itemID selects single-story mode,
     * which is shown from Common.get().story.
     */
    public static StoryPresenterFragment newInstance(String itemID, boolean autoScrolling, String storyId) {
        StoryPresenterFragment f = new StoryPresenterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemID);
        args.putBoolean(AUTO_SCROLLING, autoScrolling);
        args.putString(ARG_STORY_ID, storyId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (getArguments() != null) {
            mRundownID = getArguments().getString(ARG_ITEM_ID);
            autoScrolling = getArguments().getBoolean(AUTO_SCROLLING);
            mSelectedStoryId = getArguments().getString(ARG_STORY_ID);
        }

        // These two values are written back in onPause, so the speed and delay carry over between
        // instances.
        speed = SharedPreferencesHelper.getSharedPreferencesInt(activity, "autoscroll_speed", 1);
        delay = SharedPreferencesHelper.getSharedPreferencesInt(activity, "autoscroll_delay", 0);

        // Restores the page and both scroll positions from extras the hosting activity was started
        // with; a missing extra gives 0. Setting mFirstRun makes the first fill keep these values.
        if (getActivity() != null && getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            scrollYViewFlipper = intent.getIntExtra(STORY_SCROLLED_FLIPPER, 0);
            oldScrollYPos = intent.getIntExtra(STORY_SCROLLED_SCROLLER, 0);
            mCurrentPageIndex = intent.getIntExtra(STORY_SELECTED, 0);
            mFirstRun = true;
        }

        // Choosing the negative button in the error dialog discards the collected exceptions.
        mErrorLogger = new ErrorLogger(getActivity());
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {

            }

            @Override
            public void onNegativeButton() {
                mErrorLogger.clearExceptions();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNetworkHandler = ((OctopusApplication) activity.getApplication()).getNetworkHandler();
        mDatabaseHandler = ((OctopusApplication) activity.getApplication()).getDatabaseHandler();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The mode preference holds true for flipper paging and false for the vertical list.
        mModeScrollLeftRight = mPrefs.getBoolean(activity.getResources().getString(R.string.presenter_mode_pref_key), false);
        mRundown = ((OctopusApplication) activity.getApplication()).getDatabaseHandler().getRundown(mRundownID);
        mPrompterElements = ((OctopusApplication) activity.getApplication()).getDatabaseHandler().getPrompterElements();

        View view = inflater.inflate(R.layout.fragment_story_presenter, container, false);
        // Runs the view binder, which fills the layout-bound fields used below.
        ButterKnife.bind(this, view);

        mPres = PreferenceManager.getDefaultSharedPreferences(activity);
        // oldFontSize starts out at the raw level, not at a pixel size.
        oldFontSize = textSize = mPres.getInt(getResources().getString(R.string.pref_key_presenter_text_size), getResources().getInteger(R.integer.presenter_default_text_size));
        MIN_VALUE = getResources().getInteger(R.integer.presenter_min_text_size);
        MAX_VALUE = getResources().getInteger(R.integer.presenter_max_text_size);
        // Integer division is used here. For example, with MIN_VALUE 10 and MAX_VALUE 250, STEP is
        // 2, so level 50 gives 110 px. Any range under 100 makes STEP 0, so every level maps to
        // MIN_VALUE.
        STEP = (MAX_VALUE - MIN_VALUE) / 100;
        // The incoming animations share one listener that sets AnimIsRunning. The outgoing ones
        // get listeners that clear it.
        InListener inListener = new InListener();
        in_left_right = AnimationUtils.loadAnimation(activity, R.anim.in_from_left);
        in_left_right.setAnimationListener(inListener);
        out_left_right = AnimationUtils.loadAnimation(activity, R.anim.out_from_left);
        out_left_right.setAnimationListener(new LeftRightListener());
        in_right_left = AnimationUtils.loadAnimation(activity, R.anim.in_from_right);
        in_right_left.setAnimationListener(inListener);
        out_right_left = AnimationUtils.loadAnimation(activity, R.anim.out_from_right);
        out_right_left.setAnimationListener(new RightLeftListener());
        // Buffer 1 starts on screen, together with its scroll view scroll1.
        mOnScreen = mBuffer1;
        mOffScreen = mBuffer2;
        mScripts = new ArrayList<>();
        ScrollView scroll1 = (ScrollView) view.findViewById(R.id.scrollView1);
        ScrollView scroll2 = (ScrollView) view.findViewById(R.id.scrollView2);
        scroll1.setOnTouchListener(new FragmentGestureListener(this));
        scroll2.setOnTouchListener(new FragmentGestureListener(this));
        mViewFlipperScrollViewOffScreeon = scroll2;
        mViewFlipperScrollViewOnScreeon = scroll1;
        setHasOptionsMenu(true);
        mScroller.setOnTouchListener(new FragmentGestureListener(this));
        mScrollTimer = new Timer();
        mScrollHandler = new Handler();
        if (autoScrolling) {
            // startAutoScrolling starts only a stopped scroll.
            autoScrolling = false;
            startAutoScrolling();
        }
        // Dragging the list stops auto-scroll: it removes any pending step, cancels the timer, and
        // tells other subscribers. Returning false leaves normal scrolling in place.
        mScrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (autoScrolling) {
                    autoScrolling = false;
                    mScrollHandler.removeCallbacks(runnable);
                    mScrollTimer.cancel();
                    mScrollTimer.purge();
                    OctopusApplication.bus.post(new AutoScrollStopEvent());
                }
            }
            return false;
        });
        return view;
    }

    /**
     * The prev button calls flipNext, which moves to a lower index. The next button calls
     * flipPrevious, which moves to a higher index.
     */
    public void prevNext(View view) {
        switch (view.getId()) {
            case R.id.prev_script_btn:
                flipNext();
                break;
            case R.id.next_script_btn:
                flipPrevious();
                break;
        }
    }

    /**
     * Stops the live-sync loop and auto-scroll so that no callback reaches views that have been
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mScrollHandler != null) {
            mScrollHandler.removeCallbacks(runnable);
        }
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            mScrollTimer.purge();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The animated refresh icon is created here because the refresh paths stop and reset it.
        mUpdateDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_image_animated);
        // With a rundown id, cached slugs are shown at once, and an empty or missing rundown
        // triggers a network refresh. Without an id, the shared single story is shown.
        if (mRundownID != null && !mRundownID.isEmpty()) {
            if (mRundown != null && mRundown.getSlugs() != null && !mRundown.getSlugs().isEmpty()) {
                fillView(true);
            } else {
                refreshView(null);
            }


            // The preference is stored as a string and holds milliseconds. The default "-1", or
            // any value of 0 or less, turns live sync off.
            mLiveModeDelay = Integer.parseInt(
                    mPrefs.getString(getResources().getString(R.string.pref_key_live_sync_delay), "-1"));
            if (mLiveModeDelay > 0) {
                mHandler = new Handler();
                // Each tick refreshes unless a refresh is already running, then schedules itself
                // again. The first call runs right away.
                mRunnable = () -> {
                    if (!mUpdateInProgress) {
                        refreshView(null);
                    }
                    mHandler.postDelayed(mRunnable, mLiveModeDelay);
                };
                mRunnable.run();
            }
        } else {
            fillViewSingleStory();
        }
    }

    /**
     * In landscape the parent RundownTabbedFragment hides its title layout, and it shows it again
     * in any other orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration configuration = getResources().getConfiguration();
        // Checks the orientation of the screen
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
                ((RundownTabbedFragment) getParentFragment()).setTitleLayoutVisibility(View.GONE);
            }
        } else if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
            (((RundownTabbedFragment) getParentFragment())).setTitleLayoutVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on a worker thread. It first pushes modified stories, then reloads the rundown, and
     * finally rebuilds the view with mFillAfterRefresh set so the reading position follows the
     * same slug.
     */
    private void refreshView(final FullScreenPresenter.IRefreshCallback callback) {
        mUpdateInProgress = true;
        mFillAfterRefresh = true;

        new Thread(() -> {
            ArrayList<Story> stories = ((OctopusApplication) requireActivity().getApplicationContext()).getDatabaseHandler().getModifiedStories();
            if (stories != null) {
                for (Story s : stories) {
                    try {
                        // The story is locked before upload. It stays locked when the server
                        // returns a result, which is stored as the modified copy. It is unlocked
                        // when there is no result or when upload or parsing fails.
                        mDatabaseHandler.lockStoryScript(s.getGlobalId());
                        JSONObject object = mNetworkHandler.uploadStory(s, TAG);
                        if (object != null && object.has("result")) {
                            Story newStory = new Story();
                            newStory.parseJson(object.getJSONObject("result"));
                            mDatabaseHandler.updateStoryModified(newStory, newStory.getGlobalId(), Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                        } else {
                            mDatabaseHandler.unlockStoryScript(s.getGlobalId());
                        }
                    } catch (JSONException | ExecutionException e) {
                        mErrorLogger.addException(e);
                        mErrorLogger.checkExceptions();
                        mDatabaseHandler.unlockStoryScript(s.getGlobalId());
                    }
                }

                // The selected story is fetched only when the modified list exists but is empty.
                // The fetched copy is stored locked and marked modified.
                if (stories.size() == 0) {
                    try {
                        mNetworkHandler.getStory(mSelectedStoryId, new JSONObjectResponse() {
                            @Override
                            public void onResponse(long id, JSONObject response) {
                                Story story = new Story();
                                try {
                                    story.parseJson(response.getJSONObject("result"));
                                    mDatabaseHandler.lockStoryScript(story.getGlobalId());
                                    mDatabaseHandler.updateStoryModified(story, story.getGlobalId(), Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(long id, VolleyError error) {
                            }
                        }, "StoryPresenter");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // mRundown must already be set here, since its id is read for the request.
                mNetworkHandler.getRundown(mRundown.getGlobalId(), new JSONObjectResponse() {
                    @Override
                    public void onResponse(long id, JSONObject response) {
                        // The callback fires before the response is parsed, so the caller is told
                        // the refresh finished whether or not parsing then succeeds.
                        if (callback != null) {
                            callback.onRefreshFinished();
                        }
                        if (response != null) {
                            try {
                                mRundown = JSONHelper.createRundownFromJSON(response);
                                if (activity != null) {
                                    ActionBar actionBar = activity.getActionBar();
                                    if (actionBar != null) {
                                        actionBar.setTitle(mRundown.getFormattedName(activity));
                                    }
                                }
                                // The database save runs on its own thread. The rebuild and the
                                // flag resets are then posted to the UI thread, because they touch
                                // views.
                                new Thread(() -> {
                                    mDatabaseHandler.saveRundown(mRundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                    if (activity != null) {
                                        activity.runOnUiThread(() -> {
                                            fillView(false);
                                            mUpdateDrawable.stop();
                                            mUpdateDrawable.selectDrawable(0);
                                            mUpdateInProgress = false;
                                        });
                                    }
                                }).start();
                            } catch (JSONException e) {
                                mErrorLogger.addException(e);
                                mErrorLogger.checkExceptions();
                                mUpdateDrawable.stop();
                                mUpdateDrawable.selectDrawable(0);
                                mUpdateInProgress = false;
                                mFillAfterRefresh = false;
                            }
                        }
                    }

                    @Override
                    public void onError(long id, VolleyError error) {
                        mErrorLogger.addException(error);
                        mErrorLogger.checkExceptions();
                        mUpdateDrawable.stop();
                        mUpdateDrawable.selectDrawable(0);
                        mUpdateInProgress = false;
                        mFillAfterRefresh = false;
                        if (callback != null) {
                            callback.onRefreshFinished();
                        }
                    }
                }, "StoryPresenterFragment");
            } catch (JSONException e) {
                mErrorLogger.addException(e);
                mErrorLogger.checkExceptions();
                mUpdateDrawable.stop();
                mUpdateDrawable.selectDrawable(0);
                mUpdateInProgress = false;
                mFillAfterRefresh = false;
                if (callback != null) {
                    callback.onRefreshFinished();
                }
            }
        }).start();
    }

    /**
     * Single-story version of fillView: it shows Common.get().story in the vertical list with the
     * current font size and no slug tags.
     */
    private void fillViewSingleStory() {
        mScroller.measure(0, 0);
        if (!mFirstRun) {
            oldScrollYPos = mScrollView.getScrollY();
        } else {
            mFirstRun = false;
        }

        // Converts the level to pixels the same way fillView does.
        int fontSize = (MIN_VALUE + STEP * textSize);
        if (fontSize != oldFontSize) {
            fontChanged = true;
            oldFontSize = fontSize;
        } else {
            fontChanged = false;
        }

        mFlipperLayout.setVisibility(View.GONE);
        mScroller.setVisibility(View.VISIBLE);
        if (fontChanged) {
            fontChanged = false;
        }

        mScroller.removeAllViews();
        // Common.get().story is shared state. When it is null, only an error is logged and the
        // list stays empty.
        if (Common.get().story != null) {
            View view = Common.get().story.getScript(activity).getPresenterView(mPrompterElements);
            scaleTextViews((ViewGroup) view, fontSize);
            mScroller.addView(view);
        } else {
            Log.e(TAG, "fillViewSingleStory() - Selected story is null");
        }
    }

    /**
     * Rebuilds the display from mRundown.getSlugs() in the current mode. firstTime is true only on
     * the initial fill, and only then does it jump to the story chosen through ARG_STORY_ID.
     */
    final void fillView(boolean firstTime) {
        mScroller.measure(0, 0);
        boolean offAir = false;

        // On later fills the live scroll position is saved before the views are removed. The first
        // fill keeps the value restored from the intent.
        if (!mFirstRun) {
            oldScrollYPos = mScrollView.getScrollY();
        } else {
            mFirstRun = false;
        }

        int key = 0;
        Iterator<Slug> slugIt = mPrevSlugs.iterator();
        while (slugIt.hasNext()) {
            Slug s = slugIt.next();
            key += s.getSize();
            if (key > oldScrollYPos) {
                break;
            }
        }
        mPrevSlugs.clear();
        ArrayList<Slug> slugs = mRundown.getSlugs();

        int fontSize = (MIN_VALUE + STEP * textSize);
        if (fontSize != oldFontSize) {
            fontChanged = true;
            oldFontSize = fontSize;
        } else {
            fontChanged = false;
        }

        if (!mModeScrollLeftRight) {
            mFlipperLayout.setVisibility(View.GONE);
            mScroller.setVisibility(View.VISIBLE);
            if (fontChanged) {
                fontChanged = false;
            }
            // Records the slug tags of the old children up to the one under the scroll position,
            // plus the offset into that child. Example: heights 300 and 500 with scroll 650 give
            // tags A and B, and offset 650 - 300 = 350.
            int currentTotal = 0;
            int offsetIntoChild = 0;
            ArrayList<String> oldPreviousSlugsIDs = new ArrayList<String>();
            for (int i = 0; i < mScroller.getChildCount(); i++) {
                View v = mScroller.getChildAt(i);
                int height = v.getHeight();
                currentTotal = currentTotal + (height);
                if (currentTotal >= oldScrollYPos) {
                    int heightOfCurrent = (currentTotal - (v.getHeight()));
                    offsetIntoChild = (oldScrollYPos - heightOfCurrent);
                    oldPreviousSlugsIDs.add((String) v.getTag());
                    break;
                }
                oldPreviousSlugsIDs.add((String) v.getTag());
            }
            mScroller.removeAllViews();

            View selected = null;
            for (Slug s : slugs) {
                // Skipped slugs are left out. The first OFFAIR story is still added, but every
                // slug after it is dropped.
                if (!s.isSkip() && !offAir) {
                    if (s.getStory() != null) {
                        Script story_script = s.getStory().getScript(activity, s);
                        story_script.setParentSlug(s);
                        // create view for the script
                        View view = story_script.getPresenterView(mPrompterElements);
                        // The tag holds the slug id so the same slug can be found among the
                        // rebuilt children.
                        view.setTag(s.getGlobalId());
                        if (s.getStory().getGlobalId().equals(mSelectedStoryId)) {
                            selected = view;
                        }
                        scaleTextViews((ViewGroup) view, fontSize);
                        mScroller.addView(view);
                        if (s.getStory() != null && s.getStory().getStoryType() != null && s.getStory().getStoryType().equals("OFFAIR")) {
                            offAir = true;
                        }
                    }
                }
            }
            // Copied into a final local so the layout listener can read it.
            final int slugDiff = offsetIntoChild;
            // Runs once, after the new children have been laid out and their heights are known,
            // and then removes itself.
            mScroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int viewHeightChange = 0;
                    boolean notFirstPass = false;
                    boolean slugFound = false;
                    int offsetOfPreviousSlug = slugDiff;
                    // Looks for the saved tags from last to first. If B from the 300/500 example
                    // is found, scroll = height of the children before B + 350. If only A is
                    // found, its own height is included and the offset drops to 0, so the view
                    // lands where A ends.
                    for (int outerLoop = oldPreviousSlugsIDs.size() - 1; outerLoop >= 0; outerLoop--) {
                        String s = oldPreviousSlugsIDs.get(outerLoop);
                        viewHeightChange = 0;
                        for (int i = 0; i < mScroller.getChildCount(); i++) {
                            View view = mScroller.getChildAt(i);
                            // Children whose saved tag is null are passed over.
                            if (s == null) {
                                continue;
                            }
                            if (!s.equals(view.getTag())) {
                                viewHeightChange = viewHeightChange + (view.getHeight());
                            } else {
                                if (notFirstPass) {
                                    viewHeightChange = viewHeightChange + (view.getHeight());
                                }
                                slugFound = true;
                            }
                            if (slugFound) {
                                break;
                            }
                        }
                        if (slugFound) {
                            break;
                        }
                        notFirstPass = true;
                        offsetOfPreviousSlug = 0;
                    }
                    // After a refresh the position follows the slug. Otherwise the saved pixel
                    // position is applied as it was.
                    if (mFillAfterRefresh) {
                        mScrollView.setScrollY(viewHeightChange + offsetOfPreviousSlug);
                        mFillAfterRefresh = false;
                    } else {
                        mScrollView.setScrollY(oldScrollYPos);
                    }
                    mScroller.removeOnLayoutChangeListener(this);
                }
            });
            // Posted so the jump happens after the scroll view has processed the new children. It
            // is used only on the first fill, when the requested story is among the rebuilt views.
            if (selected != null && firstTime) {
                final View view = selected;
                mScrollView.post(new Runnable() {
                    public void run() {
                        mScrollView.scrollTo(0, view.getTop());
                    }
                });
            }
        } else {
            // Flipper mode. The current page's slug id and in-page scroll position are captured,
            // mScripts is rebuilt under the same skip and off-air rules, and the page index is
            // then set again from the slug id.
            mFlipperLayout.setVisibility(View.VISIBLE);
            mScroller.setVisibility(View.GONE);
            ArrayList<String> oldPrevious = new ArrayList<String>();
            int offset = 0;
            // The offset is read from the scroll view around the on-screen buffer, but only if the
            // off-screen buffer is attached.
            if (mOffScreen != null && mOffScreen.getParent() != null) {
                offset = ((View) mOnScreen.getParent()).getScrollY();
            }
            // Collects the parent slug ids of pages from the start up to the current one. Pages
            // with empty ids are skipped, and the loop stops at the current index only when that
            // page has an id.
            for (int i = 0; i < mScripts.size(); i++) {
                if (!Utility.isEmptyString(mScripts.get(i).getParentSlugId())) {
                    oldPrevious.add(mScripts.get(i).getParentSlugId());
                    if (i == mCurrentPageIndex) {
                        break;
                    }
                }
            }
            mBuffer2.removeAllViews();
            mBuffer1.removeAllViews();
            mScripts.clear();
            offAir = false;
            for (int i = 0; i < slugs.size(); i++) {
                Slug s = slugs.get(i);
                if (getActivity() == null) {
                    break;
                }
                if (!s.isSkip() && !offAir) {
                    if (s.getStory() != null) {
                        Script story_script = s.getStory().getScript(getActivity(), s);
                        if (story_script != null) {
                            story_script.setParentSlug(s);
                            mScripts.add(story_script);
                            if (s.getStory() != null && s.getStory().getStoryType() != null && s.getStory().getStoryType().equals("OFFAIR")) {
                                offAir = true;
                            }
                        }
                    }
                }
            }
            boolean found = false;
            // The most recent id that still exists sets mCurrentPageIndex. If the current page's
            // own id is gone, offset is reset to 0 so the earlier page opens at its top. If no id
            // matches, the index is left as it was.
            for (int outerLoop = oldPrevious.size() - 1; outerLoop >= 0; outerLoop--) {
                String previousID = oldPrevious.get(outerLoop);
                for (int i = 0; i < mScripts.size(); i++) {
                    if (previousID.equals(mScripts.get(i).getParentSlugId())) {
                        mCurrentPageIndex = i;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
                offset = 0;
            }
            // Page 0 also preloads page 1 into the off-screen buffer. Any other index fills only
            // the on-screen buffer, and flips load the pages next to it on demand.
            if (mCurrentPageIndex == 0) {
                View view;
                if (mScripts.size() > 1) {
                    view = mScripts.get(0).getPresenterView(mPrompterElements);
                    scaleTextViews((ViewGroup) view, fontSize);
                    mOnScreen.addView(view);
                    View view1 = mScripts.get(1).getPresenterView(mPrompterElements);
                    scaleTextViews((ViewGroup) view1, fontSize);
                    mOffScreen.addView(view1);
                } else if (mScripts.size() == 1) {
                    view = mScripts.get(0).getPresenterView(mPrompterElements);
                    scaleTextViews((ViewGroup) view, fontSize);
                    mOnScreen.addView(view);
                }
            } else {
                if (mScripts.size() > mCurrentPageIndex) {
                    View view = mScripts.get(mCurrentPageIndex).getPresenterView(mPrompterElements);
                    scaleTextViews((ViewGroup) view, fontSize);
                    mOnScreen.addView(view);
                } else if (mScripts.size() == 1) {
                    View v = mScripts.get(0).getPresenterView(mPrompterElements);
                    scaleTextViews((ViewGroup) v, fontSize);
                    mOnScreen.addView(v);
                }
            }
            // After a refresh the reader keeps the in-page offset they had. Otherwise
            // scrollYViewFlipper from the launching intent is used.
            final int flipperScrollY;
            if (mFillAfterRefresh) {
                mFillAfterRefresh = false;
                flipperScrollY = offset;
            } else {
                flipperScrollY = scrollYViewFlipper;
            }

            // The scroll is applied once, after layout, so the page height is known. The listener
            // then removes itself.
            mViewFlipperScrollViewOnScreeon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    mViewFlipperScrollViewOnScreeon.setScrollY(flipperScrollY);
                    mViewFlipperScrollViewOnScreeon.removeOnLayoutChangeListener(this);
                }
            });
        }
    }


    /**
     * The mode icon shows vertical arrows while paging and horizontal arrows while in list mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.presenter, menu);
        mErrorLogger.setMenu(menu);
        MenuItem mi = menu.findItem(R.id.action_switchmode);
        if (mModeScrollLeftRight) {
            mi.setIcon(R.drawable.ic_action_icons_arrows_vertical);
        } else {
            mi.setIcon(R.drawable.ic_action_icons_arrows_horizontal);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_autoscroll:
                startAutoScrolling();
                return true;
            case R.id.action_change_size:
                NumberPickerDialog dialog = new NumberPickerDialog();
                // After the dialog changes the level, the pixel size is recalculated and applied
                // at once to every text view under mContainer.
                dialog.setOnChangeListener(() -> {

                    textSize = mPres.getInt(getResources().getString(R.string.pref_key_presenter_text_size), getResources().getInteger(R.integer.presenter_default_text_size));
                    int size = (MIN_VALUE + STEP * textSize);
                    scaleTextViews(mContainer, size);
                });
                dialog.show(getFragmentManager(), "NumberPickerDialog");
                return true;
            case R.id.action_delay:
                OctopusApplication.bus.post(new DelayTimerClickEvent());
                return true;
            case R.id.action_fullscreen:
                if (getActivity() != null) {
                    // Inside FullScreenPresenter this action goes back. Anywhere else it opens
                    // FullScreenPresenter with the rundown id, the page, both scroll positions and
                    // the auto-scroll state, using the same keys onCreate reads from the intent.
                    if (activity instanceof FullScreenPresenter) {
                        activity.onBackPressed();
                    } else {

                        Intent intent = new Intent(getActivity(), FullScreenPresenter.class);
                        intent.putExtra(ARG_ITEM_ID, mRundownID);
                        intent.putExtra(STORY_SELECTED, mCurrentPageIndex);
                        intent.putExtra(STORY_SCROLLED_FLIPPER, mViewFlipperScrollViewOnScreeon.getScrollY());
                        intent.putExtra(STORY_SCROLLED_SCROLLER, mScrollView.getScrollY());
                        intent.putExtra(AUTO_SCROLLING, autoScrolling);
                        activity.startActivity(intent);
                    }
                }
                return true;

            case R.id.action_refresh:
                // The animated icon keeps running until one of the refresh finish paths stops it
                // and resets it to frame 0.
                item.setIcon(mUpdateDrawable);
                mUpdateDrawable.start();
                refreshView(null);
                return true;
            case R.id.action_switchmode:
                // The field is toggled before switchMode is called, because fillView reads the
                // field; switchMode itself only saves the value to preferences.
                mModeScrollLeftRight = !mModeScrollLeftRight;
                if (mModeScrollLeftRight) {
                    item.setIcon(R.drawable.ic_action_icons_arrows_vertical);
                } else {
                    item.setIcon(R.drawable.ic_action_icons_arrows_horizontal);
                }
                switchMode(mModeScrollLeftRight);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Single-story counterpart of refreshView. It fetches Common.get().story by id, and the
     * NullPointerException branch covers a null shared story.
     */
    private void refreshStoryView(final FullScreenPresenter.IRefreshCallback callback) {
        mUpdateInProgress = true;
        mFillAfterRefresh = true;
        try {
            OctopusApplication.get().getNetworkHandler().getStory(Common.get().story.getGlobalId(),
                    new JSONObjectResponse() {

                        @Override
                        public void onResponse(long id, JSONObject response) {
                            if (callback != null) {
                                callback.onRefreshFinished();
                            }
                            try {
                                Story story = new Story();
                                story.parseJson(response.getJSONObject("result"));
                                // Replaces the shared story with the fetched one before rebuilding
                                // the view.
                                Common.get().story = story;
                                fillViewSingleStory();
                                stopRefreshAndDrawable();
                            } catch (Exception e) {
                                Log.e("StoryPresenter", e.getMessage());
                                stopRefreshAndDrawable();
                            }
                        }

                        @Override
                        public void onError(long id, VolleyError error) {
                            stopRefreshAndDrawable();
                            if (callback != null) {
                                callback.onRefreshFinished();
                            }
                        }

                    }, "StoryPresenterFragment");
        } catch (JSONException e) {
            Log.e("StoryPresenter", e.getMessage());
            stopRefreshAndDrawable();
            if (callback != null) {
                callback.onRefreshFinished();
            }
        } catch (NullPointerException e) {
            Log.e("StoryPresenter", "Story is null " + e.getMessage());
            stopRefreshAndDrawable();
            if (callback != null) {
                callback.onRefreshFinished();
            }
        }
    }

    /**
     * Shared reset for the refreshStoryView paths: it stops the icon, shows its first frame, and
     * clears both refresh flags.
     */
    private void stopRefreshAndDrawable() {
        mUpdateDrawable.stop();
        mUpdateDrawable.selectDrawable(0);
        mUpdateInProgress = false;
        mFillAfterRefresh = false;
    }

    /**
     * Public entry point. When a rundown id is present the whole rundown is refreshed; otherwise
     * only the shared single story is.
     */
    public void refresh(final FullScreenPresenter.IRefreshCallback callback) {
        if (mRundownID != null && !mRundownID.isEmpty()) {
            refreshView(callback);
        } else {
            refreshStoryView(callback);
        }
    }

    /**
     * Same as the change-size menu action, but the dialog is skipped when no fragment manager is
     * available.
     */
    public void changeTextSize() {
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.setOnChangeListener(() -> {
            textSize = mPres.getInt(getResources().getString(R.string.pref_key_presenter_text_size),
                    getResources().getInteger(R.integer.presenter_default_text_size));
            int size = (MIN_VALUE + STEP * textSize);
            scaleTextViews(mContainer, size);
        });
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "NumberPickerDialog");
        }
    }

    /**
     * Does nothing if auto-scroll is already running. With a delay, the countdown overlay and the
     * scroll timer each wait delay seconds, running side by side.
     */
    public void startAutoScrolling() {
        if (autoScrolling) {
            return;
        }
        if (delay > 0) {
            relDelayOverlay.setVisibility(View.VISIBLE);
            preparingStart = true;
            // Example: delay 3 gives a 4000 ms countdown that ticks once per second. When a tick
            // shows 1, the overlay is hidden 900 ms later, and preparingStart is cleared when the
            // countdown finishes.
            new CountDownTimer((delay + 1) * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    int secondsUntilFinished = (int) (millisUntilFinished / 1000);
                    txtTimer.setText("" + secondsUntilFinished);
                    if (secondsUntilFinished == 1) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                relDelayOverlay.setVisibility(View.GONE);
                            }
                        }, 900);
                    }
                }

                public void onFinish() {
                    preparingStart = false;
                }
            }.start();
        }
        OctopusApplication.bus.post(new AutoScrollStartEvent());
        autoScrolling = true;

        if (mScrollHandler != null) {
            mScrollHandler.removeCallbacks(runnable);
        }
        // Cancels any previous timer. A cancelled Timer cannot be reused, so a new one is created
        // below.
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            mScrollTimer.purge();
        }
        mScrollTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mScrollHandler.post(runnable);
            }
        };
        // The timer thread only posts the step, so the scrolling itself happens on the Handler's
        // thread. Example: speed 1 gives a 100 ms period (about 30 px per second), and speed 91
        // gives 10 ms. Timer requires a positive period, so speed must stay at 100 or below.
        mScrollTimer.schedule(timerTask, (delay * 1000), 101 - speed);
    }

    /**
     * Saves mode to preferences and rebuilds the view. The mode shown is the one in
     * mModeScrollLeftRight, so callers set that field first.
     */
    public void switchMode(boolean mode) {
        mPrefs.edit().putBoolean(getActivity().getResources().getString(R.string.presenter_mode_pref_key), mode).apply();
        fillView(false);
    }

    /**
     * A right-to-left swipe moves to the next higher page index, and a left-to-right swipe moves
     * to a lower one.
     */
    @Override
    public void onRightToLeftSwipe() {
        flipPrevious();
        super.onRightToLeftSwipe();
    }

    @Override
    public void onLeftToRightSwipe() {
        flipNext();
        super.onLeftToRightSwipe();
    }

    /**
     * Loads the rundown for the given or current id from the database and rebuilds the view.
     * onSetData does the same load without rebuilding.
     */
    @Override
    public void onChange(Bundle args) {
        if (args != null) {
            mRundownID = args.getString(ARG_ITEM_ID);
        }
        mRundown = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler().getRundown(mRundownID);
        fillView(false);

    }

    @Override
    public void onSetData(Bundle args) {
        if (args != null) {
            mRundownID = args.getString(ARG_ITEM_ID);
        }
        mRundown = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler().getRundown(mRundownID);
    }

    /**
     * Swaps the buffer and scroll-view references together, so the on-screen scroll view always
     * wraps the on-screen buffer.
     */
    private void switchBuffers() {
        LinearLayout temp = mOffScreen;
        mOffScreen = mOnScreen;
        mOnScreen = temp;
        ScrollView tempSv = mViewFlipperScrollViewOffScreeon;
        mViewFlipperScrollViewOffScreeon = mViewFlipperScrollViewOnScreeon;
        mViewFlipperScrollViewOnScreeon = tempSv;
    }

    /**
     * Steps back one page. The target script is loaded into the off-screen buffer, scaled, and
     * swapped on screen at scroll 0, then slides in from the left. At index 0 it only disables
     * mPrev.
     */
    private void flipNext() {
        if (!AnimIsRunning) {
            if (mCurrentPageIndex - 1 >= 0 && mCurrentPageIndex < mScripts.size()) {
                mCurrentPageIndex = mCurrentPageIndex - 1;
                mOffScreen.removeAllViews();
                mOffScreen.addView(mScripts.get(mCurrentPageIndex).getPresenterView(mPrompterElements));
                int fontSize = (MIN_VALUE + STEP * textSize);
                scaleTextViews(mOffScreen, fontSize);
                switchBuffers();
                mViewFlipperScrollViewOnScreeon.scrollTo(0, 0);
                mFlipper.setInAnimation(in_left_right);
                mFlipper.setOutAnimation(out_left_right);
                mFlipper.showNext();
                mNext.setEnabled(true);
            } else {
                // This branch is also taken when the index lies outside mScripts.
                mPrev.setEnabled(false);
            }
        }
    }

    /**
     * Steps forward one page the same way, sliding in from the right. On the last page it only
     * disables mNext.
     */
    private void flipPrevious() {
        if (!AnimIsRunning) {
            if (mCurrentPageIndex + 1 < mScripts.size()) {
                mCurrentPageIndex = mCurrentPageIndex + 1;
                mOffScreen.removeAllViews();
                mOffScreen.addView(mScripts.get(mCurrentPageIndex).getPresenterView(mPrompterElements));
                int fontSize = (MIN_VALUE + STEP * textSize);
                scaleTextViews(mOffScreen, fontSize);
                switchBuffers();
                mViewFlipperScrollViewOnScreeon.scrollTo(0, 0);
                mFlipper.setInAnimation(in_right_left);
                mFlipper.setOutAnimation(out_right_left);
                mFlipper.showPrevious();
                mPrev.setEnabled(true);
            } else {
                mNext.setEnabled(false);
            }
        }
    }

    /**
     * Walks the view tree depth-first and sets every TextView to size pixels, except those tagged
     * "noscale". Untagged views are scaled too.
     */
    private void scaleTextViews(ViewGroup root, int size) {
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            if (root.getChildAt(i) instanceof ViewGroup) {
                scaleTextViews((ViewGroup) root.getChildAt(i), size);
            } else {
                if (root.getChildAt(i) instanceof TextView) {
                    TextView myTextView = (TextView) root.getChildAt(i);
                    if (myTextView.getTag() != null) {
                        if (!myTextView.getTag().equals("noscale")) {
                            myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                            myTextView.setText(myTextView.getText(), TextView.BufferType.SPANNABLE);
                        }
                    } else {
                        myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                        myTextView.setText(myTextView.getText(), TextView.BufferType.SPANNABLE);
                    }
                    myTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));
                }
            }
        }
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onPinchStart() {
    }

    @Override
    public void onPinchEnd() {
    }

    @Override
    public void onPinchToZoom(float scale) {
    }

    /**
     * Clears AnimIsRunning at the end of an outgoing flip animation. The two subclasses only call
     * up to this behaviour.
     */
    class OutListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            AnimIsRunning = false;
        }
    }

    class RightLeftListener extends OutListener {
        @Override
        public void onAnimationEnd(Animation arg0) {
            super.onAnimationEnd(arg0);
        }
    }

    class LeftRightListener extends OutListener {
        @Override
        public void onAnimationEnd(Animation arg0) {
            super.onAnimationEnd(arg0);
        }
    }

    /**
     * Sets AnimIsRunning when an incoming flip animation starts, which blocks new flips until the
     * outgoing animation ends.
     */
    class InListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation arg0) {
            AnimIsRunning = true;
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
        }
    }


    /**
     * Registers on the bus only while the fragment is resumed, so the auto-scroll and delay events
     * are received only while it is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus = OctopusApplication.bus;
        bus.register(this);
    }

    /**
     * Saves speed and delay for the next onCreate and unregisters from the bus, pairing with the
     * registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferencesHelper.putSharedPreferencesInt(activity, "autoscroll_speed", speed);
        SharedPreferencesHelper.putSharedPreferencesInt(activity, "autoscroll_delay", delay);
        if (bus != null) {
            bus.unregister(this);
        }
    }

    /**
     * Also runs for the stop event this fragment posts from its own touch listener while it is
     * registered. The timer is cancelled, and a later start creates a new one.
     */
    @Subscribe
    public void autoScrollStopped(AutoScrollStopEvent event) {
        autoScrolling = false;
        mScrollHandler.removeCallbacks(runnable);
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            mScrollTimer.purge();
        }
    }

    /**
     * During the start countdown only the value is kept; the timer started by startAutoScrolling
     * picks up the new speed only at its next restart. While stopped only the value is kept.
     * Otherwise the timer restarts with no initial delay.
     */
    @Subscribe
    public void autoScrollSpeedChanged(AutoScrollSpeedEvent event) {
        speed = event.getSpeed();
        if (preparingStart || !autoScrolling) {

            return;
        }
        mScrollHandler.removeCallbacks(runnable);
        mScrollTimer.cancel();
        mScrollTimer.purge();
        mScrollTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mScrollHandler.post(runnable);
            }
        };
        // Restarts the timer with no initial delay at the new period. For example, speed 51 gives
        // ticks every 50 ms.
        mScrollTimer.schedule(timerTask, 0, 101 - speed);
    }

    /**
     * Stores the delay. It applies the next time auto-scroll starts.
     */
    @Subscribe
    public void autoScrollDelayChanged(DelayTimerSetEvent event) {
        delay = event.getValue();
    }

    @Override
    public void onStop() {
        if (mNetworkHandler != null) {
            mNetworkHandler.cancelTask(TAG, false);
        }
        // A cancelled request runs no callback, so the refresh state is reset here.
        mUpdateInProgress = false;
        mFillAfterRefresh = false;
        if (mUpdateDrawable != null) {
            mUpdateDrawable.stop();
            mUpdateDrawable.selectDrawable(0);
        }
        super.onStop();
    }
}
