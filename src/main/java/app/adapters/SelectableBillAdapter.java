/*
 * A BillAdapter over Waypoint items, built from a context, the item list and a checkable flag.
 */
package app.adapters;

import android.content.Context;

import app.data.Waypoint;

import java.util.List;

/**
 * Adds nothing to BillAdapter; the arguments pass straight through.
 */
public class SelectableBillAdapter extends BillAdapter {
    public SelectableBillAdapter(Context context, List<Waypoint> items, boolean checkable) {
        super(context, items, checkable);
    }
}
