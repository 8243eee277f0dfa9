/*
 * Confirms the end of a parking session, either as a plain checkout or as a pay-and-exit through a
 * gate, and returns RESULT_OK to the caller only after the server reports success. onCreate reads
 * the session and an optional gate response from the intent, fills in the location and vehicle
 * details, and picks one of two layouts from the session's effective rate: a manual charge field
 * or a read-only charge message. syncActionButton hides the action button behind a prompt until a
 * manual amount is typed. clickAction starts an end-session task with this activity as its handler
 * and progress host, and handleWebServicesTaskResult reacts to the results.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.MixpanelHelper;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.helpers.Formatters;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.transport.GateResponse;
import com.welredor.qp.transport.LocationResponse;
import com.welredor.qp.transport.RateResponse;
import com.welredor.qp.transport.SessionResponse;
import com.welredor.qp.util.CurrencyFormatInputFilter;

import org.apache.http.HttpStatus;

import java.util.Locale;

/**
 * This is the activity that handles confirmation of a checkout or exit from the lot.  The caller 
 * must pass a session with all necessary data.  The effective rate (both manual and non-manual) should
 * be set on the session (see SessionResponse.getEffectiveRate()). 
 * 
 * The activity will return RESULT_OK if the session was successfully ended.  The caller should
 * handle checkout-only functionality - this activity handles displaying the passcode and end-of-session
 * messages.
 */
public class ConfirmPaymentActivity extends Activity implements WebServices.WebServicesTaskHandler, IProgressActivity {
	
    /**
     * Intent extra keys; EXTRA_SESSION is also the key used to hand the ended session to
     * PasscodeActivity.
     */
    public static final String EXTRA_SESSION = "session";
    public static final String EXTRA_GATE_RESPONSE = "gateResponse";
    
    /**
     * Owns the progress dialog shown while the end-session task runs, and is told about onDestroy.
     */
    private ProgressDialogHandler myProgressHandler;
    private SessionResponse session;

    /**
     * Null when no gate is involved; only a non-null response that reports a gate exit switches to
     * the pay-and-exit wording, and it is passed to the end-session task unchanged.
     */
    private GateResponse gateResponse;
	
	// Keep track of the manually-entered charge
	private EditText paymentEditText;
    /**
     * Analytics client used for the checkout events and the back-press cancel event.
     */
    private MixpanelAPI mMixpanel;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_payment);
		mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		
		myProgressHandler = new ProgressDialogHandler(this);
		
        // Get intent and any additional required data
		final Intent intent = getIntent();
        // The session extra is required, because setupLocationInfo, syncActionButton and the rate
        // check below use it without a null check.
        session = intent.getParcelableExtra(EXTRA_SESSION);
        gateResponse = intent.getParcelableExtra(EXTRA_GATE_RESPONSE);

        // Set up the header based on whether it's a checkout or just a pay and exit
        final TextView header = (TextView) findViewById(R.id.confirm_title);
        // Touching the header dismisses the soft keyboard; returning false lets the touch go on to
        // normal handling.
        header.setOnTouchListener(new View.OnTouchListener() {
         	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	hideKeyboard();
            	return false;
            }
        });
        Button actionButton = (Button) findViewById(R.id.confirm_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	clickAction();
			}
		});
        if (gateResponse != null && gateResponse.isGateExit()) {
        	header.setText(R.string.confirm_payment_title_pay_and_exit);
        	actionButton.setText(R.string.confirm_pay_and_exit);
        } else {
        	header.setText(R.string.confirm_payment_title_checkout);
        	actionButton.setText(R.string.confirm_checkout);
        }
		// Must be assigned before syncActionButton runs, because that method reads this field's
		// text when the rate is manual.
		paymentEditText = (EditText) findViewById(R.id.confirm_charge);
		
        // Set up the location info
        setupLocationInfo();

        // Set up the action button and message
        syncActionButton();
		final TextView messageTextView = (TextView) findViewById(R.id.confirm_messages);
		
        // If it's a manual checkout, show the text field to enter in the amount.  Otherwise show the current charge
		final View chargeContainer = findViewById(R.id.confirm_charge_container);
        // A manual rate means the user types the charge; any other rate, or none, shows the known
        // charge as text instead.
        final RateResponse rate = session.getEffectiveRate();
        if (rate != null && rate.isManual()) {
        	messageTextView.setVisibility(View.GONE);
        	// Only manual entries get the currency filter, and each text change re-runs
        	// syncActionButton, so the prompt and the button swap as soon as the field goes from
        	// empty to filled or back.
        	paymentEditText.setFilters(new InputFilter[] { new CurrencyFormatInputFilter() });
        	paymentEditText.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					syncActionButton();
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void afterTextChanged(Editable s) {}
			});
        	paymentEditText.requestFocus();
        } else {
        	// Without a manual rate the entry field is hidden; a non-empty current charge is shown
        	// formatted, otherwise a generic message about the total after exit.
        	chargeContainer.setVisibility(View.GONE);
        	String msg;
        	if (!TextUtils.isEmpty(session.getCurrentCharge())) {
        		msg = getString(R.string.confirm_current_charges, Formatters.formatCurrency(this, session.getCurrentCharge()));
        	} else {
        		msg = getString(R.string.confirm_total_after_exit);
        	}
        	messageTextView.setText(msg);
        }
        
		// By default there's no result; RESULT_OK is set once the session has been ended
        setResult(RESULT_CANCELED);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myProgressHandler.onDestroy();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(paymentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Checks run in order: the not-authorised status finishes and shows the logout message; any
	 * other non-OK status shows an error dialog whose button finishes the screen, leaving
	 * RESULT_CANCELED; only OK results go on.
	 */
	public void handleWebServicesTaskResult(WebServices.HttpResult result) {

		// If not authorized, redirect to login
        if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
        	finish();
            qpApp.showLogoutMessage(this);
            return;
        }
        
        // If there's an error, display to the user
        if (result.getHttpStatus() != HttpStatus.SC_OK) {
        	result.showErrorDialog(this, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
        	return;
        }
        
        // Successful results of other types are ignored and the screen stays open.
        if (result instanceof WebServices.EndSessionAndGetSessionsResult) {        
	        // Ok, it worked!  Display the pass code activity, set the result code to ok and finish
            final WebServices.EndSessionAndGetSessionsResult endSessionResult = (WebServices.EndSessionAndGetSessionsResult) result;
            final RateResponse rate = session.getEffectiveRate();
	        // Analytics are posted only when an effective rate exists, and the total is taken from
	        // the session's current charge, not from the typed amount.
	        if (rate != null) {
		        final String locationName = session.getLocationInfo().getLocation().getName();
		        final String baseAmount = rate.getInitialCost();
		        final String convenienceCharge = rate.getConvenienceFee();
		        final String totalCharge = session.getCurrentCharge();
		        if (rate.isManual()) {
			        MixpanelHelper.postEventManualCheckout(mMixpanel, locationName, session.getLocationInfo().getLocation().getRecordId(),
			        		baseAmount, convenienceCharge, totalCharge);
		        } else {
			        MixpanelHelper.postEventSessionCheckout(mMixpanel, locationName, session.getLocationInfo().getLocation().getRecordId(),
			        		baseAmount, convenienceCharge, totalCharge, session.getLocationInfo().getLocation().getCity(), session.getLocationInfo().getLocation().getState(), session.getLocationInfo().getLocation().getProvider().getRecordId(), session.getLocationInfo().getLocation().getProvider().getName());
		        }
	        }
	        // The passcode screen receives the session returned in the end-session response, not
	        // the one this activity was started with.
	        final Intent intent = new Intent(this, PasscodeActivity.class);
	   		intent.putExtra(EXTRA_SESSION, endSessionResult.getEndSessionResult().getEndSession().getSession());
	   		startActivity(intent);
	        // The result is set before finish so the caller sees RESULT_OK.
	        setResult(RESULT_OK);
	        finish();
        }
       	
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		DialogType dialogType = DialogType.valueOf(id);
		
		switch (dialogType) {
		case DIALOG_VEHICLE_SUMMONED:
			break;
		}
		return super.onCreateDialog(id, args);
	}
	
	enum DialogType {
		DIALOG_VEHICLE_SUMMONED(1);

		private int value;

		private int getValue() {
			return value;
		}

		private DialogType(int v) {
			value = v;
		}
		
		/**
		 * Only id 1 is mapped; any other id throws IllegalArgumentException.
		 */
		private static DialogType valueOf(int v) {
			switch (v) {
				case 1: return DIALOG_VEHICLE_SUMMONED;
				default: throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * The inverse of setErrorMessage: hides the error text and shows the action button again.
	 */
	private void setActionButton() {
		
		// Set up the action button
		findViewById(R.id.confirm_error).setVisibility(View.GONE);
		final Button actionButton = (Button) findViewById(R.id.confirm_action);
		actionButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Puts the error text in place of the action button; multi-line mode allows up to five lines,
	 * otherwise one line with marquee ellipsizing.
	 */
	private void setErrorMessage(String error, boolean allowMultiline) {

		// Set up the text
		final TextView errorText = (TextView) findViewById(R.id.confirm_error);
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(error);
		if (allowMultiline) {
			errorText.setMaxLines(5);
		} else {
			errorText.setMaxLines(1);
			errorText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}
		
		// Hide the action button
		final Button actionButton = (Button) findViewById(R.id.confirm_action);
		actionButton.setVisibility(View.GONE);
	}
	
	/**
	 * The button is hidden only for a manual rate whose entry is blank after trimming: "  " shows
	 * the enter-amount prompt, "5" shows the button, and non-manual rates always show the button.
	 */
	private void syncActionButton() {

		int messageResource = 0;
		boolean allowMultiLine = false;
		
		final RateResponse rate = session.getEffectiveRate();
		if (rate != null && rate.isManual()) {
			if (paymentEditText.getText().toString().trim().length() == 0) {
	            messageResource = R.string.confirm_enter_amount;
			}
		}
		
		if (messageResource != 0) {
			setErrorMessage(getString(messageResource), allowMultiLine);
		} else {
			setActionButton();
		}
		
	}
	
    /**
     * For a manual rate the typed text is parsed; unparseable text returns without starting the
     * task. For other rates chargeToApply stays null, so no amount is sent.
     */
    private void clickAction() {
    	
    	// Parse the entered amount
        String chargeToApply = null;
		final RateResponse rate = session.getEffectiveRate();
		if (rate != null && rate.isManual()) {
			float charge;
			try {
		        charge = Float.valueOf(paymentEditText.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			// The amount is normalized to two decimals with a dot whatever the device locale, so
			// an entry of 12.5 is sent as "12.50".
			chargeToApply = String.format(Locale.US, "%.2f", charge);
		}
    	
		// Start the end session task, which will also run get sessions task
	    new WebServices.EndSessionTask(this, this, this, session, chargeToApply, gateResponse).execute();
    }
    
    /**
     * Logs a cancel event with the location details; the result stays RESULT_CANCELED as set in
     * onCreate.
     */
    @Override
    public void onBackPressed() {
    	final LocationResponse location = session.getLocationInfo().getLocation();
    	MixpanelHelper.postEventSessionCheckoutCancel(mMixpanel, location.getName(), location.getRecordId(), location.getCity(), location.getState(), location.getProviderRecordId(), location.getProviderName());
    	super.onBackPressed();
    }

	/**
	 * The logo is loaded only when the location has a non-empty URL, using the app's image options
	 * with the app logo as the loading and failure image; otherwise the layout's image stays.
	 */
	private void setupLocationInfo() {

		final LocationResponse locationResponse = session.getLocationInfo().getLocation();
        final ImageView logoImageView = (ImageView) findViewById(R.id.confirm_logo);
        if (!TextUtils.isEmpty(locationResponse.getLocationLogoUrl())) {
        	final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(qpApp.getDisplayImageOptions());
        	builder.showImageOnLoading(R.drawable.qp_logo).showImageOnFail(R.drawable.qp_logo);
        	ImageLoader.getInstance().displayImage(locationResponse.getLocationLogoUrl(), logoImageView, builder.build());
        }
        
        // Location name
        final TextView locationName = (TextView) findViewById(R.id.confirm_location_name);
        locationName.setText(locationResponse.getName());
        
        // Provider name
        final TextView providerName = (TextView) findViewById(R.id.confirm_provider_name);
        providerName.setText(locationResponse.getProvider().getName());

        // Vehicle
        final TextView vehicleDisplay = (TextView) findViewById(R.id.confirm_vehicle_display);
        final TextView vehiclePlate = (TextView) findViewById(R.id.confirm_vehicle_plate);
        vehicleDisplay.setText(session.getVehicle().getDescription());
        vehiclePlate.setText(session.getVehicle().getPlate());
        
	}

	/**
	 * These IProgressActivity methods delegate to the shared progress handler, which the
	 * end-session task drives through this activity.
	 */
	public ProgressDialog getProgressDialog() {
		return myProgressHandler.getProgressDialog();
	}

	public void showProgressDialog(String message) {
		myProgressHandler.showProgressDialog(message);
	}
	
	public void updateProgressMessage(String message) {
		myProgressHandler.updateProgressMessage(message);
	}

	public void hideProgressDialog() {
		myProgressHandler.hideProgressDialog();
	}
	
}
