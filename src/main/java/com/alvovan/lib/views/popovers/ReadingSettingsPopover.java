/*
 * Shows an anchored popover with one tap-to-continue checkbox bound to a reading's
 * MutableActivityType. The box is set from shouldGoNextAfterQuestionFinishPlaying before its
 * listener is attached. Every later toggle, whether from the box or from its row, is written at
 * once through setAdvance.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class ReadingSettingsPopover {

    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, final MutableActivityType reading) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.reading_settings_popover_layout);

        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250, activity), (int) Utils.convertDpToPixel(80, activity)));

        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        final CheckBox checkbox = (CheckBox) popoverView.findViewById(R.id.tap_to_continue_check_box);
        // The box starts as the inverse of shouldGoNextAfterQuestionFinishPlaying, so a reading
        // for which that returns true opens unchecked.
        checkbox.setChecked(!reading.shouldGoNextAfterQuestionFinishPlaying());

        popoverView.findViewById(R.id.tap_to_continue_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap flips the box, which fires the listener below, so both inputs reach
                // setAdvance the same way.
                checkbox.setChecked(!checkbox.isChecked());
            }
        });

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes the new checked state to setAdvance unchanged, so checked means true.
                reading.setAdvance(checkbox.isChecked());
            }
        });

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
