package com.seldelia.batex.helper;

/**
 * Adapter side of a drag-and-swipe list: SimpleItemTouchHelperCallback reports moves and
 * dismissals here by adapter position.
 */
public interface ItemTouchHelperAdapter {

    /**
     * An item was dragged from fromPosition over toPosition; true when the adapter moved it.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The item at position was swiped away.
     */
    void onItemDismiss(int position);
}
