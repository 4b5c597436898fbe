/*
 * Shows a rundown's slugs as a vertical list of media views, stopping after the first off-air
 * story, and keeps that rundown in sync with the server. The rundown is read from the local
 * database by the ID from the fragment arguments, onChange or onSetData, and fillView rebuilds the
 * list from it. When the cached rundown has no slugs, when the refresh action is picked, or on
 * each live-mode tick, refreshView uploads locally modified stories, fetches the rundown, saves
 * it, reloads it from the database and refills the list on the UI thread. mUpdateInProgress and
 * the animated refresh icon mark a running refresh; the success, error and parse-failure paths
 * reset them, and so does onStop.
 */
package cz.lanrito.octopus.fragment;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.FragmentChangeListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Slug;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/*
  Fragment showing the media views of the slugs in a rundown.
 */
public class StoryMediaFragment extends Fragment implements FragmentChangeListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "media_fragment_item_id";
    /**
     * Also used as the request tag for uploadStory and getRundown, which is what lets onStop
     * cancel this fragment's requests with cancelTask(TAG, true).
     */
    private static final String TAG  = "StoryMediaFragment";

    // Activity
    DatabaseHandler mDatabaseHandler;
    /**
     * Set in onCreateView, so it is available before onViewCreated first calls refreshView.
     */
    NetworkHandler mNetworkHandler;
    SharedPreferences mPrefs;
    /**
     * Created in onCreate; it collects refresh exceptions and shows them through checkExceptions,
     * and its negative dialog button clears them.
     */
    ErrorLogger mErrorLogger;

    // Layout
    private LinearLayout mScroller;
    /**
     * Chooses which variant getMediaView builds; orientations other than landscape or portrait
     * leave the previous value.
     */
    private boolean mLandscape;

    // Action bar
    AnimationDrawable mUpdateDrawable;
    /**
     * True from the start of refreshView until its final UI step, an error callback or onStop;
     * live-mode ticks skip refreshing while it is set.
     */
    boolean mUpdateInProgress;
    /**
     * Replaced by refreshes (first the parsed JSON, then the database copy) and by onChange and
     * onSetData; fillView reads its slugs.
     */
    Rundown mRundown;

    // Live mode
    private int mLiveModeDelay;

    /**
     * Both are created only when the live sync delay is positive.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * The key passed to getRundown on the database handler.
     */
    private String mStoryID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mStoryID stays null until onChange or onSetData supplies it.
        if (getArguments() != null) {
            mStoryID = getArguments().getString(ARG_ITEM_ID);
        }

        mErrorLogger = new ErrorLogger(getActivity());
        // The positive button does nothing.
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

        mNetworkHandler = OctopusApplication.get().getNetworkHandler();
        mDatabaseHandler = OctopusApplication.get().getDatabaseHandler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read synchronously during view creation; a null or empty result makes onViewCreated
        // start a network refresh.
        mRundown = OctopusApplication.get().getDatabaseHandler().getRundown(mStoryID);
        View rootView = inflater.inflate(R.layout.fragment_story_media, container, false);
        mScroller = (LinearLayout) rootView.findViewById(R.id.viewScrollLayout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscape = true;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLandscape = false;
        }

        // Runs once after the first layout pass, removing itself first so later layouts don't
        // rebuild the list again.
        mScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mScroller.removeAllViews();
                fillView();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing or empty cached data triggers a refresh; otherwise the cached slugs are shown at
        // once.
        if (mRundown == null || mRundown.getSlugs() == null || mRundown.getSlugs().isEmpty()) {
            refreshView();
        } else {
            fillView();
        }

        setHasOptionsMenu(true);
        mUpdateDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_image_animated);

        // The preference is a string holding a delay in milliseconds for postDelayed; the default
        // "-1", or any value up to 0, turns live mode off. For example "30000" gives a refresh
        // attempt every 30 seconds.
        String liveSyncDelay = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getResources().getString(R.string.pref_key_live_sync_delay), "-1");
        mLiveModeDelay = Integer.parseInt(liveSyncDelay);

        if (mLiveModeDelay > 0) {
            mHandler = new Handler();
            mRunnable = new Runnable() {
                public void run() {
                    if (!mUpdateInProgress) {
                        refreshView();
                    }
                    mHandler.postDelayed(mRunnable, mLiveModeDelay);
                }
            };
            // Calling run directly makes the first tick immediate. If refreshView was already
            // started above, it has set mUpdateInProgress, so this tick only schedules the next
            // one.
            mRunnable.run();
        }
    }

    @Override
    public void onDestroyView() {
        // Without removing the callbacks the runnable would keep rescheduling itself after the
        // view is gone.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDestroyView();
    }

    /**
     * Update scripts and media in current rundown
     */
    private void refreshView() {
        // Set before the thread starts, so a live tick arriving meanwhile already sees it.
        mUpdateInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Local edits are uploaded one by one on this background thread before the rundown
                // is fetched; uploadStory returns its reply directly and can throw
                // ExecutionException.
                ArrayList<Story> modifiedStories = mDatabaseHandler.getModifiedStories();

                if (modifiedStories != null) {
                    for (Story story : modifiedStories) {
                        try {
                            // The script stays locked while uploading; if the reply has no
                            // "result", or an exception occurs, the lock is released.
                            mDatabaseHandler.lockStoryScript(story.getGlobalId());
                            JSONObject jsonStory = mNetworkHandler.uploadStory(story, TAG);
                            if (jsonStory != null && jsonStory.has("result")) {
                                Story serverStory = new Story();
                                serverStory.parseJson(jsonStory.getJSONObject("result"));
                                // The server's version of the story is stored, stamped with the
                                // current time.
                                mDatabaseHandler.updateStoryModified(serverStory, serverStory.getGlobalId(), Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                            } else {
                                mDatabaseHandler.unlockStoryScript(story.getGlobalId());
                            }
                        } catch (JSONException | ExecutionException e) {
                            // A failing story is logged and unlocked, and the loop goes on with
                            // the next one.
                            mErrorLogger.addException(e);
                            mErrorLogger.checkExceptions();
                            mDatabaseHandler.unlockStoryScript(story.getGlobalId());
                        }
                    }
                }
                try {
                    // getRundown can itself throw JSONException, which is handled like a failed
                    // response below.
                    mNetworkHandler.getRundown(mRundown.getGlobalId(), new JSONObjectResponse() {
                        @Override
                        public void onResponse(long duration, JSONObject jsonObject) {
                            if (jsonObject != null) {
                                try {
                                    // The parsed rundown replaces mRundown immediately, and the
                                    // action bar title is renamed before anything is saved.
                                    mRundown = JSONHelper.createRundownFromJSON(jsonObject);
                                    if (getActivity() != null) {
                                        ActionBar actionBar = getActivity().getActionBar();
                                        if (actionBar != null) {
                                            actionBar.setTitle(mRundown.getFormattedName(getActivity()));
                                        }
                                    }

                                    // Saving and reloading run on a separate thread; only the
                                    // final view update is posted to the UI thread.
                                    new Thread(() -> {
                                        try {
                                            if (getActivity() != null) {
                                                // The server's slugs are kept so that, if the
                                                // reloaded database copy has none, the list still
                                                // shows them.
                                                ArrayList<Slug> localSlugs = mRundown.getSlugs();
                                                mDatabaseHandler.saveRundown(mRundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                                mNetworkHandler.resetExtraQueue();
                                                // After this line mRundown holds the database copy,
                                                // not the parsed JSON.
                                                mRundown = mDatabaseHandler.getRundown(mRundown.getGlobalId());
                                                if (mRundown.getSlugs() == null || mRundown.getSlugs().isEmpty()) {
                                                    mRundown.setSlugs(localSlugs);
                                                }

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Rebuild the list, stop the icon animation on its
                                                        // first frame and clear the flag.
                                                        fillView();
                                                        mUpdateDrawable.stop();
                                                        mUpdateDrawable.selectDrawable(0);
                                                        mUpdateInProgress = false;
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            // errors while saving are ignored
                                        }
                                    }).start();
                                } catch (JSONException e) {
                                    // A parse failure is logged and the icon and flag are reset;
                                    // mRundown keeps its earlier value.
                                    mErrorLogger.addException(e);
                                    mErrorLogger.checkExceptions();
                                    mUpdateDrawable.stop();
                                    mUpdateDrawable.selectDrawable(0);
                                    mUpdateInProgress = false;
                                }
                            }
                        }

                        @Override
                        public void onError(long duration, VolleyError volleyError) {
                            // Network errors reset the icon and flag in the same way.
                            mErrorLogger.addException(volleyError);
                            mErrorLogger.checkExceptions();
                            mUpdateDrawable.stop();
                            mUpdateDrawable.selectDrawable(0);
                            mUpdateInProgress = false;
                        }
                    }, TAG);
                } catch (JSONException e) {
                    mErrorLogger.addException(e);
                    mErrorLogger.checkExceptions();
                    mUpdateDrawable.stop();
                    mUpdateDrawable.selectDrawable(0);
                    mUpdateInProgress = false;
                }
            }
        }).start();
    }

    /**
     * Rebuilds the list from scratch: one view per non-skipped slug in order, up to and including
     * the first OFFAIR story. For example, slugs A, B (skipped), C (OFFAIR), D show as A then C.
     * It touches views, so it must run on the UI thread, and it stops early once the fragment is
     * detached.
     */
    final void fillView() {
        mScroller.removeAllViews();
        boolean offAirShown = false;

        for (Slug slug : mRundown.getSlugs()) {

            if (getActivity() == null) {
                break;
            }

            if (!slug.isSkip()) {
                if (!offAirShown) {

                    Script scriptObject = slug.getStory().getScript(getActivity(), slug);
                    scriptObject.setParentSlug(slug);

                    View scriptView = scriptObject.getMediaView(mLandscape);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Each view fills the width, and a bottom margin from the media_item_margin
                    // dimension separates it from the next one.
                    layoutParams.setMargins(0, 0, 0, (int) getActivity().getResources().getDimension(R.dimen.media_item_margin));
                    scriptView.setLayoutParams(layoutParams);

                    mScroller.addView(scriptView);

                    // The off-air view itself is shown; only the slugs after it are left out.
                    if (slug.getStory() != null && slug.getStory().getStoryType() != null &&
                            slug.getStory().getStoryType().equals("OFFAIR")) {
                        offAirShown = true;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.media, menu);
        mErrorLogger.setMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The icon is swapped and animated before the refresh starts; the refresh paths
                // later stop it and select frame 0.
                item.setIcon(mUpdateDrawable);
                mUpdateDrawable.start();
                refreshView();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same one-shot rebuild as in onCreateView; it fires at the next layout, by which time
        // mLandscape below holds the new orientation.
        mScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mScroller.removeAllViews();
                fillView();
            }
        });

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLandscape = false;
        }

        // In landscape the parent RundownTabbedFragment's title row is hidden, otherwise shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
                ((RundownTabbedFragment) getParentFragment()).setTitleLayoutVisibility(View.GONE);
            }
        } else {
            if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
                ((RundownTabbedFragment) getParentFragment()).setTitleLayoutVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        if (mNetworkHandler != null) {
            // Cancels every request tagged with TAG, uploads and rundown fetches alike.
            mNetworkHandler.cancelTask(TAG, true);
        }
        // A cancelled request runs no callback, so the refresh state is reset here.
        mUpdateInProgress = false;
        if (mUpdateDrawable != null) {
            mUpdateDrawable.stop();
            mUpdateDrawable.selectDrawable(0);
        }
        super.onStop();
    }

    @Override
    public void onChange(Bundle arguments) {
        if (arguments != null) {
            mStoryID = arguments.getString(StoryMediaFragment.ARG_ITEM_ID);

        }
        mRundown = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler().getRundown(mStoryID);
        fillView();
    }

    @Override
    public void onSetData(Bundle arguments) {
        if (arguments != null) {
            mStoryID = arguments.getString(StoryMediaFragment.ARG_ITEM_ID);

        }
        mRundown = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler().getRundown(mStoryID);
    }
}
