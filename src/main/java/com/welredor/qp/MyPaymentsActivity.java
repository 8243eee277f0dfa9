/*
 * Shows the user's saved payment cards in a drag-sort list where they can reorder or delete them,
 * then saves the new default card to the server. The adapter starts from a copy of
 * PaymentMethodManager's list, and reset() reloads it from the manager. Drags change only the
 * adapter's order; changesWereMade compares that order against the manager's list by recordID. On
 * Done, or on a confirmed back press, saveChanges sends the first row's recordID as the new
 * default through SetDefaultPaymentMethodTask. Only a 200 result stores the adapter order in the
 * manager and closes the screen. Deletion is confirmed by a dialog, then runs
 * DeactivatePaymentMethodTask, and the card is dropped locally only on a 204 result.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.qp.payment.PaymentMethodManager;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.remote.WebServices.GetPaymentMethodsResult;
import com.welredor.qp.remote.WebServices.HttpResult;
import com.welredor.qp.remote.WebServices.WebServicesAsyncTask;
import com.welredor.qp.remote.WebServices.WebServicesTaskHandler;
import com.welredor.qp.transport.PaymentMethodResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class MyPaymentsActivity extends Activity implements
		WebServicesTaskHandler, IProgressActivity {
		
	/**
	 * Boolean intent extra; when it is absent or false, onCreate hides the signup_steps view.
	 */
	public static final String EXTRA_SHOW_STEPS = "EXTRA_SHOW_STEPS";

	private DragSortListView mDslv;

	private DragSortController mController;

	private MixpanelAPI mMixpanel;

	/**
	 * Settings read by buildController: a drag starts from the row's drag handle, and a row is
	 * removed by clicking its remove view.
	 */
	private int dragStartMode = DragSortController.ON_DRAG;
	private boolean removeEnabled = true;
	private int removeMode = DragSortController.CLICK_REMOVE;
	private boolean sortEnabled = true;
	private boolean dragEnabled = true;
	
	/**
	 * Holds the order the user is editing; it is compared against the manager's stored list to
	 * decide whether anything changed.
	 */
	private PaymentsAdapter myAdapter;
	
	private static final int REQUEST_ADD_PAYMENT_METHOD = 1;

	private boolean mFinished;
	
	private ProgressDialogHandler myProgressHandler;

	/**
	 * Reorders only the local adapter, and nothing reaches the server until saveChanges. Dropping
	 * a row where it started does nothing. For example, moving from 2 to 0 puts the third card
	 * first, so it becomes the default on save.
	 */
	private DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				PaymentMethodResponse item = myAdapter.getPaymentMethod(from);
				myAdapter.remove(item);
				myAdapter.insert(item, to);
			}
		}
	};
	

	/**
	 * Does not remove the row itself: confirmDelete decides, and cancelling redraws the list so
	 * the row shows in place again.
	 */
	private RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			PaymentMethodResponse pm = myAdapter.getPaymentMethod(which);
			confirmDelete(pm, which);
		}
	};
	
	private class PaymentsAdapter extends ArrayAdapter<PaymentMethodResponse> {
		private LayoutInflater mInflater;

		/**
		 * Passes a clone of the manager's ArrayList, so the adapter's insert and remove change a
		 * separate list while sharing the same card objects.
		 */
		PaymentsAdapter(final Activity activity) {
			super(activity, R.layout.payment_manage_list_item,
					(List<PaymentMethodResponse>) PaymentMethodManager
							.getPaymentMethods().clone());
			mInflater = LayoutInflater.from(activity);
		}

		/**
		 * Drops any unsaved reordering and refills the rows from the manager's current list, in
		 * its stored order.
		 */
		void reset() {
			clear();
			for (PaymentMethodResponse m : PaymentMethodManager
					.getPaymentMethods()) {
				add(m);
			}
		}

		/**
		 * Recycles rows: a newly inflated row keeps its three child views in a ViewHolder tag, so
		 * a reused row skips the findViewById lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.payment_manage_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.cardView = (ImageView) v.findViewById(R.id.my_payments_item_card);
				holder.description = (TextView) v
						.findViewById(R.id.my_payments_item_description);
				holder.description2 = (TextView) v
						.findViewById(R.id.my_payments_item_description2);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			final PaymentMethodResponse method = getPaymentMethod(position);
			
			holder.description.setText(getString(R.string.payment_method_summary, method.lastFour));
			holder.description2.setText(getString(R.string.payment_method_expiration, method.expiration));
			
			final int brandUnknown = -1;
			final int brandVisa = 1;
			final int brandMastercard = 2;
			final int brandAmex = 3;
			final int brandDiscover = 4;

			int iconId = -1;

			// Matching is exact and case-sensitive, so "Visa" or a null cardScheme both give
			// brandUnknown, because equals returns false for them.
			int brand = brandUnknown;
			if ("visa".equals(method.cardScheme)) {
				brand = brandVisa;
			} else if ("mastercard".equals(method.cardScheme)) {
				brand = brandMastercard;
			} else if ("discover".equals(method.cardScheme)) {
				brand = brandDiscover;
			} else if ("amex".equals(method.cardScheme)) {
				brand = brandAmex;
			}

			switch (brand) {
			case brandVisa:
				iconId = R.drawable.visa;
				break;

			case brandMastercard:
				iconId = R.drawable.mastercard;
				break;

			case brandAmex:
				iconId = R.drawable.american_express;
				break;

			case brandDiscover:
				iconId = R.drawable.discover;
				break;

			// INVISIBLE keeps the icon's space, so text stays lined up with rows that show a brand
			// icon.
			case brandUnknown:
			default:
				holder.cardView.setVisibility(View.INVISIBLE);
				break;
			}

			if (iconId != -1) {
				// a recycled row may have hidden the icon for an unknown brand
				holder.cardView.setVisibility(View.VISIBLE);
				holder.cardView.setImageResource(iconId);
			}

			return v;
		}

		PaymentMethodResponse getPaymentMethod(int position) {
			return getItem(position);
		}

		class ViewHolder {
			ImageView cardView;
			TextView description;
			TextView description2;

		}
	}

	/**
	 * If the list order differs from the stored one, the user is asked whether to save before
	 * leaving; otherwise back behaves normally.
	 */
	@Override
	public void onBackPressed() {
		if (changesWereMade()) {
			confirmSaveChanges();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * With no changes it just closes the screen. Otherwise the first row is sent as the new
	 * default, and the screen closes only after the server accepts it.
	 */
	private void saveChanges() {
		if (!changesWereMade()) {
			finish();
			return;
		}
		
		// With no rows it returns without closing the screen or calling the server.
		int methodCount = myAdapter.getCount();
		if (methodCount == 0) {
			// nothing to do.
			return;
		}
		
		// new default
		final PaymentMethodResponse newDefault = myAdapter.getPaymentMethod(0);

		// Copies the adapter order now, so the list stored on success is the order that was on
		// screen when saving began.
		final ArrayList<PaymentMethodResponse> newList = new ArrayList<PaymentMethodResponse>();
		for (int i = 0; i < methodCount; i++) {
			PaymentMethodResponse pm = myAdapter.getPaymentMethod(i);
			newList.add(pm);
		}

		
		// Only the default card's recordID goes to the server. The rest of the order is kept
		// locally when newList is stored in the manager.
		SetDefaultPaymentMethodTask task = new SetDefaultPaymentMethodTask(this, this, newDefault.recordID, new WebServicesTaskHandler(){


			@Override
			public void handleWebServicesTaskResult(HttpResult result) {
				// Only a saved default stores the local order and closes the screen; a failure
				// goes to the screen's own handling.
				if (result.getHttpStatus() != HttpStatus.SC_OK) {
					MyPaymentsActivity.this.handleWebServicesTaskResult(result);
					return;
				}
				PaymentMethodManager.setPaymentMethods(newList);
				finish();
			}});
		
		task.execute();
	}

	/**
	 * Starts from "changed"; do/while(false) lets a size mismatch break out early. The result is
	 * false only when both lists have the same length and the same recordID at each position. For
	 * example, [A,B,C] against [B,A,C] differs at index 0, so the result is true.
	 */
	private boolean changesWereMade() {
		boolean changes = true;

		int methodCount = myAdapter.getCount();
		ArrayList<PaymentMethodResponse> orgList = PaymentMethodManager.getPaymentMethods();
		do {
			if (methodCount != orgList.size()) {
				break;
			}

			boolean checked = true;
			for (int i = 0; i < methodCount; i++) {
				PaymentMethodResponse newPm = myAdapter.getPaymentMethod(i);
				PaymentMethodResponse oldPm = orgList.get(i);
				if (!newPm.recordID.equals(oldPm.recordID)) {
					checked = false;
					break;
				}
			}

			if (checked) {
				changes = false;
			}
		} while (false);
		
		return changes;
	}
	/**
	 * Yes starts saveChanges. No closes the dialog and leaves the screen open with the edits
	 * intact.
	 */
	private void confirmSaveChanges() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.payments_confirm_changes_title)
				.setMessage(R.string.payments_confirm_changes_message)
				.setPositiveButton(R.string.payments_confirm_changes_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mFinished = true;
								saveChanges();
							}
						})
				.setNegativeButton(R.string.payments_confirm_changes_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								// nope.
							}
						}).setCancelable(true);

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	
	/**
	 * The progress handler and adapter are created before setupDslv, because setupDslv attaches
	 * myAdapter to the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment_manage);
		mMixpanel = MixpanelAPI.getInstance(this,
				"YOUR_MIXPANEL_TOKEN");

		myProgressHandler = new ProgressDialogHandler(this);
		
		// create our adapter
		myAdapter = new PaymentsAdapter(this);

		setupDslv();
		
		boolean showSteps = getIntent().getBooleanExtra(EXTRA_SHOW_STEPS, false);
		if(!showSteps) {
			findViewById(R.id.signup_steps).setVisibility(View.GONE);
		}

		findViewById(R.id.my_payment_methods_add).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						addPaymentMethod();
					}
				});

		findViewById(R.id.my_payment_methods_done).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mFinished = true;
						saveChanges();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myProgressHandler.onDestroy();
	}
	
	/**
	 * Reloads the rows from the manager each time the screen starts again, which also drops any
	 * reordering that was not saved.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		myAdapter.reset();
	}

	
	/**
	 * The controller serves as both the float view manager and the touch listener, so it handles
	 * handle drags and remove-view clicks.
	 */
	private void setupDslv() {
		mDslv = (DragSortListView) findViewById(android.R.id.list);
		mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		mDslv.setAdapter(myAdapter);
	}



	private DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.my_payments_item_drag_handle);
		controller.setClickRemoveId(R.id.my_payments_item_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	/**
	 * Not authorised closes the screen and shows the logout message. Any other status besides 200
	 * shows an error, restores the stored order and clears mFinished. A 200 result does nothing
	 * here.
	 */
	@Override
	public void handleWebServicesTaskResult(HttpResult result) {
		if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
			finish();
			qpApp.showLogoutMessage(this);
		} else if (result.getHttpStatus() != HttpStatus.SC_OK) {
			result.showErrorDialog(this, null);
			myAdapter.reset();
			// never finish on error
			mFinished = false;
		}
	}
	
	/**
	 * Shown instead of a delete confirmation when one card or fewer remains; OK redraws the list
	 * so the row shows again.
	 */
	private void alertLastMethod() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.payment_methods)
				.setMessage(R.string.payments_delete_last)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								myAdapter.notifyDataSetChanged();
							}
						});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Calls the deactivate service in the background. Only when that call returns 200 does it also
	 * fetch the card list into getMethodsResult. The result passed on is always the deactivate
	 * call's own.
	 */
	private class DeactivatePaymentMethodTask extends WebServicesAsyncTask {

		String recordId;
		WebServices.HttpResult getMethodsResult;

		DeactivatePaymentMethodTask(Activity activity,
				IProgressActivity progressDialogActivity,
				String method_id,
				WebServicesTaskHandler taskCompleteHandler) {
			super(activity, progressDialogActivity, taskCompleteHandler);
			recordId = method_id;
		}

		@Override
		protected int getProgressMessage() {
			return R.string.payment_method_deactivating;
		}

		@Override
		protected HttpResult doInBackground(Void... args) {
			HttpResult result = WebServices.deactivatePaymentMethod(mMixpanel,
					recordId);
			if (result.getHttpStatus() == HttpStatus.SC_OK) {
				getMethodsResult = WebServices.getPaymentMethods(mMixpanel);
			}
			return result;
		}
	}
	
	
	/**
	 * Sends the chosen default in the background and, only after a 200 reply, fetches the card
	 * list into getMethodsResult. The setDefault reply is what the handler receives.
	 */
	private class SetDefaultPaymentMethodTask extends WebServicesAsyncTask {
		String recordId;
		WebServices.HttpResult getMethodsResult;

		SetDefaultPaymentMethodTask(Activity activity,
				IProgressActivity progressDialogActivity,
				String method_id,
				WebServicesTaskHandler taskCompleteHandler) {
			super(activity, progressDialogActivity, taskCompleteHandler);
			recordId = method_id;
		}

		protected int getProgressMessage() {
			return R.string.payment_method_saving;
		}

		protected HttpResult doInBackground(Void... args) {
			HttpResult result = WebServices.setDefaultPaymentMethod(mMixpanel, recordId);
			if (result.getHttpStatus() == HttpStatus.SC_OK) {
				getMethodsResult = WebServices.getPaymentMethods(mMixpanel);
			}
			return result;
		}
	}

	
	
	/**
	 * The whole list is checked here: with one row or none, no delete is allowed and
	 * alertLastMethod runs instead.
	 */
	private void confirmDelete(final PaymentMethodResponse method, final int which) {

		if (myAdapter.getCount() <= 1) {
			alertLastMethod();
			return;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.payments_delete_confirm_title)
				.setMessage(R.string.payments_delete_confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								DeactivatePaymentMethodTask task = new DeactivatePaymentMethodTask(MyPaymentsActivity.this,
										MyPaymentsActivity.this,
										method.recordID,
										new WebServicesTaskHandler(){

											@Override
											public void handleWebServicesTaskResult(HttpResult result) {
												// A delete counts as successful only with 204. Any
												// other status shows the error and redraws the list,
												// so the row appears again.
												if (result.getHttpStatus() != HttpStatus.SC_NO_CONTENT) {
													result.showErrorDialog(MyPaymentsActivity.this,
															null);
													myAdapter.notifyDataSetChanged();
												} else {
													// Removes the card from both the adapter and the
													// manager's stored list, so a later changesWereMade
													// check compares lists of equal length.
													myAdapter.remove(method);
													PaymentMethodManager.getPaymentMethods().remove(method);
													// A fresh server list is applied when the result
													// carries one. Otherwise the removal from the
													// adapter and the manager stands.
													if (result instanceof WebServices.GetPaymentMethodsResult) {
														GetPaymentMethodsResult gpm =
																(WebServices.GetPaymentMethodsResult) result;
														PaymentMethodManager.setPaymentMethods(gpm.getPaymentMethods());
														myAdapter.reset();
													}
												}

											}});
								task.execute();

							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								// nope, return it to original position.
								myAdapter.notifyDataSetChanged();
							}
						}).setCancelable(true);

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Opens AddPaymentMethodActivity with request code REQUEST_ADD_PAYMENT_METHOD.
	 */
	private void addPaymentMethod() {
		// let's get a new payment method
		Intent i = new Intent(this, AddPaymentMethodActivity.class);
		this.startActivityForResult(i, REQUEST_ADD_PAYMENT_METHOD);

	}
	

	/**
	 * The progress dialog methods used by the web service tasks all pass through to
	 * myProgressHandler, which onDestroy also releases.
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
