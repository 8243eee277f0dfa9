/*
 * Wraps each server endpoint in a blocking static call that builds a JSON request, sends it
 * through call and fills a typed HttpResult subclass with the status, the server's error message
 * and the parsed payload. The AsyncTask subclasses run these calls off the UI thread and show a
 * progress dialog whose text can change between steps. They hand the result to a
 * WebServicesTaskHandler on the UI thread. Multi-step tasks copy each step's status into an outer
 * result and stop at the first step that is not 200. Log-in and sign-up save the client's cookie
 * store in HttpHelper once the server accepts them.
 */
package com.welredor.qp.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.Debug;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.MixpanelHelper;
import com.welredor.qp.R;
import com.welredor.qp.qpApp;
import com.welredor.qp.transport.AccountInfoResponse;
import com.welredor.qp.transport.EndSessionResponse;
import com.welredor.qp.transport.GateResponse;
import com.welredor.qp.transport.LocationList;
import com.welredor.qp.transport.MOTDResponse;
import com.welredor.qp.transport.PaymentMethodResponse;
import com.welredor.qp.transport.SessionResponse;
import com.welredor.qp.vehicle.Vehicle;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the QP server. Each static call blocks (run it off the UI thread), takes the analytics
 * object first and answers an HttpResult carrying the HTTP status as it came, except that 401/403
 * become NOT_AUTHORISED and no usable answer becomes NO_ANSWER.
 */
public class WebServices {
    public static String SOFTWARE_VERSION;
    public static int SOFTWARE_VERSION_CODE;

    /**
     * Both codes are negative, so they can never be mistaken for a real HTTP status.
     * showErrorDialog picks the no-network text only for NO_ANSWER, so a NOT_AUTHORISED result
     * without a message shows the generic text with -6 in it.
     */
    public static final int NOT_AUTHORISED = -6;
    public static final int NO_ANSWER = -1;
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public static void setSoftwareVersion(String name, int code) {
        SOFTWARE_VERSION = name;
        SOFTWARE_VERSION_CODE = code;
    }

    public interface WebServicesTaskHandler {
        void handleWebServicesTaskResult(HttpResult result);
    }

    /**
     * Base of every result. The status is a real HTTP code or one of the negative codes above.
     * call sets the message only when the answer's JSON had type "error"; copyStatus can also
     * carry it on.
     */
    public static class HttpResult {
        private int myHttpStatus;
        private String myMessage;

        public int getHttpStatus() {
            return myHttpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            myHttpStatus = httpStatus;
        }

        /** The server's own message about a failure, or null. */
        public String getMessage() {
            return myMessage;
        }

        public void setMessage(String message) {
            myMessage = message;
        }

        /** Shows the server's message where it sent one, else a generic text; OK calls listener (may be null). */
        public void showErrorDialog(Context context, DialogInterface.OnClickListener listener) {
            String message = myMessage;
            // TextUtils.isEmpty treats both null and an empty string as missing, so an error
            // answer with an empty message still gets the fallback text.
            if (TextUtils.isEmpty(message)) {
                // Fallback example: a 500 with no message shows remote_error formatted with 500,
                // while NO_ANSWER shows the no-network text instead.
                message = myHttpStatus == NO_ANSWER ? context.getString(R.string.no_network)
                        : context.getString(R.string.remote_error, myHttpStatus);
            }
            // Not cancelable, so Back does not close it; OK closes it and calls the listener when
            // one is given.
            new AlertDialog.Builder(context).setTitle(R.string.sorry_problem_title).setMessage(message)
                    .setPositiveButton(R.string.ok, listener).setCancelable(false).show();
        }
    }

    public static class LoginResult extends HttpResult {
        /**
         * Set from call's return, so it is true only for a 200 answer whose body was non-empty
         * JSON; a 200 with an empty body counts as not succeeded.
         */
        private boolean mySucceeded;

        public boolean loginSucceeded() {
            return mySucceeded;
        }
    }

    /**
     * Its own status and message mirror the last step that ran, so 200 means every step asked for
     * gave 200. Sub-results for steps that were skipped or never reached stay null.
     */
    public static class LoginSequenceResult extends HttpResult {
        private LoginResult myLoginResult;
        private GetAccountInfoResult myAccountInfoResult;
        private GetSessionsResult mySessionsResult;

        public LoginResult getLoginResult() {
            return myLoginResult;
        }

        public GetAccountInfoResult getAccountInfoResult() {
            return myAccountInfoResult;
        }

        public GetSessionsResult getSessionsResult() {
            return mySessionsResult;
        }
    }

    public static class GetAccountInfoResult extends HttpResult {
        private AccountInfoResponse myAccountInfo;

        public AccountInfoResponse getAccountInfo() {
            return myAccountInfo;
        }
    }

    public static class GetSessionsResult extends HttpResult {
        /**
         * Starts empty and is never replaced, so getSessions never returns null, even when the
         * call failed.
         */
        private ArrayList<SessionResponse> mySessions = new ArrayList<SessionResponse>();

        public ArrayList<SessionResponse> getSessions() {
            return mySessions;
        }
    }

    public static class GetLocationsResult extends HttpResult {
        private LocationList myLocationList;

        public LocationList getLocationList() {
            return myLocationList;
        }
    }

    public static class GetMOTDResult extends HttpResult {
        private MOTDResponse myMotd;

        /** Null when the server has no valid message. */
        public MOTDResponse getMotd() {
            return myMotd;
        }
    }

    public static class EndSessionResult extends HttpResult {
        private EndSessionResponse myEndSession;

        public EndSessionResponse getEndSession() {
            return myEndSession;
        }
    }

    /**
     * Its status and message are those of the end step, not of the sessions refresh.
     */
    public static class EndSessionAndGetSessionsResult extends HttpResult {
        private EndSessionResult myEndSessionResult;
        private GetSessionsResult mySessionsResult;

        public EndSessionResult getEndSessionResult() {
            return myEndSessionResult;
        }

        /** Null unless the sessions were fetched after the end. */
        public GetSessionsResult getSessionsResult() {
            return mySessionsResult;
        }
    }

    public static class VehicleListResult extends HttpResult {
        private ArrayList<Vehicle> myVehicles = new ArrayList<Vehicle>();

        public ArrayList<Vehicle> getVehicles() {
            return myVehicles;
        }
    }

    public static class SaveVehicleResult extends HttpResult {
    }

    public static class GetPaymentMethodsResult extends HttpResult {
        private ArrayList<PaymentMethodResponse> myPaymentMethods = new ArrayList<PaymentMethodResponse>();

        public ArrayList<PaymentMethodResponse> getPaymentMethods() {
            return myPaymentMethods;
        }
    }

    /**
     * Shows the progress dialog while doInBackground runs and hands the result to the handler on
     * the UI thread.
     */
    public static abstract class WebServicesAsyncTask extends AsyncTask<Void, Void, HttpResult> {
        /**
         * Protected because subclasses use it as the Context for the analytics instance.
         */
        protected Activity myActivity;
        private IProgressActivity myProgressActivity;
        private WebServicesTaskHandler myHandler;

        public WebServicesAsyncTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler) {
            myActivity = activity;
            myProgressActivity = progressActivity;
            myHandler = handler;
        }

        /** @return the string id of the progress text */
        protected abstract int getProgressMessage();

        /** Shows getProgressMessage()'s current text; callable from doInBackground. */
        protected void updateProgressMessage() {
            // The string is looked up on the calling thread from the current getProgressMessage
            // value, so a subclass changes its message field first and then calls this. Only the
            // dialog update is posted to the UI thread.
            final String message = myActivity.getString(getProgressMessage());
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    myProgressActivity.updateProgressMessage(message);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog opens with the first
            // value getProgressMessage gives.
            myProgressActivity.showProgressDialog(myActivity.getString(getProgressMessage()));
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // The dialog is hidden before the handler runs, so whatever the handler shows next
            // appears without it.
            myProgressActivity.hideProgressDialog();
            myHandler.handleWebServicesTaskResult(result);
        }
    }

    /** Logs in with qpApp.UserName/Password, then fetches account info and sessions as asked. */
    public static class LoginSequenceTask extends WebServicesAsyncTask {
        private boolean myLogin;
        private boolean myGetSessions;
        private boolean myGetAccountInfo;
        /**
         * Starts at the log-in text; doInBackground reassigns it before each later step so that
         * updateProgressMessage picks up the new text.
         */
        private int myProgressMessage = R.string.remote_logging_in;

        public LoginSequenceTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler,
                boolean login, boolean getSessions, boolean getAccountInfo) {
            super(activity, progressActivity, handler);
            myLogin = login;
            myGetSessions = getSessions;
            myGetAccountInfo = getAccountInfo;
        }

        protected int getProgressMessage() {
            return myProgressMessage;
        }

        protected HttpResult doInBackground(Void... unused) {
            MixpanelAPI mp = MixpanelAPI.getInstance(myActivity, MIXPANEL_TOKEN);
            LoginSequenceResult result = new LoginSequenceResult();
            // 200 only while every call asked for gave 200; the first failure stops the sequence
            result.setHttpStatus(HttpStatus.SC_OK);
            // With myLogin false the status stays at its starting 200, so account info and
            // sessions are still fetched.
            if (myLogin) {
                result.myLoginResult = login(mp, qpApp.UserName, qpApp.Password);
                // The message is copied as well, so a refused log-in's server text reaches
                // showErrorDialog.
                copyStatus(result.myLoginResult, result);
            }
            // Example: a 401 on log-in stays 401 because the result is a LoginResult; the outer
            // status becomes 401, both later steps are skipped and the handler gets 401 with the
            // server's message.
            if (myGetAccountInfo && result.getHttpStatus() == HttpStatus.SC_OK) {
                myProgressMessage = R.string.remote_getting_account;
                updateProgressMessage();
                result.myAccountInfoResult = getAccountInfo(mp);
                copyStatus(result.myAccountInfoResult, result);
            }
            if (myGetSessions && result.getHttpStatus() == HttpStatus.SC_OK) {
                myProgressMessage = R.string.remote_getting_sessions;
                updateProgressMessage();
                result.mySessionsResult = getSessions(mp);
                copyStatus(result.mySessionsResult, result);
            }
            return result;
        }
    }

    public static class GetSessionsTask extends WebServicesAsyncTask {
        public GetSessionsTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler) {
            super(activity, progressActivity, handler);
        }

        protected int getProgressMessage() {
            return R.string.remote_getting_sessions;
        }

        protected HttpResult doInBackground(Void... unused) {
            // Each task fetches the analytics instance for itself from its activity.
            return getSessions(MixpanelAPI.getInstance(myActivity, MIXPANEL_TOKEN));
        }
    }

    public static class GetLocationsTask extends WebServicesAsyncTask {
        public GetLocationsTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler) {
            super(activity, progressActivity, handler);
        }

        protected int getProgressMessage() {
            return R.string.retrieving_data;
        }

        protected HttpResult doInBackground(Void... unused) {
            GetLocationsResult result = new GetLocationsResult();
            // call returns null on any status other than 200, which leaves the location list null.
            JSONObject json = call(MixpanelAPI.getInstance(myActivity, MIXPANEL_TOKEN), "getLocations", "GET", "/api/locations", null, result);
            try {
                // A LocationList that fails to build overrides the status with NO_ANSWER, even
                // after a 200.
                if (json != null) result.myLocationList = new LocationList(json);
            } catch (Exception e) {
                failed(result, e);
            }
            return result;
        }
    }

    public static class GetMotdTask extends WebServicesAsyncTask {
        public GetMotdTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler) {
            super(activity, progressActivity, handler);
        }

        protected int getProgressMessage() {
            return R.string.retrieving_data;
        }

        protected HttpResult doInBackground(Void... unused) {
            GetMOTDResult result = new GetMOTDResult();
            JSONObject json = call(MixpanelAPI.getInstance(myActivity, MIXPANEL_TOKEN), "getMotd", "GET", "/api/motd", null, result);
            try {
                MOTDResponse motd = json == null ? null : new MOTDResponse(json);
                // A MOTD that fails its own isValid check is dropped, so a 200 answer can still
                // leave getMotd null.
                if (motd != null && motd.isValid()) result.myMotd = motd;
            } catch (Exception e) {
                failed(result, e);
            }
            return result;
        }
    }

    /** Ends the session (typed charge for a manual rate, the exit gate when given), then fetches the sessions. */
    public static class EndSessionTask extends WebServicesAsyncTask {
        private SessionResponse mySession;
        private String myCharge;
        /**
         * Only an exit gate is sent to the server; an entry gate is ignored.
         */
        private GateResponse myGate;
        private int myProgressMessage = R.string.remote_ending_session;

        public EndSessionTask(Activity activity, IProgressActivity progressActivity, WebServicesTaskHandler handler,
                SessionResponse session, String charge, GateResponse gate) {
            super(activity, progressActivity, handler);
            mySession = session;
            myCharge = charge;
            myGate = gate;
        }

        protected int getProgressMessage() {
            return myProgressMessage;
        }

        protected HttpResult doInBackground(Void... unused) {
            MixpanelAPI mp = MixpanelAPI.getInstance(myActivity, MIXPANEL_TOKEN);
            EndSessionAndGetSessionsResult result = new EndSessionAndGetSessionsResult();
            EndSessionResult endResult = new EndSessionResult();
            JSONObject body = new JSONObject();
            try {
                // The charge goes in only when one was given; otherwise the body may be empty.
                if (myCharge != null) body.put("charge", myCharge);
                // an entry gate makes a plain checkout
                if (myGate != null && myGate.isGateExit()) body.put("gateID", myGate.getRecordId());
                // The session's record id goes straight into the path. Any exception from building
                // the body or parsing the answer replaces endResult's status with NO_ANSWER.
                JSONObject json = call(mp, "endSession", "POST", "/api/sessions/" + mySession.getRecordId() + "/end", body, endResult);
                if (json != null) endResult.myEndSession = new EndSessionResponse(json);
            } catch (Exception e) {
                failed(endResult, e);
            }
            result.myEndSessionResult = endResult;
            // The outer result takes the end step's status and message, so its status tells
            // whether the session was ended.
            copyStatus(endResult, result);
            // the session has ended whatever the refresh gives
            if (result.getHttpStatus() == HttpStatus.SC_OK) {
                myProgressMessage = R.string.remote_getting_sessions;
                updateProgressMessage();
                GetSessionsResult sessions = getSessions(mp);
                // A failed refresh is dropped rather than copied, so the outer status still shows
                // the end succeeded and getSessionsResult stays null.
                if (sessions.getHttpStatus() == HttpStatus.SC_OK) result.mySessionsResult = sessions;
            }
            return result;
        }
    }

    private static LoginResult login(MixpanelAPI mp, String email, String password) {
        LoginResult result = new LoginResult();
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", password);
            // The result is passed as a LoginResult, so call leaves 401 and 403 as they are
            // instead of turning them into NOT_AUTHORISED.
            result.mySucceeded = call(mp, "login", "POST", "/api/login", body, result) != null;
        } catch (JSONException e) {
            failed(result, e);
        }
        // The cookie store is saved only after a log-in that succeeded; a failed log-in leaves
        // HttpHelper's stored cookies untouched.
        if (result.mySucceeded) {
            // HttpHelper.isLoggedIn looks for the PHPSESSID cookie in this store
            HttpHelper.setCookieStore(HttpHelper.getClient().getCookieStore());
        }
        return result;
    }

    public static HttpResult logout(MixpanelAPI mp, String email) {
        HttpResult result = new HttpResult();
        try {
            call(mp, "logout", "POST", "/api/logout", new JSONObject().put("email", email), result);
        } catch (JSONException e) {
            failed(result, e);
        }
        // Runs whatever the server answered, including NO_ANSWER, so local log-out state is
        // cleared even when the request fails.
        HttpHelper.logout();
        return result;
    }

    /** Creates the account and logs it in (200); a taken e-mail gives 409 with the server's message. */
    public static GetAccountInfoResult signup(MixpanelAPI mp, String firstName, String lastName, String email, String password) {
        GetAccountInfoResult result = new GetAccountInfoResult();
        try {
            JSONObject body = new JSONObject().put("firstName", firstName).put("lastName", lastName)
                    .put("email", email).put("password", password);
            JSONObject json = call(mp, "signup", "POST", "/api/signup", body, result);
            // The cookie store is saved only on a 200 with a body, after the account has been
            // parsed; any exception before that skips it and sets NO_ANSWER.
            if (json != null) {
                result.myAccountInfo = new AccountInfoResponse(json);
                HttpHelper.setCookieStore(HttpHelper.getClient().getCookieStore());
            }
        } catch (Exception e) {
            failed(result, e);
        }
        return result;
    }

    private static GetAccountInfoResult getAccountInfo(MixpanelAPI mp) {
        GetAccountInfoResult result = new GetAccountInfoResult();
        JSONObject json = call(mp, "getAccountInfo", "GET", "/api/account", null, result);
        try {
            if (json != null) result.myAccountInfo = new AccountInfoResponse(json);
        } catch (Exception e) {
            failed(result, e);
        }
        return result;
    }

    public static GetSessionsResult getSessions(MixpanelAPI mp) {
        GetSessionsResult result = new GetSessionsResult();
        // The result is passed in as well, so a 200 answer without a "sessions" array turns the
        // status into NO_ANSWER.
        readSessions(call(mp, "getSessions", "GET", "/api/sessions", null, result), result.mySessions, result);
        return result;
    }

    /** The user's past sessions, the latest first. */
    public static GetSessionsResult getAccountHistory(MixpanelAPI mp) {
        GetSessionsResult result = new GetSessionsResult();
        // Reads the same "sessions" key as getSessions, so both answers must share that shape.
        readSessions(call(mp, "getAccountHistory", "GET", "/api/history", null, result), result.mySessions, result);
        return result;
    }

    public static VehicleListResult getVehicleList(MixpanelAPI mp) {
        VehicleListResult result = new VehicleListResult();
        JSONObject json = call(mp, "getVehicleList", "GET", "/api/vehicles", null, result);
        // A non-200 answer leaves the vehicle list empty and keeps call's status.
        readVehicles(json, result);
        return result;
    }

    /** Replaces the user's vehicles with the list, in its order. */
    public static SaveVehicleResult saveVehicles(MixpanelAPI mp, ArrayList<Vehicle> vehicles) {
        SaveVehicleResult result = new SaveVehicleResult();
        try {
            JSONArray list = new JSONArray();
            // If any vehicle's toJSON throws, call is never reached, no request is sent and the
            // status becomes NO_ANSWER.
            for (Vehicle vehicle : vehicles) {
                list.put(vehicle.toJSON());
            }
            call(mp, "saveVehicles", "PUT", "/api/vehicles", new JSONObject().put("vehicles", list), result);
        } catch (Exception e) {
            failed(result, e);
        }
        return result;
    }

    public static GetPaymentMethodsResult getPaymentMethods(MixpanelAPI mp) {
        GetPaymentMethodsResult result = new GetPaymentMethodsResult();
        readCards(call(mp, "getPaymentMethods", "GET", "/api/cards", null, result), result);
        return result;
    }

    /** 200 with the user's cards, the new default among them. */
    public static GetPaymentMethodsResult setDefaultPaymentMethod(MixpanelAPI mp, String recordId) {
        GetPaymentMethodsResult result = new GetPaymentMethodsResult();
        // A PUT with a null body is sent without an entity.
        readCards(call(mp, "setDefaultPaymentMethod", "PUT", "/api/cards/" + recordId + "/default", null, result), result);
        return result;
    }

    /** 204 when deleted, with the cards left where they could be read; the last card is refused (409 with the server's message). */
    public static HttpResult deactivatePaymentMethod(MixpanelAPI mp, String recordId) {
        HttpResult result = new HttpResult();
        call(mp, "deactivatePaymentMethod", "DELETE", "/api/cards/" + recordId, null, result);
        // A 204 means the card was deleted; the remaining cards are then fetched. When that fetch
        // gives 200, the card list is returned with its status rewritten to 204, so callers can
        // check for a GetPaymentMethodsResult. Otherwise the plain 204 result is returned.
        if (result.getHttpStatus() == HttpStatus.SC_NO_CONTENT) {
            GetPaymentMethodsResult cards = getPaymentMethods(mp);
            if (cards.getHttpStatus() == HttpStatus.SC_OK) {
                cards.setHttpStatus(HttpStatus.SC_NO_CONTENT);
                return cards;
            }
        }
        return result;
    }

    /** 200 with the user's cards, the new one among them; a card the server refuses gives 400 with its message. */
    public static GetPaymentMethodsResult addPaymentMethod(MixpanelAPI mp, String cardNumber, String expiration, String cvv, String postalCode) {
        GetPaymentMethodsResult result = new GetPaymentMethodsResult();
        try {
            JSONObject body = new JSONObject().put("number", cardNumber).put("expiration", expiration)
                    .put("cvv", cvv).put("postalCode", postalCode);
            // A refused card gives a non-200 status, so readCards sees null and the list stays
            // empty.
            readCards(call(mp, "addPaymentMethod", "POST", "/api/cards", body, result), result);
        } catch (JSONException e) {
            failed(result, e);
        }
        return result;
    }

    private static void readSessions(JSONObject json, ArrayList<SessionResponse> sessions, HttpResult result) {
        try {
            // Null JSON (any non-200 answer) gives an empty list without touching the status, so a
            // failed call keeps its own code.
            JSONArray list = json == null ? new JSONArray() : json.getJSONArray("sessions");
            for (int i = 0; i < list.length(); i++) {
                SessionResponse session = new SessionResponse(list.getJSONObject(i));
                // Sessions that fail their own validity check are skipped silently rather than
                // failing the whole read.
                if (session.isValid()) sessions.add(session);
            }
        } catch (Exception e) {
            // Sessions read before the failure stay in the list, and the status becomes NO_ANSWER.
            failed(result, e);
        }
    }

    private static void readVehicles(JSONObject json, VehicleListResult result) {
        try {
            JSONArray list = json == null ? new JSONArray() : json.getJSONArray("vehicles");
            for (int i = 0; i < list.length(); i++) {
                // Unlike readSessions there is no validity filter; every entry is added, and the
                // first that throws stops the read with NO_ANSWER.
                result.myVehicles.add(new Vehicle(list.getJSONObject(i)));
            }
        } catch (Exception e) {
            failed(result, e);
        }
    }

    private static void readCards(JSONObject json, GetPaymentMethodsResult result) {
        try {
            JSONArray list = json == null ? new JSONArray() : json.getJSONArray("cards");
            for (int i = 0; i < list.length(); i++) {
                // Same rules as readVehicles: no filtering, and a throw keeps the cards read so
                // far and sets NO_ANSWER.
                result.myPaymentMethods.add(new PaymentMethodResponse(list.getJSONObject(i)));
            }
        } catch (Exception e) {
            failed(result, e);
        }
    }

    /**
     * The message is overwritten too, with null when the source had none.
     */
    private static void copyStatus(HttpResult from, HttpResult to) {
        to.setHttpStatus(from.getHttpStatus());
        to.setMessage(from.getMessage());
    }

    /**
     * Only the status changes; any server message already set is kept.
     */
    private static void failed(HttpResult result, Exception e) {
        Debug.Logd("WebServices unreadable answer: " + e);
        result.setHttpStatus(NO_ANSWER);
    }

    /**
     * Sends one request and sets the result's status and the server's message.
     *
     * @return the answer's JSON when the status is 200, else null
     */
    private static JSONObject call(MixpanelAPI mp, String worker, String method, String path, JSONObject body, HttpResult result) {
        final String url = HttpHelper.buildUrl(path);
        // The event is posted before the request, so every attempt is counted, including ones that
        // fail.
        MixpanelHelper.postEventApiCall(mp, url);
        HttpRequestBase request;
        // Any method other than GET and DELETE becomes a request with a body: PUT for "PUT" and
        // POST for anything else.
        if ("GET".equals(method)) {
            request = new HttpGet(url);
        } else if ("DELETE".equals(method)) {
            request = new HttpDelete(url);
        } else {
            HttpEntityEnclosingRequestBase withBody = "PUT".equals(method) ? new HttpPut(url) : new HttpPost(url);
            // With a null body, PUT and POST go out with no entity at all.
            if (body != null) {
                StringEntity entity = new StringEntity(body.toString(), "UTF-8");
                entity.setContentType("application/json");
                withBody.setEntity(entity);
            }
            request = withBody;
        }
        request.setHeader("Accept", "application/json");
        JSONObject json = null;
        int status;
        try {
            HttpResponse response = HttpHelper.getClient().execute(request);
            status = response.getStatusLine().getStatusCode();
            // A missing entity reads as empty text.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // An empty body gives null JSON without error, but a non-empty body that is not a JSON
            // object throws, which turns even a 200 into NO_ANSWER.
            json = text.length() == 0 ? null : new JSONObject(text);
            // optString gives an empty string when "type" is missing, so only an explicit "error"
            // type sets the message; a missing "message" sets it to null.
            if (json != null && "error".equals(json.optString("type"))) {
                result.setMessage(json.optString("message", null));
            }
            // wrong credentials are a failed log-in, not a lost session
            if ((status == 401 || status == 403) && !(result instanceof LoginResult)) {
                status = NOT_AUTHORISED;
            }
        } catch (IOException e) {
            // Covers network failures and failures while reading the body; any status already read
            // is discarded.
            status = NO_ANSWER;
        } catch (JSONException e) {
            status = NO_ANSWER;
        }
        Debug.Logd("WebServices." + worker + " " + method + " " + url + " -> " + status);
        result.setHttpStatus(status);
        // 204 counts as a success here, although it returns null JSON.
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
            MixpanelHelper.postEventApiError(mp, worker, qpApp.getServerName(), String.valueOf(status));
        }
        // Only a 200 passes the JSON on. A 204 or an error answer returns null, so callers tell
        // them apart by status; for example, a 404 with an error object sets the message and
        // status 404 and returns null.
        return status == HttpStatus.SC_OK ? json : null;
    }
}
