/*
 * Shows a login form as a dialog and passes valid credentials to the LoginManager singleton, with
 * a progress overlay visible while the request runs. onCreate loads the font before onCreateDialog
 * inflates the layout and wires the three buttons to onClick. The join and forgot-password buttons
 * dismiss the dialog, hide the keyboard and open a NewsPopup with the register or
 * password-recovery URL. That popup fills the hosting BaseActivity's parent view and is removed
 * from it when it disappears.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.NewsPopup;

public class LoginDialog extends DialogFragment implements View.OnClickListener {

    protected Typeface mTypeface;

    /**
     * The tag uses the LoginManager class's simple name, so this dialog's log entries appear under
     * that name.
     */
    public static final String LOG_TAG = LoginManager.class.getSimpleName();

    private View mRootView;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private Button mLoginBtn;
    private Button mJoinBtn;
    private Button mForgotPasswordBtn;
    private LinearLayout mProgressBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font is loaded once per fragment creation and reused for every popup that
        // setupNewsPopup builds.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font.ttf");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.login_dialog_layout, null);
        setViews();
        builder.setView(mRootView);
        AlertDialog dialog = builder.create();
        // Setting the view again with zero spacing takes away the padding AlertDialog places
        // around a custom view.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    private void setViews() {
        mUsernameEditText = (EditText) mRootView.findViewById(R.id.loginUserName);
        mPasswordEditText = (EditText) mRootView.findViewById(R.id.loginPassword);
        mLoginBtn = (Button) mRootView.findViewById(R.id.loginBtn);
        mJoinBtn = (Button) mRootView.findViewById(R.id.joinBtn);
        mForgotPasswordBtn = (Button) mRootView.findViewById(R.id.forgotPasswordBtn);
        mLoginBtn.setOnClickListener(this);
        mJoinBtn.setOnClickListener(this);
        mForgotPasswordBtn.setOnClickListener(this);
        mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.progressBarLayout);
    }

    private void login() {
        String userName = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // Empty fields or a short password only raise a toast, and no request is sent.
        if (validUserNameAndPassword(userName, password)) {
            Log.d(LOG_TAG, "Login process starts");
            mProgressBarLayout.setVisibility(View.VISIBLE);
            LoginManager.getInstance().login(userName, password, new LoginListener() {

                @Override
                public void onRequestSucceed(Object object) {
                    mProgressBarLayout.setVisibility(View.GONE);
                    // Only success closes the dialog. Failures just hide the progress bar, leaving
                    // the form open for another attempt. A screen left meanwhile may have saved its
                    // state, or dropped the dialog already.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onRequestFailed(String errorMessage) {
                    mProgressBarLayout.setVisibility(View.GONE);
                }

                @Override
                public void onRequestGetsVolleyError(VolleyError error) {
                    mProgressBarLayout.setVisibility(View.GONE);
                }

            });
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.missingOrInvalidParameters), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: "bob" with "12345" fails because 5 < 6, while "bob" with "12345a" passes.
     */
    private static boolean validUserNameAndPassword(String userName, String password) {
        return ((!TextUtils.isEmpty(userName))
                && (!TextUtils.isEmpty(password)) && (password.length() >= Params.MIN_DIGITS_OF_PASSWORD));
    }

    public boolean showPopup(String urlToLoad, String heading) {
        boolean result = false;
        // When offline, only a short toast is shown, the method returns false and no popup view is
        // added.
        if (ConnectionManager.isConnectedToInternet(getActivity())) {
            NewsPopup popup = setupNewsPopup();
            popup.setHeading(heading);
            popup.showWithURL(urlToLoad, getActivity());
            result = true;
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT)
                    .show();
        }
        return result;
    }

    private NewsPopup setupNewsPopup() {
        // The host activity must be a BaseActivity; with any other activity this cast throws.
        final ViewGroup parentView = ((BaseActivity) getActivity()).parentView();
        final NewsPopup popup = new NewsPopup(getActivity(), null);
        popup.prepare();
        Utils.setTypefaceToAllObject(popup, mTypeface);
        parentView.addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Removing the popup from the parent when it disappears stops closed popups from piling up
        // in the activity's view.
        popup.setListener(new BasePopup.PopupListener() {

            @Override
            public void popupDidDisappear(BasePopup popup) {
                parentView.removeView(popup);
            }

            @Override
            public void popupDidAppear(BasePopup popup) {
            }
        });
        return popup;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loginBtn) {
            login();
        } else if (v.getId() == R.id.joinBtn) {
            dismiss();
            UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
            // The result is ignored, so when offline the dialog is already gone and only the toast
            // remains.
            showPopup(ConnectionManager.getRegisterUrl(), getResources().getString(R.string.register));
        } else if (v.getId() == R.id.forgotPasswordBtn) {
            super.dismiss();
            dismiss();
            UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
            showPopup(ConnectionManager.getPasswordRecoverUrl(), getResources().getString(R.string.forget_password));
        }
    }
}
