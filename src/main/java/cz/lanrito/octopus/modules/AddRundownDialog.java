/*
 * Lists all rundowns from the server as checkable rows and, on OK, subscribes the checked ones and
 * unsubscribes the rest. A row starts checked if the local database marks the rundown subscribed
 * or if its id is in the shared default selection. Each checked row triggers a fetch of the full
 * rundown, which is saved with its local ahead/back value kept and then added to the subscribed
 * list. An unchecked row either only leaves the subscribed list or is also deleted, depending on
 * that ahead/back value. Load errors close the dialog; all errors go to the optional ErrorLogger.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.RundownChangeListener;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddRundownDialog extends DialogFragment {
	private static final String TAG = "AddRundownDialog";
	private NetworkHandler mNetworkHandler;
	private DatabaseHandler mDatabaseHandler;
	private ArrayAdapter<String> mAdapter;
	private AlertDialog.Builder mBuilder;
	private LayoutInflater mLayoutInflater;
	private ListView mList;
	/**
	 * Index i matches list position i, because titles are built from this list in order.
	 */
	private ArrayList<Rundown> mRundowns;
	private ArrayList<String> mTitles;
	private View mView;
	/**
	 * Told after a rundown is saved or deleted; it is not told when only the subscription entry is
	 * removed.
	 */
	private RundownChangeListener mChangeListener;
    /**
     * Optional; while null, errors are dropped.
     */
    private ErrorLogger mErrorLogger;

	public void setOnChangeListener(RundownChangeListener changeListener){
		mChangeListener = changeListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A final local, so the null checks in the callback test the activity as it was when the
		// dialog was created.
		final Context mContext = getActivity();
		// Starts empty so an OK pressed before the response arrives finds no rundowns.
		mRundowns = new ArrayList<Rundown>();
		mTitles = new ArrayList<String>();
		mLayoutInflater = getActivity().getLayoutInflater();
		mView = mLayoutInflater.inflate(R.layout.dialog_rundown_select, null);
		mList = (ListView) mView.findViewById(android.R.id.list);

		// Placeholder adapter over the empty title list; it is replaced once rundowns arrive.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice,
				mTitles);
		mList.setAdapter(mAdapter);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mNetworkHandler = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
		mDatabaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();
		try {
            mNetworkHandler
                    .getAllRundowns(new JSONObjectResponse() {
                                        @Override
                                        public void onResponse(long responseCode, JSONObject response) {
                                            if (mContext != null) {
                                                try {
                                                    mRundowns = JSONHelper.createRundownStructureFromJson(response);
                                                    mTitles = new ArrayList<String>();
                                                    for (Rundown rundown : mRundowns) {
                                                        if (mContext != null) {
                                                            // Each label combines the rundown's formatted name
                                                            // with its channel name.
                                                            mTitles.add(rundown.getFormattedNameWithChannelName(mContext));
                                                        }
                                                    }

                                                    if (mContext != null) {
                                                        // A new adapter is needed because mTitles was
                                                        // reassigned; the old adapter still holds the
                                                        // previous list.
                                                        mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_multiple_choice, mTitles);
                                                    }
                                                    mList.setAdapter(mAdapter);
                                                    // Returns one flag per rundown, in the same order as
                                                    // mRundowns.
                                                    boolean[] subscribedRundowns = mDatabaseHandler.isRundownSubscribed(mRundowns);
                                                    for (int i = 0; i < mRundowns.size(); i++) {
                                                        mList.setItemChecked(i, subscribedRundowns[i]);
                                                    }
                                                    // This pass only adds checks and never clears one: a
                                                    // rundown in the default selection is checked even
                                                    // when it is not subscribed.
                                                    for (int i = 0; i < mRundowns.size(); i++) {
                                                        if (isInDefault(mRundowns.get(i).getGlobalId()))
                                                            mList.setItemChecked(i, true);
                                                    }
                                                    mAdapter.notifyDataSetChanged();

                                                    // The loading placeholder is removed once the list
                                                    // has data.
                                                    LoadingView loadingView = (LoadingView) mView.findViewById(android.R.id.empty);
                                                    if (loadingView != null) {
                                                        LinearLayout parent = (LinearLayout) loadingView.getParent();
                                                        parent.removeView(loadingView);
                                                    }
                                                } catch (JSONException e) {
                                                    // A parse error closes the dialog and logs the raw
                                                    // response.
                                                    if (getDialog() != null) {
                                                        getDialog().dismiss();
                                                    }
                                                    if (mErrorLogger != null) {
                                                        mErrorLogger.addException(e, response.toString());
                                                        mErrorLogger.checkExceptions();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(long responseCode, VolleyError error) {
                                            if (getDialog() != null) {
                                                getDialog().dismiss();
                                            }
                                            if (mErrorLogger != null) {
                                                mErrorLogger.addException(error);
                                                mErrorLogger.checkExceptions();
                                            }
                                        }
                                    }, TAG
                    );
        } catch (JSONException e) {
            if(getDialog() != null) {
                getDialog().dismiss();
            }
            if(mErrorLogger != null) {
                mErrorLogger.addException(e);
                mErrorLogger.checkExceptions();
            }
		}

		mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder.setView(mView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// With no rundowns there is nothing to sync; the loop below then runs zero times.
				if(mRundowns.size()==0){
					dialog.dismiss();
				}
				// Positions checked at click time, including the user's changes to the preset
				// checks.
				final SparseBooleanArray selectedItems = mList.getCheckedItemPositions();

				boolean[] subscribedRundowns = mDatabaseHandler.isRundownSubscribed(mRundowns);
				// The loop bound is the subscribed-flag array, which has one entry per rundown.
				for(int i = 0; i < subscribedRundowns.length; i++) {
					// Positions at or beyond selectedItems.size() are skipped.
					if(i<=selectedItems.size()-1){
						// Every checked row is fetched again, including rundowns that were already
						// subscribed.
						if(selectedItems.get(i) == true) {
	                        try {
	                            mNetworkHandler.getRundown(mRundowns.get(i).getGlobalId(), new JSONObjectResponse() {
                                    @Override
                                    public void onResponse(long requestTime, JSONObject response) {
                                        try {
                                            Rundown rundown = JSONHelper.createRundownFromJSON(response);
                                            // The stored ahead/back value is read before saving so
                                            // the fresh data doesn't replace it.
                                            rundown.setIsAheadBack(mDatabaseHandler.getRundownAheadBack(rundown.getGlobalId()));
                                            mDatabaseHandler.saveRundown(rundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                            // Added to the subscribed list only after the rundown
                                            // is saved.
                                            mDatabaseHandler.addToSubscribedRundowns(rundown.getGlobalId());
                                            if(mChangeListener != null) {
                                                mChangeListener.onRundownsChange();
                                            }
                                        } catch (JSONException e) {
                                            if(mErrorLogger != null) {
                                                mErrorLogger.addException(e, response.toString());
                                                mErrorLogger.checkExceptions();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(long requestCode, VolleyError error) {
                                        if(mErrorLogger != null) {
                                            mErrorLogger.addException(error);
                                            mErrorLogger.checkExceptions();
                                        }
                                    }
                                }, TAG);
	                        } catch (JSONException e) {
	                            if(mErrorLogger != null) {
	                                mErrorLogger.addException(e);
	                                mErrorLogger.checkExceptions();
	                            }
	                        }


						} else {
							// Every unchecked row lands here, including rundowns that were never
							// subscribed. When the stored ahead/back value is 1, the rundown row
							// is kept and only the subscription entry is removed. Any other value
							// deletes the rundown, removes the entry and notifies the listener.
							if (mDatabaseHandler.getRundownAheadBack(mRundowns.get(i).getGlobalId()) == 1) {
								mDatabaseHandler.removeFromSubscribedRundowns(mRundowns.get(i).getGlobalId());
							} else {
								mDatabaseHandler.deleteRundown(mRundowns.get(i));
								mDatabaseHandler.removeFromSubscribedRundowns(mRundowns.get(i).getGlobalId());
								if (mChangeListener != null) {
									mChangeListener.onRundownsChange();
								}
							}
						}
					}

				}

			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel makes no changes; the button closes the dialog by default.
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});

		return mBuilder.create();
	}
	/**
	 * Returns true only when the shared default selection exists and contains this global id; a
	 * null selection counts as no match.
	 */
	public boolean isInDefault(String id){
		if(Common.get().selectedRundownIds == null)
			return false;
	    if (Common.get().selectedRundownIds.contains(id))
	    {
	        return true;
	    }
	    return false;
	}
    public void setErrorLogger(ErrorLogger mErrorLogger) {
        this.mErrorLogger = mErrorLogger;
    }
}
