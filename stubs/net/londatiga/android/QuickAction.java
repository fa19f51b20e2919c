// Stand-in for the QuickAction library (net.londatiga.android.QuickAction): a popup menu of
// action items (icon and title) in a PopupWindow under or over an anchor view. Only what the app
// uses: vertical items, show/dismiss, and a click listener.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvovan.lib.R;

public class QuickAction {

    public interface OnActionItemClickListener {
        public void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final ViewGroup tracks;
    private int itemCount = 0;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;

        View root = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
        tracks = (ViewGroup) root.findViewById(R.id.tracks);

        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so BACK still reaches the activity, which dismisses the menu. A touch
        // outside the menu closes it (this needs a background).
        window.setFocusable(false);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Appends an item. A click reports its position and actionId to the listener and closes the
     * menu.
     */
    public void addActionItem(final int actionId, String title, int iconResId) {
        View item = LayoutInflater.from(context).inflate(R.layout.action_item_vertical, tracks, false);

        ((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(iconResId);
        ((TextView) item.findViewById(R.id.tv_title)).setText(title);

        final int pos = itemCount;
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, actionId);
                }
                dismiss();
            }
        });

        tracks.addView(item);
        itemCount++;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the menu under the anchor, or over it when there is no room below.
     */
    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
