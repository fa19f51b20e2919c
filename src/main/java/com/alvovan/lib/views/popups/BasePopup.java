package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * Full-size layer holding the view of a popup. prepare() builds and attaches that view;
 * show() and hide() animate viewToAnimate() in and out. The popup stays gone until it is shown and
 * is gone again once hidden.
 */
public abstract class BasePopup extends RelativeLayout {

    private static final long ANIMATION_DURATION = 300;

    public interface PopupListener {
        public void popupDidDisappear(BasePopup popup);

        public void popupDidAppear(BasePopup popup);
    }

    protected View popupView;

    private PopupListener popupListener;

    private boolean popupShown = false;

    public BasePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * Builds the popup's view and attaches it, replacing the one of an earlier call.
     */
    public void prepare() {
        removeAllViews();

        popupView = getViewForPopup();
        addView(popupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        onViewInitialized();
    }

    /**
     * Covers the whole parent and takes itself out of it when it disappears.
     */
    public void addTo(final ViewGroup parent) {
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setListener(new PopupListener() {

            @Override
            public void popupDidDisappear(BasePopup popup) {
                parent.removeView(popup);
            }

            @Override
            public void popupDidAppear(BasePopup popup) {
            }
        });
    }

    protected abstract View getViewForPopup();

    protected void onViewInitialized() {
    }

    public void show() {
        popupShown = true;
        setVisibility(View.VISIBLE);

        willBeShown();

        animatePopup(true, new Runnable() {
            @Override
            public void run() {
                onShown();

                if (popupListener != null) {
                    popupListener.popupDidAppear(BasePopup.this);
                }
            }
        });
    }

    /**
     * Does nothing when the popup is not shown, so a second call while it fades out is ignored.
     */
    public void hide() {
        if (!popupShown) {
            return;
        }
        popupShown = false;

        willBeHidden();

        animatePopup(false, new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);

                if (popupListener != null) {
                    popupListener.popupDidDisappear(BasePopup.this);
                }
            }
        });
    }

    /**
     * Scales and fades viewToAnimate() in or out (staying out at the end), then runs done; at once
     * when there is nothing to animate.
     */
    private void animatePopup(boolean in, final Runnable done) {
        View view = viewToAnimate();
        if (view == null) {
            done.run();
            return;
        }

        float from = in ? 0.6f : 1f;
        float to = in ? 1f : 0.6f;
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        animation.addAnimation(new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f));
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(!in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                done.run();
            }
        });
        view.startAnimation(animation);
    }

    protected void willBeShown() {
    }

    protected void onShown() {
    }

    protected void willBeHidden() {
    }

    protected View viewToAnimate() {
        return popupView;
    }

    /**
     * Returns true when the popup consumed the BACK press. By default it does not, and the caller
     * hides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isPopupShown() {
        return popupShown;
    }

    public void setListener(PopupListener listener) {
        this.popupListener = listener;
    }
}
