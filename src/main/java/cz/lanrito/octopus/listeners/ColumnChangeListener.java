/*
 * Callback delivering the new list of items after a column change.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.modules.StableArrayAdapterItem;

import java.util.List;

public interface ColumnChangeListener {
    void onColumnChange(List<StableArrayAdapterItem> Items);
}
