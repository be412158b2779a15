/*
 * SimpleItemTouchHelperCallback calls onItemSelected when a drag or swipe begins and onItemClear
 * after the row settles.
 */
package com.seldelia.batex.helper;

/**
 * View holder side of a drag-and-swipe list: told when its row is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
