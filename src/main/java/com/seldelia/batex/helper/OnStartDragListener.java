/*
 * Needed because long-press dragging is off in SimpleItemTouchHelperCallback, so a drag starts
 * only when asked for explicitly.
 */
package com.seldelia.batex.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a row ask for a drag to start, e.g. when its sort handle is touched.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
