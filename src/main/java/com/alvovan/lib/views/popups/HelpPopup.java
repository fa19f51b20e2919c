/*
 * Shows a modal help popup with a heading, a Done button and a dim backdrop. Done and the back key
 * hide it, while tapping the backdrop only flashes the Done button as a hint. The dim view fades
 * in and out with the popup. The plain show() is blocked, so callers must go through
 * show(Context).
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.Utils;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class HelpPopup extends BasePopup {

    private View doneButton;
    private View dimView;
    private Animation animation;

    private boolean animationStarted = false;
    private Context context;

    public HelpPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.help_popup, null);

        setupDoneButton(view);

        setupDimView(view);

        return view;
    }

    public void setHeading(String headingText) {
        TextView heading = (TextView) findViewById(R.id.newsTextView);
        heading.setText(headingText);
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();

        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        // dimView is set in getViewForPopup, so this relies on the view having been built first.
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();

        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    private void setupDoneButton(View view) {
        View doneButton = view.findViewById(R.id.doneButton);

        Utils.makeButtonSelectable(doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Keeps the local button in the field so flickrDoneButton can animate it later.
        this.doneButton = doneButton;
    }

    private void setupDimView(View view) {
        dimView = view.findViewById(R.id.dim_view);

        dimView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift triggers the flash, and returning true consumes every touch
                // on the backdrop so views beneath it never get it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flickrDoneButton();
                }

                return true;
            }
        });
    }

    // The animationStarted flag ignores taps while the flash runs and is cleared in
    // onAnimationEnd; the animation is loaded once and reused on later taps.
    private void flickrDoneButton() {
        if (!animationStarted) {
            animationStarted = true;

            if (animation == null) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.news_done_fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationStarted = false;
                    }
                });
            }
            doneButton.startAnimation(animation);
        }
    }

    @Override
    public void show() {
        // Always throws, so every caller must use show(Context).
        throw new NoSuchMethodError("Please use show with URL method");
    }

    public void show(Context context) {
        // Keeps the given context in a field before the normal show runs.
        this.context = context;
        super.show();
    }

    @Override
    public boolean onBackPressed() {
        hide();
        return false;
    }
}
