/*
 * Callbacks that hand over a Bundle on a fragment change or when data is set.
 */
package cz.lanrito.octopus.listeners;

import android.os.Bundle;

public interface FragmentChangeListener {
    void onChange(Bundle bundle);
    void onSetData(Bundle bundle);
}
