package cz.lanrito.octopus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.LandingPageActivity;
import cz.lanrito.octopus.modules.NavigationDrawerMenuItem;

/**
 * The landing page's drawer. Its rows are LandingPageActivity.mMenuList, each drawn with the
 * item's own layout; a tap closes the drawer and reports the row position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a row is tapped; position indexes LandingPageActivity.mMenuList.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ArrayAdapter<NavigationDrawerMenuItem> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button of the action bar opens and closes the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The adapter wraps the activity's static list, which is refilled in place, so a notify
        // is enough to show new rows or counts.
        mAdapter = new ArrayAdapter<NavigationDrawerMenuItem>(getActivity(), 0, LandingPageActivity.mMenuList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows use different layouts, so each one is inflated from its item.
                NavigationDrawerMenuItem item = getItem(position);
                View view = inflater.inflate(item.getLayoutResource(), parent, false);

                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());

                // Only the wires row carries an unread count.
                TextView count = view.findViewById(R.id.count);
                if (item.getCount() > 0) {
                    count.setText(String.valueOf(item.getCount()));
                    count.setVisibility(View.VISIBLE);
                } else {
                    count.setVisibility(View.GONE);
                }
                return view;
            }
        };
        drawerListView.setAdapter(mAdapter);

        drawerListView.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            mCallbacks.onNavigationDrawerItemSelected(position);
        });

        return drawerListView;
    }

    /**
     * Connects the fragment to the drawer that holds it.
     *
     * @param fragmentId   id of the fragment's view in the activity layout
     * @param drawerLayout the drawer layout of the activity
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Redraws the rows after the activity has refilled its menu list.
     */
    public void updateDrawer() {
        mAdapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
