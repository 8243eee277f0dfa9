package com.welredor.qp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welredor.qp.remote.WebServices;

/**
 * The log-in screen: e-mail and password, Log in and Sign up. A successful log-in goes back to the
 * map; a failed one shows the server's message.
 */
public class WelcomeFragment extends Fragment {

    /**
     * The calls this screen makes on its activity.
     */
    interface Callbacks extends MainCallbacks {
    }

    private Callbacks mCallbacks;
    private EditText mEmailView;
    private EditText mPasswordView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attaching activity must implement Callbacks, or this cast throws ClassCastException
        // at attach time.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome, container, false);
        mEmailView = (EditText) view.findViewById(R.id.welcome_email);
        mPasswordView = (EditText) view.findViewById(R.id.welcome_password);
        view.findViewById(R.id.welcome_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        view.findViewById(R.id.welcome_signup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallbacks.setScreen(MainActivity.Screen.SCREEN_BASIC_SIGNUP, true, null);
            }
        });
        // this screen shows after a log-out too, so the left menu is rebuilt for the logged-out user
        mCallbacks.loginChanged();
        return view;
    }

    private void login() {
        // The e-mail is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // an empty field is marked and nothing is sent
        if (email.length() == 0) {
            mEmailView.setError(getString(R.string.account_field_required));
            return;
        }
        if (password.length() == 0) {
            mPasswordView.setError(getString(R.string.account_field_required));
            return;
        }
        // LoginSequenceTask reads the credentials from qpApp rather than taking them as arguments,
        // so they are stored before the task starts.
        qpApp.UserName = email;
        qpApp.Password = password;
        mCallbacks.startLoginTask(new WebServices.WebServicesTaskHandler() {
            public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                // The cast expects the task to hand back a LoginSequenceResult; onLoginResult
                // decides whether the log-in counts as a success.
                if (mCallbacks.onLoginResult((WebServices.LoginSequenceResult) result)) {
                    mCallbacks.setScreen(MainActivity.Screen.SCREEN_MAP, false, null);
                }
                else {
                    // The cast holds because mCallbacks is the activity this fragment is attached
                    // to.
                    result.showErrorDialog((Activity) mCallbacks, null);
                }
            }
        }, true);
    }
}
