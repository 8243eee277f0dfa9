/*
 * Lists the user's past parking sessions. onCreate attaches an empty adapter to the list and
 * starts GetAccountHistoryTask, giving the task this activity for each of its constructor
 * arguments. handleWebServicesTaskResult then acts on the HTTP status. It closes the screen and
 * shows the logout message for an unauthorised user, shows the result's error dialog for other
 * failures, and otherwise fills the adapter. Progress dialog calls are forwarded to a
 * ProgressDialogHandler.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.helpers.Formatters;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.transport.SessionResponse;

import java.text.DateFormat;

import org.apache.http.HttpStatus;

/**
 * The user's past parking sessions: lot, date and charge, read from the server on create.
 */
public class AccountHistoryActivity extends Activity implements WebServices.WebServicesTaskHandler, IProgressActivity {
    private MixpanelAPI mMixpanel;
    private ProgressDialogHandler myProgressHandler;
    private ListView mList;
    private HistoryAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_history);
        // This instance is handed to the web service call in the task.
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        myProgressHandler = new ProgressDialogHandler(this);
        myAdapter = new HistoryAdapter();
        mList = (ListView) findViewById(android.R.id.list);
        mList.setAdapter(myAdapter);
        // One fetch per create. An activity that is created again fetches again.
        new GetAccountHistoryTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses and drops the dialog along with the activity that owns it.
        myProgressHandler.onDestroy();
    }

    public void handleWebServicesTaskResult(WebServices.HttpResult result) {
        // The unauthorised status is tested before the generic non-200 branch, so it never gets
        // the error dialog.
        if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
            finish();
            qpApp.showLogoutMessage(this);
        }
        else if (result.getHttpStatus() != HttpStatus.SC_OK) {
            // On any other failure the list stays empty, and no empty view is set.
            result.showErrorDialog(this, null);
        }
        else {
            // The cast holds because this branch is reached only with a 200 status from
            // getAccountHistory. addAll appends the sessions to the adapter.
            myAdapter.addAll(((WebServices.GetSessionsResult) result).getSessions());
            // the "no sessions" line only once the answer is in
            mList.setEmptyView(findViewById(android.R.id.empty));
        }
    }

    private class HistoryAdapter extends ArrayAdapter<SessionResponse> {
        HistoryAdapter() {
            // The text1 id is where ArrayAdapter puts each item's toString. getView then
            // overwrites both lines.
            super(AccountHistoryActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super inflates or reuses a simple_list_item_2 row, and the lines below replace its
            // text.
            View view = super.getView(position, convertView, parent);
            SessionResponse session = getItem(position);
            TextView lotView = (TextView) view.findViewById(android.R.id.text1);
            lotView.setText(session.getLocationInfo().getLocation().getName());
            // Medium date style and short time style, in the default locale.
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(session.getStartDate());
            String charge = Formatters.formatCurrency(getContext(), session.getCurrentCharge());
            TextView detailView = (TextView) view.findViewById(android.R.id.text2);
            // The history_date_charge string gets the date as its first format argument and the
            // charge as its second.
            detailView.setText(getString(R.string.history_date_charge, date, charge));
            return view;
        }
    }

    private class GetAccountHistoryTask extends WebServices.WebServicesAsyncTask {
        GetAccountHistoryTask() {
            super(AccountHistoryActivity.this, AccountHistoryActivity.this, AccountHistoryActivity.this);
        }

        /**
         * String resource shown as the progress dialog's message while the task runs.
         */
        protected int getProgressMessage() {
            return R.string.retrieving_data;
        }

        protected WebServices.HttpResult doInBackground(Void... args) {
            // Fetches the session history. The result is handled by handleWebServicesTaskResult.
            return WebServices.getAccountHistory(mMixpanel);
        }
    }

    /**
     * Each of the four IProgressActivity methods forwards to myProgressHandler, which owns the one
     * dialog.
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
