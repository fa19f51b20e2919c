/*
 * Shows a small anchored popover with three engine choices and passes the tapped choice to a
 * listener supplied by the caller. showPopover builds the popover from its layout, sizes it and
 * shows it next to the given view. It then wires each option row so the listener hears the choice
 * before the popover dismisses itself. The Done row only dismisses it, and the returned
 * PopoverView lets the caller keep or dismiss it.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.Utils;

public class ChooseEnginePopover {

    /**
     * One of these callbacks fires per option tap, before the popover is dismissed; the Done row
     * calls none of them.
     */
    public interface ChooseEngineListener {
        public void questionSelected();

        public void readingSelected();

        public void puzzleSelected();
    }

    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, final ChooseEngineListener listener) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.choose_engine_popover_layout);

        // The size is given in dp and converted to pixels, so 250 by 150 dp scales with screen
        // density.
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250, activity), (int) Utils.convertDpToPixel(150, activity)));

        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.question_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener must be non-null; it is notified first, and only then is the
                // popover dismissed.
                listener.questionSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.reading_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.readingSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.puzzle_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.puzzleSelected();
                popoverView.dissmissPopover(true);
            }
        });

        // Every delegate callback is empty, so showing and dismissing do nothing extra here.
        popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
            }
        });

        return popoverView;
    }
}
