/*
 * Wraps a Wire for list display, keeping an expanded flag and a read flag that is copied from the
 * wire in setWire and updated when setWireRead writes to the database.
 */
package cz.lanrito.octopus.objects;

import cz.lanrito.octopus.database.DatabaseHandler;

public class WireWrapper {

    private Wire mWire;
    private boolean mExpanded = false;
    private boolean mRead = false;

    public Wire getWire() {
        return mWire;
    }

    public void setWire(Wire wire) {
        mWire = wire;
        mRead = wire.isRead();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public void setWireRead(DatabaseHandler db, boolean readStatus) {
        // The check uses the wire's own stored flag, not mRead, so a wire that was already read
        // when wrapped is never written again; setWire must be called first.
        if (!mWire.isRead()) {
            db.setWireRead(mWire.getGlobalId(), readStatus);
            mRead = readStatus;
        }
    }

    public void setWireFavorite(final DatabaseHandler db, final boolean favoriteStatus, String modified) {
        db.setWireFavorite(mWire.getGlobalId(), favoriteStatus, modified);
    }

}
