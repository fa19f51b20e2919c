/*
 * Builds a name field with a ScrollView below it, and fills the Cells group inside the scroll view
 * from the adapter; notifyDataSetChanged is the one place cells are created. Every cell's tag must
 * be a PhotoViewWrapper, which this grid observes; taps and deletes reach update and go on to
 * GameEdit or the click listener. onLongClick and dispatchTouchEvent share the drag state: the
 * first lifts a cell, the second moves it and, on release, asks indexAt for the target and calls
 * adapter.setItemPosition before rebuilding. While a drag is running, update ignores cell reports.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.shelf.GameCreatorGridAdapter.PhotoViewWrapper;
import com.alvovan.lib.utils.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * The creator's photo grid: the game name field on top and, below it, one cell per item of the
 * adapter in a scrolling grid. Cell taps and delete buttons arrive through each cell's
 * PhotoViewWrapper. A long press on a movable cell starts a drag; dropping it on another movable
 * cell moves the item there.
 */
public class GameCreatorGrid extends RelativeLayout implements Observer, View.OnLongClickListener {

    /**
     * Gets selections and deletions of photo cells; a tap on the add-photo cell goes to
     * clickListener instead.
     */
    public interface GameEdit {
        public void selectPhoto(MutablePhoto photo, View selectedView);

        public void deletePhoto(MutablePhoto photo);
    }

    private EditText editText;
    private ScrollView scrollView;
    /**
     * Child order matches adapter indices, and onLongClick and indexAt rely on that.
     */
    private Cells cells;
    private DragDropGridAdapter adapter;
    private GameEdit gameAction;
    private View.OnClickListener clickListener;
    private boolean editMode = false;

    // The cell being dragged, its index, and the touch-down point the drag is measured from.
    private View dragView;
    /**
     * -1 means no drag; it is set together with dragView and cleared together with it.
     */
    private int dragFrom = -1;
    /**
     * Taken on every ACTION_DOWN outside a drag, in this view's coordinates, so the drag offset is
     * measured from where the finger first went down for the long press.
     */
    private float downX;
    private float downY;

    public GameCreatorGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        // The generated id lets the scroll view's BELOW rule refer to the name field.
        editText.setId(View.generateViewId());
        editText.setSingleLine(true);
        editText.setHint("Game name");
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scrollView = new ScrollView(context);
        cells = new Cells(context);
        // WRAP_CONTENT lets the height from Cells.onMeasure decide how far the grid scrolls.
        scrollView.addView(cells, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, editText.getId());
        addView(scrollView, lp);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * The grid is rebuilt at once; a null adapter leaves it empty.
     */
    public void setAdapter(DragDropGridAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    public void setGameAction(GameEdit gameAction) {
        this.gameAction = gameAction;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Edit mode shows the delete button of every photo cell.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Only the delete buttons are refreshed; the cells are not rebuilt.
        for (int i = 0; i < cells.getChildCount(); i++) {
            updateDeleteButton((PhotoViewWrapper) cells.getChildAt(i).getTag());
        }
    }

    /**
     * Rebuilds every cell from the adapter.
     */
    public void notifyDataSetChanged() {
        // The old wrappers are unhooked before their views go, so a stale cell can no longer call
        // update.
        for (int i = 0; i < cells.getChildCount(); i++) {
            ((Observable) cells.getChildAt(i).getTag()).deleteObserver(this);
        }
        cells.removeAllViews();
        // The dragged view was just removed, so the drag is dropped.
        dragView = null;
        dragFrom = -1;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.itemCount(); i++) {
            // The grid passes itself as the long-click listener, so onLongClick receives the whole
            // cell.
            View cell = adapter.view(i, this);
            PhotoViewWrapper wrapper = (PhotoViewWrapper) cell.getTag();
            wrapper.addObserver(this);
            updateDeleteButton(wrapper);
            cells.addView(cell);
        }
    }

    private void updateDeleteButton(PhotoViewWrapper wrapper) {
        // The add-photo cell never shows a delete button, even in edit mode.
        wrapper.deleteView.setVisibility(editMode && !wrapper.isAddPhotoView() ? View.VISIBLE : View.GONE);
    }

    /**
     * A cell reports a tap (SELECTED) or its delete button (DELETE); the state is only valid during
     * this call.
     */
    @Override
    public void update(Observable observable, Object tag) {
        PhotoViewWrapper wrapper = (PhotoViewWrapper) observable;
        if (!isEnabled() || dragView != null) {
            return;
        }
        View cell = null;
        // Finds the view that owns the wrapper; cell stays null if none does and is passed on as
        // null.
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i).getTag() == wrapper) {
                cell = cells.getChildAt(i);
            }
        }
        // After a delete the whole grid is rebuilt, even when no GameEdit is set.
        if (wrapper.currentState == GameCreatorGridAdapter.State.DELETE) {
            if (gameAction != null) {
                gameAction.deletePhoto((MutablePhoto) tag);
            }
            notifyDataSetChanged();
        } else if (wrapper.currentState == GameCreatorGridAdapter.State.SELECTED) {
            if (wrapper.isAddPhotoView()) {
                if (clickListener != null) {
                    clickListener.onClick(cell);
                }
            } else if (gameAction != null) {
                gameAction.selectPhoto((MutablePhoto) tag, cell);
            }
        }
    }

    /**
     * Long press on a cell: it is lifted and follows the finger until the touch ends.
     */
    @Override
    public boolean onLongClick(View cell) {
        int index = cells.indexOfChild(cell);
        // The adapter decides which cells can be lifted; returning true consumes the long press.
        if (!isEnabled() || index < 0 || !adapter.shouldMoveItemAtIndex(index)) {
            return false;
        }
        dragView = cell;
        dragFrom = index;
        cell.setAlpha(0.7f);
        cell.setScaleX(1.1f);
        cell.setScaleY(1.1f);
        // Raises the cell above its neighbours, e.g. 16 px at density 2.
        cell.setTranslationZ(Utils.convertDpToPixel(8, getContext()));
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled grid consumes every touch, so no child sees any of it.
            return true;
        }
        if (dragView == null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            }
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // Finger down at (100, 200) and now at (160, 230): the cell is shifted by (60, 30).
            dragView.setTranslationX(event.getX() - downX);
            dragView.setTranslationY(event.getY() - downY);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The pressed child gets a cancel, so the press ends without a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // Only ACTION_UP picks a target; a cancel always puts the cell back.
            int to = event.getActionMasked() == MotionEvent.ACTION_UP ? indexAt(event.getX(), event.getY()) : -1;
            int from = dragFrom;
            View view = dragView;
            // The drag state is cleared before the adapter is called, so the grid has left drag
            // mode whatever the move does.
            dragView = null;
            dragFrom = -1;
            // Dropping outside the cells, on the cell's own place or on a cell that cannot move
            // puts the cell back unchanged.
            if (to >= 0 && to != from && adapter.shouldMoveItemAtIndex(to)) {
                adapter.setItemPosition(from, to);
                notifyDataSetChanged();
            } else {
                // Undoes every property that onLongClick and the moves changed.
                view.setAlpha(1f);
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setTranslationZ(0);
            }
            break;
        default:
            break;
        }
        // During a drag every event is consumed; children only get the cancel sent above.
        return true;
    }

    /**
     * The cell index under a point of this view, or -1 outside the cells.
     */
    private int indexAt(float x, float y) {
        // Moves the point into Cells coordinates: y 500, scroll view top 80, scrollY 300 and cells
        // top 0 give cy 720.
        float cx = x - scrollView.getLeft() + scrollView.getScrollX() - cells.getLeft();
        float cy = y - scrollView.getTop() + scrollView.getScrollY() - cells.getTop();
        // cellWidth is 0 until the first measure, and this check avoids dividing by it.
        if (cx < 0 || cy < 0 || cx >= cells.getWidth() || cells.cellWidth == 0) {
            return -1;
        }
        // With 3 columns, cellWidth 200, cellHeight 178, cx 450 and cy 400, this gives row 2,
        // column 2, index 8.
        int index = (int) (cy / cells.cellHeight) * adapter.columnCount() + (int) (cx / cells.cellWidth);
        // Empty places after the last cell in a partly filled row give -1.
        return index < cells.getChildCount() ? index : -1;
    }

    /**
     * Lays the cells out in rows of the adapter's column count; a cell is 4:3 plus a caption line.
     */
    private class Cells extends ViewGroup {
        /**
         * Set in onMeasure and read by onLayout and indexAt.
         */
        int cellWidth;
        int cellHeight;

        Cells(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Without an adapter there is 1 column and 0 rows, so the height is 0.
            int columns = adapter != null ? adapter.columnCount() : 1;
            int rows = adapter != null ? adapter.rowCount() : 0;
            // Integer division: width 1080 in 4 columns gives 270, so the cell height is 202 px
            // plus 28 dp.
            cellWidth = width / columns;
            cellHeight = cellWidth * 3 / 4 + (int) Utils.convertDpToPixel(28, getContext());
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            }
            // The height comes from rowCount alone, so rowCount must cover all items: 7 items in 3
            // columns need 3 rows.
            setMeasuredDimension(width, rows * cellHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int columns = adapter != null ? adapter.columnCount() : 1;
            for (int i = 0; i < getChildCount(); i++) {
                // Cells fill row by row: with 3 columns, i = 5 lands in column 2 of row 1.
                int left = (i % columns) * cellWidth;
                int top = (i / columns) * cellHeight;
                getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
    }
}
