/*
 * Shows the server's wire folders as a checkable list and, on OK, brings local and server
 * subscriptions in line with the user's choices. onCreateDialog builds the list and calls
 * loadFolders, which fills mFolders asynchronously, sorted by full name, and checks each row from
 * the folder's subscribed flag. The OK handler walks mFolders by position, so list row i must stay
 * the same folder as mFolders entry i. For each changed folder, folderStatusChanged sends the
 * subscribe or unsubscribe request and then saves or deletes the local row. On failure it restores
 * the local status and reports to the optional ErrorLogger.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.CategoryChangeListener;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCategoryDialog extends DialogFragment {
    /**
     * Tag passed with every network request this dialog sends.
     */
    private static final String TAG = MyStoryFolderSelectDialog.class.getSimpleName();
	/**
	 * Optional; while null, every logError call does nothing.
	 */
	private ErrorLogger mErrorLogger = null;
    /**
     * Told after a subscribe or unsubscribe has been stored locally.
     */
    private CategoryChangeListener mDelegate = null;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Replaced as a whole by loadFolders; stays empty until the response arrives.
	 */
	private List<WireFolder> mFolders = new ArrayList<WireFolder>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Starts empty; loadFolders fills it once the folder list is received.
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_checked_view, new ArrayList<String>());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wirefolder_select, null);
		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		final DatabaseHandler databaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Asynchronous: the dialog is built and can be shown before any folders exist. If OK is
		// pressed first, mFolders is empty and the loop does nothing.
		loadFolders(view, listView);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Read at click time, so it holds the user's toggles on top of the check states
				// set at load.
				final SparseBooleanArray checked = listView.getCheckedItemPositions();
				// Invalidating before the loop and deleting after it brackets the per-folder
				// updates below.
				databaseHandler.invalidateWireFolders();
				for(int i = 0; i < mFolders.size(); i++) {
					// Positions at or beyond checked.size() are skipped.
					if(i<=checked.size()-1){
						// The local status is updated either way, so deleteWireFolders keeps the row.
						// Only a changed subscription sends a request.
						databaseHandler.updateWireFolderStatus(mFolders.get(i).getGlobalId());
						// isSubscribed is the server's state from load time. Only a row the user
						// toggled differs from it; for example, subscribed true and checked false
						// sends an unsubscribe.
						if(mFolders.get(i).isSubscribed() != checked.get(i)) {
							folderStatusChanged(checked, i);
						}
					}
				}
				// Runs after all updates have been made, while the network requests started above
				// may still be pending.
				databaseHandler.deleteWireFolders();
			}
		}).setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

    public void setErrorLogger(ErrorLogger logger) {
        this.mErrorLogger = logger;
    }
    public void setDelegate(CategoryChangeListener delegate) {
        this.mDelegate = delegate;
    }
    /**
     * Each exception is handed to the logger and checked immediately rather than batched.
     */
    private void logError(Exception exception) {
        if(mErrorLogger != null) {
            mErrorLogger.addException(exception);
            mErrorLogger.checkExceptions();
        }
    }
    private void logError(Exception exception, String message) {
        if(mErrorLogger != null) {
            mErrorLogger.addException(exception, message);
            mErrorLogger.checkExceptions();
        }
    }
    /**
     * getDialog() can be null, so the dismiss is guarded.
     */
    private void dismissDialog() {
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }
    private void onCategoryChange() {
        if(mDelegate != null) {
            mDelegate.onCategoryChange();
        }
    }
    /**
     * Both the network error path and a JSONException, whether thrown while sending or while
     * parsing, close the dialog rather than leave the loading view on screen.
     */
    private void loadFolders(final View view, final ListView listView) {
		final NetworkHandler networkHandler = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
        final Context ctx = OctopusApplication.getAppContext();
        try {
            networkHandler.getWireFolders(new JSONObjectResponse() {
                @Override
                public void onResponse(long responseCode, JSONObject response) {
                    try {
                        mFolders = JSONHelper.createWireFoldersFromJSON(response);
                        // Sorting must come before the adapter is filled so adapter positions and
                        // mFolders indices match.
                        Collections.sort(mFolders, new Utility.WireFolderFullNameComparator());
                        mAdapter.clear();
                        for (WireFolder folder : mFolders) {
                            mAdapter.add(folder.getFullName());
                        }
                        // Check states are set after the rows are added, so each position exists
                        // when it is checked.
                        for (int i = 0; i < mFolders.size(); i++) {
                            listView.setItemChecked(i, mFolders.get(i).isSubscribed());
                        }
                        mAdapter.notifyDataSetChanged();
                        // The placeholder is looked up again and removed only if still present, so
                        // a repeated response doesn't fail.
                        LoadingView loadingView = (LoadingView) view.findViewById(android.R.id.empty);
                        if (loadingView != null) {
                            LinearLayout parent = (LinearLayout) loadingView.getParent();
                            parent.removeView(loadingView);
                        }
                    } catch (JSONException e) {
                        dismissDialog();
                        // The raw response is logged with the parse error.
                        logError(e, response.toString());
                    }
                }

                @Override
                public void onError(long responseCode, VolleyError error) {
                    dismissDialog();
                    logError(error);
                }
            }, TAG);
        } catch (JSONException e) {
            dismissDialog();
            logError(e);
        }
    }
	/**
	 * Works on the folder at index in mFolders and its checked state at that same position; both
	 * are read once, before the request is sent.
	 */
	private void folderStatusChanged(final SparseBooleanArray checked, final int index) {
		final NetworkHandler networkHandler = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
		final DatabaseHandler databaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();
        final Context ctx = OctopusApplication.getAppContext();
        try {
            final boolean checkedState = checked.get(index);
            final WireFolder originalFolder = mFolders.get(index);
            // The current time goes with the request as its request time.
            networkHandler.subscribeFolder(originalFolder, checkedState, System.currentTimeMillis(), new JSONObjectResponse() {
                @Override
                public void onResponse(long requestTime, final JSONObject response) {
                    // A new subscription needs the full folder data stored locally. An unsubscribe
                    // only removes the local row, by its local id rather than its global id.
                    if (checkedState) {
                        try {
                            networkHandler.getFullWireFolder(mFolders.get(index).getGlobalId(),
                                    new JSONObjectResponse() {
                                        @Override
                                        public void onResponse(long l, JSONObject jsonObject) {
                                            WireFolder fetchedFolder = new WireFolder();
                                            // If parsing fails, nothing is saved and the folder's
                                            // local status is restored.
                                            try {
                                                fetchedFolder = JSONHelper.createWireFolderFromJSON(jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                databaseHandler.updateWireFolderStatus(mFolders.get(index).getGlobalId());
                                                logError(e, String.valueOf(jsonObject));
                                                return;
                                            }
                                            // The stored folder takes the full name from the
                                            // listed folder, so it keeps the same label the user
                                            // saw.
                                            fetchedFolder.setName(originalFolder.getFullName());
                                            databaseHandler.saveWireFolder(fetchedFolder, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                            // Saved through both saveWireFolder overloads, the
                                            // second with its extra flag set to true.
                                            databaseHandler.saveWireFolder(fetchedFolder, true, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                            onCategoryChange();
                                        }

                                        @Override
                                        public void onError(long l, VolleyError volleyError) {
                                            Log.d("Error", volleyError.toString());
                                            // Uses the application context captured at the start
                                            // of the method, not the fragment's activity.
                                            Toast.makeText(ctx, R.string.synchronization_faied, Toast.LENGTH_SHORT).show();
                                            databaseHandler.updateWireFolderStatus(mFolders.get(index).getGlobalId());
                                            logError(volleyError, response.toString());
                                        }
                                    }, TAG, "1970-01-01T01:00:00+01:00");
                        } catch (JSONException e) {
                            // A request that can't be built restores the local status just as a
                            // failed one does.
                            databaseHandler.updateWireFolderStatus(mFolders.get(index).getGlobalId());
                            logError(e, response.toString());
                        }
                    } else {
                        databaseHandler.deleteWireFolder(mFolders.get(index).getId());
                        onCategoryChange();
                    }
				}

				@Override
				public void onError(long requestCode, VolleyError error) {
					// The server rejected or failed the subscription change, so the local status
					// is restored.
					databaseHandler.updateWireFolderStatus(mFolders.get(index).getGlobalId());
                    logError(error);
				}
			}, TAG);
        } catch (Exception e) {
            databaseHandler.updateWireFolderStatus(mFolders.get(index).getGlobalId());
            logError(e);
        }
    }
}
