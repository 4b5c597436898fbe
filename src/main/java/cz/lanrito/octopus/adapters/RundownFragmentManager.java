package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import cz.lanrito.octopus.listeners.FragmentChangeListener;

import java.util.ArrayList;

/**
 * Tab manager of the rundown screen. It drives the FragmentTabHost (@android:id/tabhost) of the
 * inflated layout; the tab fragments are created in the given fragment manager inside
 * containerId, and only the current tab has a view.
 */
public class RundownFragmentManager {

    private static final String STATE_CURRENT_TAB = "rundown_fragment_manager_current_tab";

    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private FragmentTabHost mTabHost;

    private ArrayList<String> mTags = new ArrayList<>();
    private ArrayList<Bundle> mArgs = new ArrayList<>();

    public RundownFragmentManager(Context context, FragmentManager fragmentManager, int containerId) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    public void handleCreateView(View view) {
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        mTabHost.setup(mContext, mFragmentManager, mContainerId);
        mTags.clear();
        mArgs.clear();
    }

    public void addTab(String label, String tag, Class<?> clss, Bundle args) {
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(label), clss, args);
        mTags.add(tag);
        mArgs.add(args);
    }

    public void handleViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null && mTabHost != null && savedInstanceState.containsKey(STATE_CURRENT_TAB)) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString(STATE_CURRENT_TAB));
        }
    }

    public void handleDestroyView() {
        mTabHost = null;
    }

    public void handleSaveInstanceState(Bundle outState) {
        if (mTabHost != null) {
            outState.putString(STATE_CURRENT_TAB, mTabHost.getCurrentTabTag());
        }
    }

    /**
     * Hands new arguments to every tab: the current tab reloads and redraws (onChange), the others
     * only reload (onSetData). Tabs not created yet get them through their arguments bundle.
     */
    public void sendArguments(Bundle arguments) {
        String currentTag = mTabHost != null ? mTabHost.getCurrentTabTag() : null;
        for (int i = 0; i < mTags.size(); i++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mTags.get(i));
            if (fragment instanceof FragmentChangeListener) {
                if (mTags.get(i).equals(currentTag)) {
                    ((FragmentChangeListener) fragment).onChange(arguments);
                } else {
                    ((FragmentChangeListener) fragment).onSetData(arguments);
                }
            } else if (mArgs.get(i) != null) {
                mArgs.get(i).putAll(arguments);
            }
        }
    }
}
