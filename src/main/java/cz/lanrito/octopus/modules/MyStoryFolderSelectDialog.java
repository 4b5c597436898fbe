/*
 * Shows a full-screen chooser of story folders and reports the chosen one to a SendItemListener.
 * The list starts with a fixed "Private" entry, then the recent folders from Utility, then a
 * "Select..." entry. Choosing "Select..." replaces the list with the server's folders, fetched
 * through the application's NetworkHandler while a loading view is shown. Picking any other entry
 * hands it to the delegate, records it as recent and closes the dialog. Fetch or parse errors go
 * to the optional ErrorLogger and then close the dialog.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.MyStoryFolderAdapter;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.MyStoryFolder;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStoryFolderSelectDialog extends DialogFragment {
	private static final String TAG = MyStoryFolderSelectDialog.class.getSimpleName();
	
	private ArrayAdapter<MyStoryFolder> mAdapter;
	private SendItemListener mDelegate = null;
	private ErrorLogger mErrorLogger = null;
	private LoadingView mLoadingView = null;
	/**
	 * Parent layout that the loading view is detached from and re-attached to, so the loading view
	 * is visible only while a server fetch runs.
	 */
	private LinearLayout mLoadingViewParrent = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_mystory_select, null);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		
		// Sets the theme that getTheme() returns to the builder below, so it has to run before the
		// builder is made.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		mAdapter = new MyStoryFolderAdapter(getActivity(), R.layout.layout_my_story_folder, new ArrayList<MyStoryFolder>());
		
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		mLoadingViewParrent = (LinearLayout) mLoadingView.getParent();
		// Detached straight away so the loading view appears only during a fetch;
		// displayServerSelection adds it back and both fetch callbacks remove it again.
		mLoadingViewParrent.removeView(mLoadingView);
		
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyStoryFolder folder = mAdapter.getItem(position);
				if (folder == null)
					return;
				
				// The "Select..." entry does not close the dialog; it swaps the adapter contents
				// for the server folders.
				if (folder.getType() == MyStoryFolder.MyStoryFolderType.SELECT_FROM_SERVER)
					displayServerSelection();
				else {
					if (mDelegate != null)
						mDelegate.onSendItem(folder);
					// Recorded after the delegate is told; recentFolderSet ignores entries that
					// lack an ID or a name.
					recentFolderSet(folder);
					dismiss();
				}
			}
			
		});
		
		displayBasicSelection();
		
		return new AlertDialog.Builder(getActivity(), getTheme())
				.setView(view)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDelegate != null)
							mDelegate.onCanceled();
						dismiss();
					}
					
				})
				.setOnKeyListener(
						new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Acting only on ACTION_UP means one press cancels once, even
								// though its key-down event also reaches this listener. Returning
								// false leaves the event unconsumed.
								if ((keyCode == KeyEvent.KEYCODE_BACK) &&
						        	    (event.getAction() == KeyEvent.ACTION_UP)) {
									if (mDelegate != null)
										mDelegate.onCanceled();
									dismiss();
						        }
								return false;
							}
						}
				)
				.setCancelable(false)
				.create();
	}
	
	public void setErrorLogger(ErrorLogger logger) {
		mErrorLogger = logger;
	}
	
	public void setDelegate(SendItemListener delegate) {
		mDelegate = delegate;
	}
	
	private void displayBasicSelection() {
		mAdapter.clear();
		mAdapter.add(new MyStoryFolder("Private", null, MyStoryFolder.MyStoryFolderType.SEND_ITEM));
		mAdapter.addAll(Utility.myStoryRecentFolderGetAll());
		mAdapter.add(new MyStoryFolder("Select...", null, MyStoryFolder.MyStoryFolderType.SELECT_FROM_SERVER));
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void displayServerSelection() {
		NetworkHandler nh = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
		
		// The adapter is emptied as the loading view is shown, so the local entries disappear
		// until the server list arrives.
		mLoadingViewParrent.addView(mLoadingView);
		mAdapter.clear();
		
		try {
			nh.getStoryFolders(new JSONObjectResponse() {
				
				@Override
				public void onResponse(long id, JSONObject response) {
					List<MyStoryFolder> folders = new ArrayList<MyStoryFolder>();
					try {
						JSONArray array = response.getJSONArray("result");
						for (int i = 0; i < array.length(); i++)
							folders.add(new MyStoryFolder(array.getJSONObject(i)));
					} catch (JSONException e) {
						solveError(e, response.toString());
					}
					
					// Orders folders by name without regard to case, e.g. "alpha", "Beta",
					// "gamma".
					Collections.sort(folders, new Comparator<MyStoryFolder>() {

						@Override
						public int compare(MyStoryFolder lhs, MyStoryFolder rhs) {
							return lhs.getFolderName().compareToIgnoreCase(rhs.getFolderName());
						}
					});
					
					mAdapter.addAll(folders);
					mLoadingViewParrent.removeView(mLoadingView);
					mAdapter.notifyDataSetChanged();
				}
				
				@Override
				public void onError(long id, VolleyError error) {
					mLoadingViewParrent.removeView(mLoadingView);
					solveError(error);
				}
			}, TAG);
		} catch (JSONException e) {
			// Thrown while the request is being built, in which case neither callback runs.
			solveError(e);
		}
	}
	
	private void solveError(final Exception error) {
		if (mErrorLogger != null) {
			mErrorLogger.addException(error);
			mErrorLogger.checkExceptions();
		}
		dismiss();
	}
	
	private void solveError(final Exception error, final String message) {
		if (mErrorLogger != null) {
			mErrorLogger.addException(error, message);
			mErrorLogger.checkExceptions();
		}
		dismiss();
	}
	
	private void recentFolderSet(MyStoryFolder folder) {
		if (folder == null || folder.getFolderID() == null || folder.getFolderName() == null)
			return;
		
		Utility.myStoryRecentFolderAdd(folder);
	}
	
	/**
	 * Result callbacks: onSendItem receives the chosen folder, and onCanceled fires on the cancel
	 * button or the back key.
	 */
	public interface SendItemListener {
		public void onSendItem(final MyStoryFolder folder);
		
		public void onCanceled();
	}
}
