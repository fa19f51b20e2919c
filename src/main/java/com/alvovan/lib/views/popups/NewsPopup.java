/*
 * Shows a web page inside a BasePopup. getViewForPopup inflates the layout, makes the done button
 * call hide(), makes the dim backdrop swallow touches, and sets up a JavaScript-enabled WebView
 * whose client switches the progress view on and off. showWithURL starts the load and then calls
 * show(), which runs willBeShown to fade in the backdrop; hide() runs willBeHidden, which stops
 * loading and fades the backdrop out. The WebView, progress and backdrop fields are set only when
 * getViewForPopup runs, and the other methods use them.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.Utils;

/**
 * Popup showing a web page (news, register, password recovery) under a heading, with a done
 * button over a dim backdrop. Call prepare() before setHeading and showWithURL.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NewsPopup extends BasePopup {

    private WebView webView;
    private View progressView;
    private View dimView;

    public NewsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with no root drops the layout's own root params; prepare() attaches the view
        // with MATCH_PARENT params instead.
        View view = inflater.inflate(R.layout.news_popup, null);

        View doneButton = view.findViewById(R.id.doneButton);
        Utils.makeButtonSelectable(doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // BasePopup's popupShown guard makes a repeat tap during the fade-out do nothing.
                hide();
            }
        });

        // The backdrop eats every touch, so nothing behind the popup gets taps.
        dimView = view.findViewById(R.id.dim_view);
        dimView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        progressView = view.findViewById(R.id.webLoadProgressBar);

        webView = (WebView) view.findViewById(R.id.news_web_view);
        // The class-level SuppressLint annotation silences the lint warning this call raises.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new NewsWebClient());

        return view;
    }

    public void setHeading(String headingText) {
        // Searches this layer's children, which hold the view that prepare() attached.
        TextView heading = (TextView) findViewById(R.id.newsTextView);
        heading.setText(headingText);
    }

    /**
     * Loads the page and shows the popup.
     */
    public void showWithURL(String url, Activity activity) {
        // The progress shows at once, before onPageStarted fires for the new load.
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        // The page loads while the popup animates in.
        show();
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();

        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        // willBeShown runs before BasePopup starts its scale-and-fade, so the backdrop fades in
        // alongside it.
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();

        // A page still loading stops when the popup starts to close.
        webView.stopLoading();
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        // Only this inner part scales and fades, so the backdrop keeps its own fade. If the layout
        // lacks this id, BasePopup skips the animation and runs its callbacks at once.
        return popupView.findViewById(R.id.animated_part);
    }

    /**
     * BACK goes back in the page history first; on the first page it is not consumed.
     */
    @Override
    public boolean onBackPressed() {
        // Each press goes back one page. After following two links, two presses return to the
        // first page, and a third is passed on to the caller.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private class NewsWebClient extends WebViewClient {

        // Links stay inside the popup.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // This runs for every navigation, including followed links and goBack, not only the
            // first load.
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressView.setVisibility(View.GONE);
        }
    }
}
