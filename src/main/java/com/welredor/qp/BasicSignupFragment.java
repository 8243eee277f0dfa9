/*
 * Collects the four required sign-up fields, checks them, and sends them in a background
 * SignupTask; on success it stores the e-mail and password in qpApp, asks the activity to log in,
 * and after a good login switches to the map and starts MyVehiclesActivity in add-vehicle mode
 * with steps shown. The MixpanelAPI instance made in onCreate is shared by the register events and
 * the sign-up request. The back key is intercepted: with any field filled, a confirmation dialog
 * decides whether the screen is popped. The hosting activity must implement Callbacks.
 */
package com.welredor.qp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.MixpanelHelper;
import com.welredor.qp.remote.WebServices;

import org.apache.http.HttpStatus;

/**
 * The sign-up screen: creates the account, logs in with it, then opens the vehicle step (which
 * goes on to the payment methods).
 */
public class BasicSignupFragment extends Fragment implements BackPressedHandler {

    /**
     * The calls this screen makes on its activity.
     */
    interface Callbacks extends MainCallbacks {
    }

    // first name, last name, e-mail, password: all required
    private static final int[] FIELD_IDS = {
        R.id.signup_first_name, R.id.signup_last_name, R.id.signup_email, R.id.signup_password
    };

    private Callbacks mCallbacks;
    private MixpanelAPI mMixpanel;
    /**
     * Parallel to FIELD_IDS. signup and SignupTask read entries by index (0 first name, 1 last
     * name, 2 e-mail, 3 password), so reordering FIELD_IDS changes what is sent.
     */
    private EditText[] mFields = new EditText[FIELD_IDS.length];

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMixpanel = MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");
        // Runs on every creation of the fragment, so a fragment re-created from saved state posts
        // the start event again.
        MixpanelHelper.postEventRegisterStart(mMixpanel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.basic_signup, container, false);
        // Refilled on each inflation so the entries point at the widgets of the current view.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            mFields[i] = (EditText) view.findViewById(FIELD_IDS[i]);
        }
        view.findViewById(R.id.signup_create).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signup();
            }
        });
        return view;
    }

    /**
     * Back with any field filled asks before the entries are thrown away.
     */
    public boolean onBackPressed() {
        // The first non-empty field is enough. Returning true at once leaves the decision to the
        // dialog: Yes pops this screen, and No has a null listener, so it only closes the dialog.
        for (EditText field : mFields) {
            if (field.getText().length() > 0) {
                final FragmentManager fm = getFragmentManager();
                AlertDialogFragment.showFragmentDialog(fm, "DiscardSignup", R.string.signup_discard_title,
                    getString(R.string.signup_discard_message), R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops through the manager captured when the dialog was shown.
                            fm.popBackStack();
                        }
                    }, R.string.no, null, true);
                return true;
            }
        }
        return false;
    }

    private void signup() {
        final String[] values = new String[FIELD_IDS.length];
        boolean complete = true;
        // The loop does not stop at the first empty field, so every missing field gets its error
        // at once; with last name and password blank, both are marked, complete is false, and no
        // request is made.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // Trimmed, so a field holding only spaces counts as empty and the name and e-mail are
            // sent without surrounding spaces.
            values[i] = mFields[i].getText().toString().trim();
            if (values[i].length() == 0) {
                mFields[i].setError(getString(R.string.account_field_required));
                complete = false;
            }
        }
        if (!complete) {
            return;
        }
        // the password is taken as typed
        values[3] = mFields[3].getText().toString();
        // Captured here because the handlers run after the request ends. Just above, the password
        // is re-read untrimmed after the trimmed check, so "  ab " passes because "ab" is
        // non-empty and is then sent as "  ab ".
        final Activity activity = getActivity();
        new SignupTask(activity, values, new WebServices.WebServicesTaskHandler() {
            public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                // a refused sign-up (such as a taken e-mail) shows the server's message
                if (result.getHttpStatus() != HttpStatus.SC_OK) {
                    result.showErrorDialog(activity, null);
                    return;
                }
                // The first name, last name and e-mail are posted only after the server accepted
                // the account.
                MixpanelHelper.postEventRegisterComplete(mMixpanel, values[0], values[1], values[2]);
                // The e-mail serves as the user name for the login that follows.
                qpApp.UserName = values[2];
                qpApp.Password = values[3];
                mCallbacks.startLoginTask(new WebServices.WebServicesTaskHandler() {
                    public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                        // The cast assumes the login handler receives a LoginSequenceResult; any
                        // other HttpResult type would throw ClassCastException.
                        if (mCallbacks.onLoginResult((WebServices.LoginSequenceResult) result)) {
                            mCallbacks.setScreen(MainActivity.Screen.SCREEN_MAP, false, null);
                            // the vehicle step, which goes on to the payment methods
                            Intent intent = new Intent(activity, MyVehiclesActivity.class);
                            intent.putExtra(MyVehiclesActivity.EXTRA_ADD_VEHICLE, true);
                            intent.putExtra(MyVehiclesActivity.EXTRA_SHOW_STEPS, true);
                            // Started from the activity, not the fragment, so the result arrives
                            // in the activity under REQUEST_MANAGE_VEHICLES.
                            activity.startActivityForResult(intent, MainActivity.REQUEST_MANAGE_VEHICLES);
                            mCallbacks.startingActivityForResult();
                        }
                        else {
                            // A failed login after a successful sign-up leaves the account
                            // created, and only the error is shown.
                            result.showErrorDialog(activity, null);
                        }
                    }
                }, true);
            }
        }).execute();
    }

    /**
     * An inner class, so it reads mCallbacks and mMixpanel from the enclosing fragment.
     */
    private class SignupTask extends WebServices.WebServicesAsyncTask {
        private String[] myValues;

        SignupTask(Activity activity, String[] values, WebServices.WebServicesTaskHandler handler) {
            // The progress display comes from the activity returned by getProgressActivity.
            super(activity, mCallbacks.getProgressActivity(), handler);
            myValues = values;
        }

        protected int getProgressMessage() {
            return R.string.signup_creating;
        }

        protected WebServices.HttpResult doInBackground(Void... args) {
            // The argument order follows the index order of values: first name, last name, e-mail,
            // password.
            return WebServices.signup(mMixpanel, myValues[0], myValues[1], myValues[2], myValues[3]);
        }
    }
}
