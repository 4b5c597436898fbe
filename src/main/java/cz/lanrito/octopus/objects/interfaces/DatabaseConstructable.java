/*
 * Contract for types that fill their own fields from a cursor row and a prefix string.
 */
package cz.lanrito.octopus.objects.interfaces;

import android.database.Cursor;

public interface DatabaseConstructable {

    void constructObject(Cursor c, String prefix);

}
