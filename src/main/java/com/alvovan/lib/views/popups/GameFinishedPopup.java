/*
 * Drives the end-of-game popup: it inflates one of two layouts, shows the score against the
 * perfect score, rates the result as one to three stars and hands button taps to a
 * GameFinishedPopupListener. Preview mode and the game must be set before the view is built, since
 * both are read while inflating; the listener only has to be in place before a button is tapped.
 * setup needs the built view. BasePopup runs the hooks: willBeShown fades in the dim backdrop, and
 * onShown partly fades the stars the result did not earn.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.Utils;

public class GameFinishedPopup extends BasePopup {

    private Game mGame;
    private GameFinishedPopupListener listener;

    private ImageView mEddyImageView;
    private TextView bestResultTextView;
    private TextView resultTextView;
    Typeface normaltypeface;

    private View star2View;
    private View star3View;

    /**
     * Starts at three, so a popup whose perfect score is zero fades no stars in onShown.
     */
    private int resultInStars = 3;

    /**
     * Read only when the view is inflated, so changing it afterwards does not swap the layout
     * already shown.
     */
    private boolean isPreviewMode = false;

    private Context mContext;

    public GameFinishedPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(isPreviewMode ? R.layout.game_finished_edit_popup : R.layout.game_finished_popup, null);

        setupShareButton(view);

        setupLikeButton(view);

        setupNextButton(view);

        setupResultTextView(view);

        setupExitButton(view);

        // The star views are kept here for onShown, and show relies on normaltypeface loaded
        // below, so both need this method to have run first.
        star2View = view.findViewById(R.id.star2ImageView);

        star3View = view.findViewById(R.id.star3ImageView);

        normaltypeface = Typeface.createFromAsset(this.getContext().getAssets(), "font-medium.ttf");

        // Returns only the game_finished_popover child of the inflated tree, not its root.
        return view.findViewById(R.id.game_finished_popover);
    }

    @Override
    protected void onViewInitialized() {
        super.onViewInitialized();
    }

    private void setupShareButton(View view) {
        View shareButton = view.findViewById(R.id.shareButton);

        Utils.makeButtonSelectable(shareButton);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onGameShare(v);
            }
        });
    }

    private void setupLikeButton(View view) {
        final ImageView likeButton = (ImageView) view.findViewById(R.id.likeButton);

        // Runs while the view is built, so mGame must already be set whenever a user is logged in.
        setImageButton(likeButton);

        Utils.getDimmedImageView(likeButton);

        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onGameLike(v);
            }
        });
    }

    private void setImageButton(final ImageView likeButton) {
        // When no one is logged in, the default like image stays. When logged in, the cached
        // profile is used if there is one; otherwise the profile is fetched and checked on
        // success. Failures are ignored and leave the default image, and the image is only ever
        // switched to the liked state, never back.
        if (LoginManager.getInstance().isLoggedIn()) {
            Profile profile = ContentManager.getInstance().getProfile();

            if (profile != null) {
                if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));
                }
            } else {
                ContentManager.getInstance().getProfileFromServer(new RequestListener() {

                    @Override
                    public void onRequestSucceed(Object object) {
                        Profile profile = ContentManager.getInstance().getProfile();
                        if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));
                        }
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {

                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {

                    }
                });
            }
        }
    }

    private void setupNextButton(View view) {
        View nextButton = view.findViewById(R.id.nextButton);

        // The next button may be missing from the inflated layout, so it is wired only when found;
        // the share and exit buttons are used without this check.
        if (nextButton != null) {
            Utils.makeButtonSelectable(nextButton);

            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onGameNext();
                }
            });
        }
    }

    private void setupExitButton(View view) {

        View exitButton = view.findViewById(R.id.exitButton);

        Utils.makeButtonSelectable(exitButton);

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onGameExit();
            }
        });
    }

    private void setupResultTextView(View view) {
        resultTextView = (TextView) view.findViewById(R.id.resultTextView);
        bestResultTextView = (TextView) view.findViewById(R.id.bestTextView);
    }

    /**
     * Must run after the view is built, because it writes to the text views kept there. A
     * pefectResult of zero hides the score block and leaves resultInStars as it was.
     */
    public void setup(int bestResult, int pefectResult, Pair<Integer, Boolean> result) {

        // If a puzzle has no score, hide the score
        if (pefectResult == 0) {
            findViewById(R.id.result_layout).setVisibility(View.INVISIBLE);
            bestResultTextView.setText("");
            resultTextView.setText("");
        } else {
            String perfect = "";

            // The perfect score is added only on screens larger than normal: with best 7 and
            // perfect 10 those screens show "Best: 7 Perfect: 10", and others show "Best: 7".
            if (Utils.isScreenLargerThanNormal(getContext())) {
                perfect = " Perfect: " + pefectResult;
            }

            bestResultTextView.setText("Best: " + bestResult + perfect);

            resultTextView.setText("" + String.valueOf(result.first));

            // A result equal to perfect gives 3 stars, at least half gives 2, and anything lower
            // gives 1. With perfect 10: 10 gives 3, 5 gives 2 (10 >= 10) and 4 gives 1 (8 < 10). A
            // score of 12 also gives 2, since only exact equality earns 3.
            if (result.first.intValue() == pefectResult) {
                resultInStars = 3;
            } else if (result.first.intValue() * 2 >= pefectResult) {
                resultInStars = 2;
            } else {
                resultInStars = 1;
            }

            // result.second marks a new best score; it swaps in the best-score message, resizes it
            // and runs its fade animation.
            if (result.second) {
                Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.best_score_ever_fadeout);
                TextView textView = (TextView) findViewById(R.id.wellDoneTextView);
                textView.setText(R.string.best_score_ever);
                // getTextSize is in pixels; the size is scaled by screen class and converted back
                // to sp because setTextSize(float) takes sp. For example, 30 px becomes 20 px on
                // normal or large screens and 24 px on extra-large ones, and any other larger
                // screen keeps 30 px.
                float textSizeInPixels = textView.getTextSize();
                if (!Utils.isScreenLargerThanNormal(getContext())) {
                    textSizeInPixels = textSizeInPixels / 1.5f;
                } else {
                    if (Utils.isLargeScreen(getContext())) {
                        textSizeInPixels = textSizeInPixels / 1.5f;
                    } else if (Utils.isExtraLargeScreen(getContext())) {
                        textSizeInPixels = textSizeInPixels * 0.8f;
                    }
                }
                float textSizeInSp = Utils.pixelsToSp(getContext(), textSizeInPixels);
                Log.d("setup", "setup textView.getTextSize()" + textView.getTextSize() + " textSizeInSp" + textSizeInSp);
                textView.setTextSize(textSizeInSp);
                textView.startAnimation(anim1);
            }
        }
    }

    @Override
    public void show() {

        // Needs normaltypeface, which getViewForPopup loads, so the view must already be built.
        Utils.setTypefaceToAllObject(bestResultTextView, normaltypeface);

        super.show();
    }

    public void setListener(GameFinishedPopupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();

        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);

        popupView.findViewById(R.id.dim_view).startAnimation(fadein);
    }

    @Override
    protected void onShown() {
        super.onShown();

        // One star fades both star3 and star2, two stars fade only star3, and three fade none.
        if (resultInStars < 3) {
            star3View.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout));
        }

        if (resultInStars < 2) {
            star2View.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout));
        }
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    public interface GameFinishedPopupListener {
        public void onGameShare(View v);

        public void onGameLike(View v);

        public void onGameNext();

        public void onGameExit();
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    public void setPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

    public void setGame(Game game) {
        mGame = game;
    }
}
