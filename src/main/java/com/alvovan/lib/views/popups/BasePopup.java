package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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

    protected abstract View getViewForPopup();

    protected void onViewInitialized() {
    }

    public void show() {
        popupShown = true;
        setVisibility(View.VISIBLE);

        willBeShown();

        View view = viewToAnimate();
        if (view == null) {
            didShow();
            return;
        }

        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        animation.addAnimation(new AlphaAnimation(0f, 1f));
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                didShow();
            }
        });
        view.startAnimation(animation);
    }

    private void didShow() {
        onShown();

        if (popupListener != null) {
            popupListener.popupDidAppear(this);
        }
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

        View view = viewToAnimate();
        if (view == null) {
            didHide();
            return;
        }

        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(1f, 0.6f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        animation.addAnimation(new AlphaAnimation(1f, 0f));
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                didHide();
            }
        });
        view.startAnimation(animation);
    }

    private void didHide() {
        setVisibility(View.GONE);

        if (popupListener != null) {
            popupListener.popupDidDisappear(this);
        }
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
