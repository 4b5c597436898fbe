/*
 * Shared pull-to-refresh behaviour for implementers that supply a swipe container, a refresh
 * animation and a refresh action. onRefresh swaps the menu's refresh button icon for the animation
 * and starts it before calling refresh. stopLoading later stops the animation and clears the swipe
 * spinner.
 */
package cz.lanrito.octopus.listeners;

import android.graphics.drawable.AnimationDrawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.lanrito.octopus.R;

public interface SwipeRefreshInterface extends SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout getSwipeContainer();
    AnimationDrawable getRefreshDrawable();

    void refresh();

    default Menu getOptionsMenu() {
        return null;
    }

    @Override
    default void onRefresh() {
        if (getOptionsMenu() != null) {
            MenuItem refreshActionButton = getOptionsMenu().findItem(R.id.action_refresh);
            if (refreshActionButton != null && getRefreshDrawable() != null) {
                refreshActionButton.setIcon(getRefreshDrawable());
                getRefreshDrawable().start();
            }
        }
        refresh();
    }

    default void stopLoading() {
        if (getRefreshDrawable() != null) {
            getRefreshDrawable().stop();
            // Rewinds the animation to its first frame so the icon looks still again.
            getRefreshDrawable().selectDrawable(0);
        }
        if (getSwipeContainer() != null) {
            getSwipeContainer().setRefreshing(false);
        }
    }
}
