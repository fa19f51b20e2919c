/*
 * Shows an anchored popover that edits a puzzle's settings in place on the given
 * MutableActivityType. Two checkbox rows and a style radio group first take the puzzle's current
 * values and only then get change listeners, so the starting state is not written back. Each later
 * change writes straight into the puzzle object; nothing is collected or applied on dismiss.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class PuzzleSettingsPopover {

    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, final MutableActivityType puzzle) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.puzzle_settings_popover_layout);

        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250, activity), (int) Utils.convertDpToPixel(160, activity)));

        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        // Free play
        final CheckBox fpCheckbox = (CheckBox) popoverView.findViewById(R.id.free_play_check_box);
        // The box shows the inverse of fun mode: checked means fun mode is off, so a puzzle whose
        // funMode is true opens unchecked.
        fpCheckbox.setChecked(!puzzle.isFunMode());

        popoverView.findViewById(R.id.free_play_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the box, which fires the change listener
                // below, so the row and the box share one write path.
                fpCheckbox.setChecked(!fpCheckbox.isChecked());
            }
        });

        fpCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the box's state after the change (the same value as isChecked) and stores
                // its inverse, keeping checked equal to fun mode off.
                puzzle.setFunMode(!fpCheckbox.isChecked());
            }
        });

        // Easy Puzzle
        final CheckBox epCheckbox = (CheckBox) popoverView.findViewById(R.id.easy_mode_check_box);
        // Also inverted: checked means the shape is hidden, so a puzzle where shouldShowShape is
        // true opens unchecked.
        epCheckbox.setChecked(!puzzle.shouldShowShape());

        popoverView.findViewById(R.id.easy_mode_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                epCheckbox.setChecked(!epCheckbox.isChecked());
            }
        });

        epCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                puzzle.setShowShape(!epCheckbox.isChecked());
            }
        });

        // puzzle style
        RadioGroup styleRadioGroup = (RadioGroup) popoverView.findViewById(R.id.radio_group);

        // Any style other than these two leaves no radio button checked.
        switch (puzzle.getPuzzleStyle()) {
            case STYLE_3D:
                styleRadioGroup.check(R.id.radio_button_3d);
                break;
            case STYLE_FLAT:
                styleRadioGroup.check(R.id.radio_button_2d);
                break;
            default:
                break;
        }

        styleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known button ids change the style; any other id, such as -1 when
                // the group is cleared, leaves the puzzle as it was.
                if (checkedId == R.id.radio_button_3d) {
                    puzzle.setPuzzleStyle(ActivityType.PuzzleStyle.STYLE_3D);
                } else if (checkedId == R.id.radio_button_2d) {
                    puzzle.setPuzzleStyle(ActivityType.PuzzleStyle.STYLE_FLAT);
                }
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
