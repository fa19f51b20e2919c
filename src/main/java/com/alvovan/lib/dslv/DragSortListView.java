/*
 * Wraps any adapter that is set in an inner adapter that can hide one row and fade the dragged
 * row, and handles touches before the list sees them. A down on a visible drag handle starts a
 * drag. Each move walks the dragged index toward the finger one row at a time. Up or cancel
 * reports the start and end indices to the drop listener. The touch code and the inner adapter
 * share dragPosition and the hidden index, and every change to either is followed by
 * notifyDataSetChanged so the visible rows are bound again.
 */
package com.alvovan.lib.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvovan.lib.R;

/**
 * A ListView whose rows can be reordered by dragging their drag_handle view (while drag is
 * enabled) and removed by tapping their click_remove view. A removed row is hidden at once and
 * the RemoveListener is told; the row stays hidden until the adapter reports a change or a new
 * adapter is set.
 */
public class DragSortListView extends ListView {

    public interface DragListener {
        public void drag(int from, int to);
    }

    public interface DropListener {
        public void drop(int from, int to);
    }

    public interface RemoveListener {
        public void remove(int which);
    }

    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;
    private HidingAdapter hidingAdapter;

    // Row being dragged (its current index) and the index it started from; -1 when not dragging.
    private int dragPosition = -1;
    private int dragStart = -1;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters the old wrapper from its adapter, so changes in that adapter no longer reset
        // hidden or notify this list.
        if (hidingAdapter != null) {
            hidingAdapter.release();
        }
        hidingAdapter = adapter != null ? new HidingAdapter(adapter) : null;
        // A drag in progress is dropped without calling the drop listener.
        dragPosition = -1;
        super.setAdapter(hidingAdapter);
    }

    /**
     * A touch that starts on a row's drag handle drags that row; the list itself neither scrolls
     * nor clicks during the drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            int position = pointToPosition(x, y);
            // While a row is hidden, list positions after it are one less than the wrapped
            // adapter's indices, and no drag can start.
            if (dragEnabled && position != INVALID_POSITION && hidingAdapter.hidden < 0) {
                // Children are numbered from the first visible row: list position 7 with first
                // visible 5 is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.drag_handle);
                if (handle != null && handle.getVisibility() == View.VISIBLE) {
                    Rect rect = new Rect();
                    handle.getHitRect(rect);
                    // getHitRect gives bounds in the handle's parent coordinates, and this moves
                    // them into the list's coordinates, where x and y are.
                    offsetDescendantRectToMyCoords((View) handle.getParent(), rect);
                    if (rect.contains(x, y)) {
                        dragStart = position;
                        dragPosition = position;
                        // Rebinding draws the picked row at half alpha, and returning true keeps
                        // the down from the superclass, so it starts no scroll or click.
                        hidingAdapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragPosition >= 0) {
                // Probing at the horizontal centre means only the finger's height picks the row.
                int target = pointToPosition(getWidth() / 2, y);
                if (target == INVALID_POSITION) {
                    // When the finger is off every row, a point above the list snaps to the first
                    // visible row and one below it to the last; a point anywhere else, such as a
                    // divider, keeps the current index.
                    target = y < 0 ? getFirstVisiblePosition() : (y > getHeight() ? getLastVisiblePosition() : dragPosition);
                }
                // One step per row crossed, so the listener sees neighbour swaps only.
                while (dragPosition != target) {
                    // Dragging from 2 to a finger over row 5 calls drag(2,3), drag(3,4),
                    // drag(4,5), with a rebind after each.
                    int next = dragPosition + (target > dragPosition ? 1 : -1);
                    if (dragListener != null) {
                        dragListener.drag(dragPosition, next);
                    }
                    dragPosition = next;
                    hidingAdapter.notifyDataSetChanged();
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragPosition >= 0) {
                int from = dragStart;
                int to = dragPosition;
                // These are cleared before the rebind, so the dropped row is drawn opaque again.
                // Starting at 2 and ending at 5 gives drop(2,5), and a drag back to its start
                // still reports drop(2,2).
                dragPosition = -1;
                dragStart = -1;
                hidingAdapter.notifyDataSetChanged();
                if (dropListener != null) {
                    dropListener.drop(from, to);
                }
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void removeRow(int which) {
        // which is an index into the wrapped adapter, as map gave it. The row stays hidden until
        // the wrapped adapter reports a change.
        hidingAdapter.hidden = which;
        hidingAdapter.notifyDataSetChanged();
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    /**
     * Shows the given adapter's rows, less the hidden one, marks the dragged row and wires each
     * row's remove view.
     */
    private class HidingAdapter extends BaseAdapter {
        final ListAdapter adapter;
        int hidden = -1;
        /**
         * Clears hidden before passing each notice to the list, so the next bind uses unshifted
         * positions.
         */
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                hidden = -1;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                hidden = -1;
                notifyDataSetInvalidated();
            }
        };

        HidingAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        private int map(int position) {
            // With hidden 2, positions 0 and 1 stay as they are and position 2 becomes 3. getCount
            // is one less, so the last position maps to the wrapped adapter's last index.
            return hidden >= 0 && position >= hidden ? position + 1 : position;
        }

        @Override
        public int getCount() {
            return adapter.getCount() - (hidden >= 0 ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(map(position));
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(map(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int which = map(position);
            View row = adapter.getView(which, convertView, parent);
            // Alpha is set both ways because a recycled convertView may still carry the faded
            // value.
            row.setAlpha(position == dragPosition ? 0.5f : 1f);
            View remove = row.findViewById(R.id.click_remove);
            if (remove != null) {
                // A new listener on every bind makes a recycled row's remove view remove the item
                // it shows now.
                remove.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeRow(which);
                    }
                });
            }
            return row;
        }
    }
}
