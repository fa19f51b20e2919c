package com.alvovan.lib.views.popovers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvovan.lib.R;
import com.alvovan.lib.server.common.ServerUrls;

import net.londatiga.android.QuickAction;

/**
 * The start screen's share menu. quickActionMenu builds the menu for a panel class; its share item
 * calls that panel's goShare. Subclasses decide what is shared.
 */
public class SharePanel {

    private static final String LOG_TAG = "SharePanel";

    private static final int ACTION_SHARE = 0;

    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * The context must be the Activity that shows the menu; the share runs from it.
     */
    public static QuickAction quickActionMenu(final Context context, Class<? extends SharePanel> panelClass) {
        final SharePanel panel;
        try {
            panel = panelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(panelClass.getName() + " needs a public no-arg constructor", e);
        }

        QuickAction menu = new QuickAction(context);
        menu.addActionItem(ACTION_SHARE, context.getString(R.string.share), R.drawable.ic_share);
        menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ACTION_SHARE) {
                    Log.d(LOG_TAG, "share tapped");
                    panel.goShare((Activity) context);
                }
            }
        });
        return menu;
    }

    /**
     * Shares a link to get the app through Android's share chooser.
     */
    protected void goShare(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, appLink(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * The app's link: its Google Play page when the app comes from Google Play, otherwise the
     * download landing page.
     */
    private String appLink(Activity activity) {
        if (usingGooglePlay()) {
            return GOOGLE_PLAY_URL + activity.getPackageName();
        }
        return ServerUrls.DOWNLOAD_APP_LANDING_PAGE;
    }

    protected boolean usingGooglePlay() {
        return false;
    }
}
