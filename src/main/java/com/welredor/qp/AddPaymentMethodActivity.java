/*
 * Collects a card's details from four text fields and sends them to the server with
 * AddPaymentMethodTask. save refuses to start the task while any field is blank. On a 200 answer,
 * the returned list of cards goes to PaymentMethodManager and the activity finishes with
 * RESULT_OK. An unauthorised status closes the screen with the logout message. Other statuses show
 * the result's error dialog and keep the entered text.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.qp.payment.PaymentMethodManager;
import com.welredor.qp.remote.WebServices;

import org.apache.http.HttpStatus;

/**
 * Adds a card on the server, reloads PaymentMethodManager and finishes with RESULT_OK. A refused
 * card shows the server's message and the screen stays.
 */
public class AddPaymentMethodActivity extends Activity implements WebServices.WebServicesTaskHandler, IProgressActivity {
    // card number, expiry (MM/YY), CVV, postal code: all required
    private static final int[] FIELD_IDS = {
        R.id.add_card_number, R.id.add_card_expiry, R.id.add_card_cvv, R.id.add_card_postal
    };

    /**
     * Handed to the web service call in the task.
     */
    private MixpanelAPI mMixpanel;
    private ProgressDialogHandler myProgressHandler;
    /**
     * Parallel to FIELD_IDS: index i holds the view for FIELD_IDS[i], and the task reads values by
     * the same index.
     */
    private EditText[] mFields = new EditText[FIELD_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_payment_method);
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        myProgressHandler = new ProgressDialogHandler(this);
        // Filled in FIELD_IDS order, so mFields keeps the card number, expiry, CVV, postal code
        // order.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            mFields[i] = (EditText) findViewById(FIELD_IDS[i]);
        }
        findViewById(R.id.add_card_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myProgressHandler.onDestroy();
    }

    /**
     * Checks every field rather than stopping at the first blank one. With a blank CVV and a blank
     * postal code, both fields show the error and no task starts.
     */
    private void save() {
        String[] values = new String[FIELD_IDS.length];
        boolean complete = true;
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // Trimmed first, so a field holding only spaces counts as empty, and the trimmed text
            // is what gets sent.
            values[i] = mFields[i].getText().toString().trim();
            if (values[i].length() == 0) {
                mFields[i].setError(getString(R.string.account_field_required));
                complete = false;
            }
        }
        if (complete) {
            // The values array is a copy made at tap time, so later edits do not change the
            // request.
            new AddPaymentMethodTask(values).execute();
        }
    }

    public void handleWebServicesTaskResult(WebServices.HttpResult result) {
        // Tested before the generic failure branch, so an expired session leaves the screen
        // instead of showing an error dialog.
        if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
            finish();
            qpApp.showLogoutMessage(this);
        }
        else if (result.getHttpStatus() != HttpStatus.SC_OK) {
            // A refused card lands here. The dialog shows and the screen stays with the fields as
            // typed.
            result.showErrorDialog(this, null);
        }
        else {
            // The cast holds because this branch is reached only with a 200 status from
            // addPaymentMethod.
            PaymentMethodManager.setPaymentMethods(((WebServices.GetPaymentMethodsResult) result).getPaymentMethods());
            // The result is set before finish, so the calling screen receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    private class AddPaymentMethodTask extends WebServices.WebServicesAsyncTask {
        private String[] myValues;

        AddPaymentMethodTask(String[] values) {
            super(AddPaymentMethodActivity.this, AddPaymentMethodActivity.this, AddPaymentMethodActivity.this);
            myValues = values;
        }

        protected int getProgressMessage() {
            // String resource shown in the progress dialog while the card is being added.
            return R.string.add_card_adding;
        }

        /**
         * Adds the card; the answer carries the user's cards, the new one among them.
         */
        protected WebServices.HttpResult doInBackground(Void... args) {
            // The arguments follow the FIELD_IDS order: number, expiry, CVV, postal code.
            return WebServices.addPaymentMethod(mMixpanel, myValues[0], myValues[1], myValues[2], myValues[3]);
        }
    }

    /**
     * Each of the four IProgressActivity methods forwards to myProgressHandler, which onDestroy
     * clears.
     */
    @Override
    public ProgressDialog getProgressDialog() {
        return myProgressHandler.getProgressDialog();
    }

    @Override
    public void showProgressDialog(String message) {
        myProgressHandler.showProgressDialog(message);
    }

    @Override
    public void updateProgressMessage(String message) {
        myProgressHandler.updateProgressMessage(message);
    }

    @Override
    public void hideProgressDialog() {
        myProgressHandler.hideProgressDialog();
    }
}
