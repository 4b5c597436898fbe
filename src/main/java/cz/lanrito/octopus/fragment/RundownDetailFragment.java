/*
 * Displays one rundown as a table: it loads the rundown from the local database by its id and
 * renders it with RundownTableAdapter into a TableLayout. It also shows the planned and current
 * durations in a custom action bar view. updateRundown runs on a worker thread: it first uploads
 * locally modified stories, then requests the rundown over the network. The response is saved on
 * another thread, reloaded from the database, and the table is rebuilt on the UI thread. Updates
 * start from the refresh menu item, refresh(), onResume, onChange, column changes, and a repeating
 * Handler task when the live sync delay preference is positive.
 */
package cz.lanrito.octopus.fragment;

import android.app.ActionBar;
import android.content.Intent;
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
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.StoryActivity;
import cz.lanrito.octopus.adapters.RundownTableAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.FragmentChangeListener;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.RundownColumnsDialog;
import cz.lanrito.octopus.modules.StableArrayAdapterItem;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.RundownStyle;
import cz.lanrito.octopus.objects.RundownStyleSolver;
import cz.lanrito.octopus.objects.Slug;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.CustomSwipeRefreshLayout;
import cz.lanrito.octopus.widgets.TwoDimScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Rundown detail screen.
 */
public class RundownDetailFragment extends Fragment implements FragmentChangeListener, SwipeRefreshInterface {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "rundown_detail_item_id";
	/**
	 * Used as the request tag for story uploads and the rundown download, so onStop can cancel
	 * these requests by the same tag.
	 */
	private static final String TAG = "RundownDetailFragment";

	/**
	 * The Rundown this fragment is presenting.
	 */
	private Rundown mCurrentRundown;

	private TwoDimScrollView mScrollLayout;

	private Menu optionsMenu;

	private RundownTableAdapter mAdapter;
	/**
	 * Millisecond timestamp. It is read from preferences in onCreate (0 when never stored),
	 * replaced after each successful download, and passed to the adapter together with the table.
	 */
	private long mLastUpdate;

	private String mRundownId;

	private TableLayout mMainLayout;

	private CustomSwipeRefreshLayout swipeContainer;
	private AnimationDrawable mUpdateDrawable;

	private ViewGroup mContainer;

	private TextView mPlannedDurationText;
	private TextView mCurrentDurationText;
	private TextView mActionBarTitle;

	/**
	 * Delay in milliseconds between live sync runs, because it is passed to postDelayed. A value
	 * of 0 or less means the repeating update is never scheduled.
	 */
	private int mLiveModeDelay = 0;

	/**
	 * Created in onResume when live mode is on. The runnable reposts itself, and onStop and
	 * onDestroyView remove it.
	 */
	private Handler mHandler;
	private Runnable mRunnable;

	private RundownCallback mCallback;

	/**
	 * Set to true at the start of updateRundown and set back to false only in stopLoading. The
	 * live sync runnable checks it so a new update does not start while one is still running.
	 */
	private boolean mUpdateInProgress = false;

	private DatabaseHandler mDatabaseHandler;
	private NetworkHandler mNetworkHandler;

	private ErrorLogger mErrorLogger;

	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public RundownDetailFragment() {
		super();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        mNetworkHandler = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
        mDatabaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();

        mCallback = new RundownCallback();

        if (getArguments() != null) {
            // Load the rundown specified by the fragment arguments.
            if (getArguments().containsKey(ARG_ITEM_ID)) {
                mRundownId = getArguments().getString(ARG_ITEM_ID);
            }
        }

        // The custom view holds the title and both duration texts. The duration texts stay hidden
        // until setUpAdapter fills them in.
        ActionBar actionBar = getActivity().getActionBar();
        if (!getResources().getBoolean(R.bool.use_extended_rundown_title)) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.rundown_action_bar_durations);
        View customView = actionBar.getCustomView();
        mPlannedDurationText = (TextView) customView.findViewById(R.id.rundown_ab_planned_duration);
        mCurrentDurationText = (TextView) customView.findViewById(R.id.rundown_ab_current_duration);
        mActionBarTitle = (TextView) customView.findViewById(R.id.rundown_ab_title);

        mPlannedDurationText.setVisibility(View.GONE);
        mCurrentDurationText.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Seeds mLastUpdate so the table can show the stored timestamp before any download has
        // finished.
        mLastUpdate = prefs.getLong(getActivity().getResources().getString(R.string.pref_key_last_update_timestamp), 0);

        if (mErrorLogger == null) {
            mErrorLogger = new ErrorLogger(getActivity());
        }

        // On the error dialog, the negative button discards the collected exceptions and the
        // positive button does nothing.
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This animated drawable becomes the refresh menu icon while an update runs. stopLoading
		// stops it and shows frame 0 again.
		mUpdateDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.loading_image_animated, requireContext().getTheme());
		mAdapter = new RundownTableAdapter(getActivity());

		// mMainLayout is already set here, because onCreateView runs before onViewCreated.
		mAdapter.setLastUpdate(mLastUpdate, mMainLayout);
	}

	@Override
	public void onDestroyView() {
		// Removes any pending live sync run so it cannot start an update after the view is gone.
		if (mHandler != null && mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}

		super.onDestroyView();
	}

	/**
	 * Does nothing when no rundown id is set. Otherwise it reads the stored rundown, starts a
	 * network update, and, when a local copy exists, renders it right away so the table shows data
	 * before the download finishes.
	 */
	private void buildRundown() {
		if (!Utility.isEmptyString(mRundownId)) {
			mCurrentRundown = mDatabaseHandler.getRundown(mRundownId);
			updateRundown();

			if (mCurrentRundown != null) {
				if (mAdapter != null && getActivity() != null) {
					// Records this rundown as recently opened, using its global id.
					Utility.markRundownAsRecent(getActivity(), mCurrentRundown.getGlobalId());

					ActionBar actionBar = getActivity().getActionBar();
					if (actionBar != null && !getResources().getBoolean(R.bool.use_extended_rundown_title)) {
						actionBar.setTitle(mCurrentRundown.getFormattedName(getActivity()));
						mActionBarTitle.setText(mCurrentRundown.getFormattedName(getActivity()));
					}

					setUpAdapter();
				}
			} else {
				updateRundown();
			}
		}
	}

	/**
	 * Uploads modified stories first, so the rundown downloaded afterwards already contains those
	 * changes. The whole sequence runs off the UI thread, and the download callbacks do their own
	 * thread switching.
	 */
	private void updateRundown() {
		mUpdateInProgress = true;

		Thread updateRundowns = new Thread(() -> {
			// The upload step runs only when a rundown is already loaded. On a first load, only
			// the download happens.
			if (mCurrentRundown != null) {
				ArrayList<Story> modifiedStories = mDatabaseHandler.getModifiedStories();

				if (modifiedStories != null) {
					for (Story story : modifiedStories) {
						try {
							// Each story script is locked before its upload. If the server returns
							// a "result", the parsed server copy is stored with the current time
							// as its modification time. In every other case, including JSON or
							// execution errors, the lock is released so the story can be edited
							// again.
							mDatabaseHandler.lockStoryScript(story.getGlobalId());

							JSONObject uploadResponse = mNetworkHandler.uploadStory(story, TAG);

							if (uploadResponse != null && uploadResponse.has("result")) {
								Story newStory = new Story();

								newStory.parseJson(uploadResponse.getJSONObject("result"));

								mDatabaseHandler.updateStoryModified(newStory, newStory.getGlobalId(),
										Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
							} else {
								mDatabaseHandler.unlockStoryScript(story.getGlobalId());
							}
						} catch (JSONException | ExecutionException e) {
							mErrorLogger.addException(e);

							mErrorLogger.checkExceptions();

							mDatabaseHandler.unlockStoryScript(story.getGlobalId());
						}
					}
				}
			}

			// download the rundown
			try {
				// The request carries TAG, so onStop can cancel it.
				mNetworkHandler.getRundown(mRundownId, new JSONObjectResponse() {
					@Override
					public void onResponse(long reg, final JSONObject response) {
						if (response != null) {
							try {
								Rundown updatedRundown = JSONHelper.createRundownFromJSON(response);

								if (mAdapter != null) {
									// The downloaded rundown replaces the current one only when
									// their global ids match. A response for another id leaves
									// mCurrentRundown unchanged.
									if (mCurrentRundown != null && mCurrentRundown.getGlobalId().equals(updatedRundown.getGlobalId())) {
										mCurrentRundown = updatedRundown;
									}

									if (getActivity() != null) {
										ActionBar actionBar = getActivity().getActionBar();
										if (actionBar != null && !getResources().getBoolean(R.bool.use_extended_rundown_title)) {
											actionBar.setTitle(mCurrentRundown.getFormattedName(getActivity()));
										}
									}

									// Saving runs on its own thread. After saving, the rundown is
									// read back from the database. If the stored copy has no
									// slugs, the slugs from the downloaded copy are put back so
									// the table does not come up empty.
									Thread saveRundownThread = new Thread(() -> {
										ArrayList<Slug> slugs = mCurrentRundown.getSlugs();
										mDatabaseHandler.saveRundown(mCurrentRundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
										mCurrentRundown = mDatabaseHandler.getRundown(mCurrentRundown.getGlobalId());

										if (mCurrentRundown.getSlugs() == null || mCurrentRundown.getSlugs().isEmpty()) {
											mCurrentRundown.setSlugs(slugs);
										}

										if (getActivity() != null) {
											// Table rebuild, spinner reset and the timestamp
											// update all touch views, so they are posted to the UI
											// thread.
											getActivity().runOnUiThread(() -> {
												setUpAdapter();

												stopLoading();

												mLastUpdate = System.currentTimeMillis();

												if (mAdapter != null) {
													mAdapter.setLastUpdate(mLastUpdate, mMainLayout);
												}
											});
										}
									});

									saveRundownThread.start();
								}
							} catch (JSONException e) {
								mErrorLogger.addException(e);

								stopLoading();

								mErrorLogger.checkExceptions();
							}
						}
					}

					@Override
					public void onError(long reg, VolleyError error) {
						mErrorLogger.addException(error);
						stopLoading();
						mErrorLogger.checkExceptions();
					}
				}, TAG);
			} catch (JSONException e) {
				mErrorLogger.addException(e);
				stopLoading();
				mErrorLogger.checkExceptions();
			}
		});

		updateRundowns.start();
	}

	/**
	 * Ends any visible loading state: the swipe spinner, the animated menu icon, and the
	 * in-progress flag that gates live sync.
	 */
	@Override
	public void stopLoading() {
		swipeContainer.setRefreshing(false);
		mUpdateDrawable.stop();
		mUpdateDrawable.selectDrawable(0);

		mUpdateInProgress = false;
	}

	/**
	 * Rebuilds the whole table and the two duration labels. For example, slugs totalling 1,860,000
	 * ms against a planned 1,800,000 ms give a difference of 60,000 ms, so no minus sign is added
	 * and the yellow-on-positive colors are used. With 1,680,000 ms of slugs the difference is
	 * -120,000 ms, so "-" is prepended and the negative colors are chosen.
	 */
	private void setUpAdapter() {
		if (getActivity() == null) {
			return;
		}

		// The adapter adds rows to mMainLayout, so the old rows are removed first to keep them
		// from piling up.
		mMainLayout.removeAllViews();
		mAdapter.setRundown(mCurrentRundown, mMainLayout, mCallback);

		long slugsDuration = mAdapter.getSlugsDuration();
		long rundownDuration = mCurrentRundown.getDuration().getMillis();

		mPlannedDurationText.setText(Utility.convertDurationTimestampToString(rundownDuration));

		long difference = (slugsDuration - rundownDuration);
		String negativeSign = (difference < 0) ? "-" : "";

		mCurrentDurationText.setText(negativeSign + Utility.convertDurationTimestampToString(difference));

		if (difference < 0) {
			mCurrentDurationText.setTextColor(getResources().getColor(R.color.akcent_color_black));
			mCurrentDurationText.setBackgroundColor(getResources().getColor(R.color.duration_negative_background));
		} else {
			mCurrentDurationText.setTextColor(getResources().getColor(R.color.akcent_color_yellow));
			mCurrentDurationText.setBackgroundColor(getResources().getColor(R.color.duration_positive_background));
		}

		mCurrentDurationText.setVisibility(View.VISIBLE);
		mPlannedDurationText.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rundown_detail, container, false);

		mMainLayout = (TableLayout) rootView.findViewById(R.id.rundown_detail_mainlayout);
		mScrollLayout = (TwoDimScrollView) rootView.findViewById(R.id.rundown_two_dim_scroll);

		// The container is kept so onConfigurationChanged can wait for its next layout pass.
		mContainer = container;

		swipeContainer = rootView.findViewById(R.id.rundown_detail_swipe_container);

		// Swipe refresh gestures on the container are delivered to this fragment.
		swipeContainer.setOnRefreshListener(this);

		adjustTitleConfiguration();

		return rootView;
	}

	/**
	 * In landscape it reads the rundown from the database by mRundownId, hides the parent tab
	 * fragment's title layout, and shows the name with the channel name in the action bar view.
	 * This expects the id to match a stored rundown. In portrait the parent's layout is shown
	 * again and the action bar text is cleared.
	 */
	private void adjustTitleConfiguration() {
		// in landscape show the rundown name in the action bar instead of the parent's title layout
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Rundown aRundown = mDatabaseHandler.getRundown(mRundownId);

			String rundownName = aRundown.getFormattedNameWithChannelName(getActivity());

			if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
				((RundownTabbedFragment) getParentFragment()).setTitleLayoutVisibility(View.GONE);
			}

			mActionBarTitle.setText(rundownName);
		} else {
			if (getParentFragment() != null && getParentFragment() instanceof RundownTabbedFragment) {
				((RundownTabbedFragment) getParentFragment()).setTitleLayoutVisibility(View.VISIBLE);
			}

			mActionBarTitle.setText("");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept for getOptionsMenu and is also handed to the error logger.
		optionsMenu = menu;

		// The error logger is created either here or in onCreate, whichever runs first, and both
		// then share that one instance.
		if (mErrorLogger == null) {
			mErrorLogger = new ErrorLogger(getActivity());
		}

		mErrorLogger.setMenu(menu);
		inflater.inflate(R.menu.rundow_detail, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh: {
				// The refresh icon is replaced by the animation until stopLoading stops it.
				item.setIcon(mUpdateDrawable);
				mUpdateDrawable.start();
				updateRundown();
				return true;
			}
			case R.id.action_show_columns: {
				// The dialog lists the columns in the style solver's sorted order. The name column
				// is marked disabled so the dialog cannot hide or change it.
				RundownColumnsDialog dialog = new RundownColumnsDialog();
				dialog.show(getFragmentManager(), "Rundows_columns_dialog");

				List<StableArrayAdapterItem> checkedItems = new ArrayList<>();
				for (RundownStyle style : RundownStyleSolver.getInstance().getArrSortedItems()) {
					StableArrayAdapterItem columnItem = new StableArrayAdapterItem();
					columnItem.setSelected(style.getVisible());
					columnItem.setName(style.getCaption());
					columnItem.setTag(style.getKey());
					columnItem.setDisabled(style.getCellType() == RundownStyle.CellType.NAME);

					checkedItems.add(columnItem);
				}

				dialog.setChecked(checkedItems);
				// A column's new order is its index in the returned list, so the item at index 2
				// gets order 2. Keys with no matching style copy are skipped. After the solver is
				// updated, the table is rebuilt from scratch.
				dialog.setOnColumnChangeListener(changedItems -> {
					List<RundownStyle> styles = new ArrayList<>();
					RundownStyleSolver styleSolver = RundownStyleSolver.getInstance();

					for (int i = 0; i < changedItems.size(); i++) {
						StableArrayAdapterItem changedItem = changedItems.get(i);
						RundownStyle style = styleSolver.getStyleCopyForKey(changedItem.getTag());

						if (style != null) {
							style.setOrder(i);
							style.setVisible(changedItem.isSelected());
							styles.add(style);
						}
					}

					styleSolver.updateColumnsVisibilityAndOrder(styles);

					// restart rundown view
					mMainLayout.removeAllViews();
					buildRundown();
				});

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// wait until the layout is loaded
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				buildRundown();
			}
		});

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mScrollLayout != null) {
				mScrollLayout.setLandscape(true);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mScrollLayout != null) {
				mScrollLayout.setLandscape(false);
			}
		}

		adjustTitleConfiguration();
	}

	@Override
	public void onChange(Bundle args) {
		// Switches to another rundown when an id is supplied, and otherwise rebuilds the current
		// one.
		if (args != null && args.containsKey(ARG_ITEM_ID)) {
			mRundownId = args.getString(ARG_ITEM_ID);
		}

		mMainLayout.removeAllViews();

		buildRundown();
	}

	@Override
	public void onSetData(Bundle args) {
		if (args != null && args.containsKey(ARG_ITEM_ID)) {
			mRundownId = args.getString(ARG_ITEM_ID);
		}

		mCurrentRundown = mDatabaseHandler.getRundown(mRundownId);
	}

	@Override
	public AnimationDrawable getRefreshDrawable() {
		return mUpdateDrawable;
	}

	@Override
	public SwipeRefreshLayout getSwipeContainer() {
		return swipeContainer;
	}

	@Override
	public Menu getOptionsMenu() {
		return optionsMenu;
	}

	@Override
	public void refresh() {
		updateRundown();
	}

	@Override
	public void onStop() {
		// Cancel Download Tasks
		if (mNetworkHandler != null) {
			// Cancels the upload and download requests tagged with TAG.
			mNetworkHandler.cancelTask(TAG, false);
		}

		if (mLiveModeDelay > 0 && mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The table is rebuilt each time the fragment resumes, which also starts a network update.
		mMainLayout.removeAllViews();

		buildRundown();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The preference must hold an integer string, because parseInt throws on anything else. A
		// missing value gives -1, which disables live mode.
		mLiveModeDelay = Integer.parseInt(prefs.getString(getResources().getString(R.string.pref_key_live_sync_delay), "-1"));

		if (mLiveModeDelay > 0) {
			mHandler = new Handler();

			// Skips a run while an update is in progress but always reposts itself. When an id is
			// set, buildRundown has just set the flag, so the immediate first run usually only
			// schedules the next one.
			mRunnable = () -> {
				if (!mUpdateInProgress) {
					updateRundown();
				}

				mHandler.postDelayed(mRunnable, mLiveModeDelay);
			};

			mRunnable.run();
		}
	}

	/**
	 * Row click contract: the story's global id and the row position.
	 */
	public interface OnRowClicked {
		void onRowClicked(String globalId, int position);
	}

	/**
	 * Passed to the adapter for row clicks. It ignores unknown ids and story types that are not
	 * clickable. Otherwise it records the selected story id in the Common singleton and opens
	 * StoryActivity with the rundown id, the story id and the row position.
	 */
	public class RundownCallback implements OnRowClicked {
		@Override
		public void onRowClicked(String storyId, int position) {
			Story selectedStory = mDatabaseHandler.getStoryById(storyId);

			if (selectedStory != null) {
				if (!Utility.storyTypeIsClickable(selectedStory.getStoryType())) {
					return;
				}

				Common.get().selectedStoryId = selectedStory.getGlobalId();

				Intent i = new Intent(getActivity(), StoryActivity.class);

				i.putExtra("rundown_globalId", mRundownId);
				i.putExtra("story_globalId", selectedStory.getGlobalId());
				i.putExtra("storySelected", position);

				if (getActivity() != null) {
					getActivity().startActivity(i);
				}
			}
		}
	}
}
