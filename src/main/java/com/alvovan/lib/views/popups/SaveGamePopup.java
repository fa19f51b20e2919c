package com.alvovan.lib.views.popups;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.listeners.RequestListener;
import com.android.volley.VolleyError;

import java.util.ArrayList;

/**
 * The upload popup: shows the game's name and the store categories (the publish options), and
 * uploads the game in the chosen one. It must be built with the Activity it is shown in. Call
 * prepare() before showWithGame.
 */
public class SaveGamePopup extends BasePopup {

    private static final String LOG_TAG = SaveGamePopup.class.getSimpleName();

    private Game mGame;

    private TextView nameTextView;
    private ListView categoriesListView;
    private View saveButton;
    private View progressBar;

    public SaveGamePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.save_game_popup, null);

        nameTextView = (TextView) view.findViewById(R.id.albumName);
        categoriesListView = (ListView) view.findViewById(R.id.list_view);
        progressBar = view.findViewById(R.id.progressBar);

        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                upload();
            }
        });

        // Cancel closes the popup; an upload already sent goes on.
        view.findViewById(R.id.cancel_text_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });

        return view;
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    public void showWithGame(Game game) {
        mGame = game;
        nameTextView.setText(game.getName());
        fillCategories();
        show();
    }

    /**
     * Lists the publish options with the first one chosen. Without loaded options the list stays
     * empty. The rows take a light theme, so the names are dark on the popup's cream.
     */
    private void fillCategories() {
        ArrayList<String> options = UploadCenter.getInstance().getPublishOptions();
        if (options == null) {
            return;
        }
        categoriesListView.setAdapter(new ArrayAdapter<String>(new ContextThemeWrapper(getContext(), android.R.style.Theme_Light), android.R.layout.simple_list_item_single_choice, options));
        categoriesListView.setItemChecked(0, true);
    }

    /**
     * Checks run in order: connection, publish options (loading them when missing), then login
     * (the login dialog opens when logged out). A failed check leaves the popup open for another
     * try. Options that arrived after the popup opened are listed first, for the user to choose.
     */
    private void upload() {
        final Activity activity = (Activity) getContext();

        if (!ConnectionManager.isConnectedToInternet(activity)) {
            Toast.makeText(activity, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UploadCenter.getInstance().isPublishOptionsLoaded()) {
            Toast.makeText(activity, "Publish options are not loaded. Please try again later...", Toast.LENGTH_SHORT).show();
            UploadCenter.getInstance().loadPublishOptions(activity);
            return;
        }

        if (categoriesListView.getAdapter() == null) {
            fillCategories();
            return;
        }

        if (!LoginManager.getInstance().isLoggedIn()) {
            LoginManager.getInstance().showLoginDialog(activity);
            return;
        }

        String category = (String) categoriesListView.getItemAtPosition(categoriesListView.getCheckedItemPosition());

        setUploading(true);
        UploadCenter.getInstance().uploadGame(mGame, category, new RequestListener() {

            @Override
            public void onRequestSucceed(Object data) {
                setUploading(false);
                Toast.makeText(activity, "Your game is uploaded.", Toast.LENGTH_SHORT).show();
                hide();
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                Log.e(LOG_TAG, "Upload failed: " + errorMessage);
                setUploading(false);
                Toast.makeText(activity, R.string.serverError, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError error) {
                setUploading(false);
                Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * While uploading the progress shows and the upload button is off, so a game is sent once.
     */
    private void setUploading(boolean uploading) {
        progressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        saveButton.setEnabled(!uploading);
    }
}
