package com.alvovan.lib.shelf;

import android.view.View;

/**
 * Feeds a GameCreatorGrid: the cells, the grid shape and the moves a drag makes.
 */
public interface DragDropGridAdapter {

    public int itemCount();

    /**
     * Builds the cell at index. A cell that can be dragged calls listener.onLongClick with the
     * whole cell view.
     */
    public View view(int index, View.OnLongClickListener listener);

    public int rowCount();

    public int columnCount();

    public void setItemPosition(int itemOldPosition, int itemNewPosition);

    public boolean shouldMoveItemAtIndex(int index);
}
