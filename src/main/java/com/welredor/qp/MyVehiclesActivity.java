/*
 * Lets the user manage a list of vehicles, each a description plus a plate, shown in a drag-sort
 * list. The user can reorder rows by dragging, remove rows after a confirmation, add or edit rows
 * through a details dialog, and check one row as the default. All edits change only the adapter's
 * own copy of the list held by Vehicles. saveChanges builds the list with the checked vehicle
 * first and runs SaveVehicleTask, which saves and then reloads the list from the web service. The
 * result handler replaces the list in Vehicles and resets the adapter; it closes the screen only
 * when mFinished was set first.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.vehicle.Vehicle;
import com.welredor.qp.vehicle.Vehicles;
import com.welredor.ui.CheckableLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;

public class MyVehiclesActivity extends Activity implements IProgressActivity {
    private MixpanelAPI mMixpanel;
    private DragSortListView mDslv;
    private DragSortController mController;
    private ProgressDialogHandler myProgressHandler;
    private VehicleAdapter myAdapter;
    private Button mEditButton;

    /**
     * Drag-sort settings read once by buildController and setupDslv: drags start from the row's
     * handle, and a click on the row's remove view asks for removal.
     */
    private int dragStartMode = DragSortController.ON_DRAG;
    private boolean removeEnabled = true;
    private int removeMode = DragSortController.CLICK_REMOVE;
    private boolean sortEnabled = true;
    private boolean dragEnabled = true;
    /**
     * Toggled by the edit button and copied into the adapter, which shows drag and remove controls
     * while it is true.
     */
    private boolean mIsEditing;
    private boolean mShowSteps;
    /**
     * Set to true just before saveChanges when the user wants to leave. A successful save then
     * finishes the screen, and a failed save clears it so the screen stays open.
     */
    private boolean mFinished;

    /**
     * Upper bound on the trimmed plate length checked in the details dialog; a 21-character plate
     * is rejected.
     */
    public static final int MAX_PLATE_LENGTH = 20;
    /**
     * Boolean intent extras read in onCreate. The add flag opens the add dialog at once. The steps
     * flag keeps the signup steps view, and after a finishing save it opens MyPaymentsActivity
     * with the same flag set.
     */
    public static final String EXTRA_ADD_VEHICLE = "EXTRA_ADD_VEHICLE";
    public static final String EXTRA_SHOW_STEPS  = "EXTRA_SHOW_STEPS";

    /**
     * Moves the dragged row by taking it out and reinserting it at the drop index, so later rows
     * shift by one; a drop on its own position changes nothing.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Vehicle item = myAdapter.getVehicle(from);
                myAdapter.remove(item);
                myAdapter.insert(item, to);
            }
        }
    };

    /**
     * The list only reports the click here. confirmDelete decides whether the row really goes, and
     * it removes by object rather than by this index.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            Vehicle vehicle = myAdapter.getVehicle(which);
            confirmDelete(vehicle, which);
        }
    };

    /**
     * If nothing differs from Vehicles, this finishes with RESULT_OK at once. Otherwise it copies
     * the rows with the checked vehicle moved to the front and sends them. Example: rows A,B,C
     * with C checked (position 2) give C,A,B; with A checked (position 0) the order A,B,C is kept.
     */
    private void saveChanges() {
        if (changesWereMade()) {
            ArrayList<Vehicle> newList = new ArrayList<Vehicle>();
            int numVehicles = myAdapter.getCount();
            int defaultVehiclePosition = mDslv.getCheckedItemPosition();
            // A position of 0 is already first and needs no move. A position that names no row
            // (nothing checked, or the checked row was deleted) also skips this and then fails the
            // index test below, so the order stays as shown.
            if (defaultVehiclePosition > 0 && defaultVehiclePosition < numVehicles) {
                Vehicle vehicle = myAdapter.getVehicle(defaultVehiclePosition);
                newList.add(vehicle);
            }
            for (int index = 0; index < numVehicles; ++index) {
                // Skips only the checked row already added above; when the position is 0 or less,
                // every row is copied in order.
                if (defaultVehiclePosition <= 0 || defaultVehiclePosition != index) {
                    Vehicle vehicle = myAdapter.getVehicle(index);
                    newList.add(vehicle);
                }
            }
            // The true flag makes the task save before it reloads; the handler runs with the
            // combined result.
            new SaveVehicleTask(this, this, new WebServices.WebServicesTaskHandler() {
                @Override
                public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                    // An unauthorised reply cancels and closes the screen before showing the
                    // logout message.
                    if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
                        MyVehiclesActivity.this.setResult(RESULT_CANCELED);
                        MyVehiclesActivity.this.finish();
                        qpApp.showLogoutMessage(MyVehiclesActivity.this);
                    } else if (result.getHttpStatus() != HttpStatus.SC_OK) {
                        result.showErrorDialog(MyVehiclesActivity.this, null);
                        myAdapter.reset();
                        mFinished = false;
                    } else if (result instanceof SaveVehicleAndLoadVehicleResult) {
                        SaveVehicleAndLoadVehicleResult saveResult = (SaveVehicleAndLoadVehicleResult) result;
                        Vehicles.setVehicleList(saveResult.vehicleListResult.getVehicles());
                        myAdapter.reset();
                        Toast.makeText(MyVehiclesActivity.this, saveResult.successMessageId, Toast.LENGTH_SHORT)
                                .show();
                        if (mFinished) {
                            setResult(Activity.RESULT_OK);
                            finish();
                            if (mShowSteps) {
                                Intent intent = new Intent(MyVehiclesActivity.this, MyPaymentsActivity.class);
                                intent.putExtra(EXTRA_SHOW_STEPS, true);
                                startActivity(intent);
                            }
                        }
                    }
                }

            }, true, R.string.vehiclelist_updated, newList).execute();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Asks whether to save when leaving with changes. Yes saves and finishes only after the save
     * succeeds; No finishes with RESULT_CANCELED and drops the edits. Cancelling the dialog keeps
     * the screen and its edits.
     */
    private void confirmSaveChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.vehiclelist_confirm_changes_title)
        .setMessage(R.string.vehiclelist_confirm_changes_message)
            .setPositiveButton(R.string.vehiclelist_confirm_changes_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mFinished = true;
                            saveChanges();
                        }
                    }
                    )
            .setNegativeButton(R.string.vehiclelist_confirm_changes_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(Activity.RESULT_CANCELED);
                            MyVehiclesActivity.this.finish();
                        }
                    })
                    .setCancelable(true);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if(changesWereMade()) {
            confirmSaveChanges();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Compare the current set of vehicles (and default) to that in Vehicles to see if
     * any changes were made.
     * 
     * @return true iff one or more changes were made
     */
    private boolean changesWereMade() {
        // A count that differs from Vehicles counts as a change. With equal counts, the first row
        // whose plate or description differs returns true. If every row matches, only the default
        // decides: a checked position other than 0 is a change, because saving would move that
        // vehicle to the front.
        boolean changesMade = true;
        int numVehicles = myAdapter.getCount();
        ArrayList<Vehicle> vehicleList = Vehicles.getVehicleList();
        if (numVehicles == vehicleList.size()) {
            for (int index = 0; index < numVehicles; ++index) {
                Vehicle v1 = myAdapter.getVehicle(index);
                Vehicle v2 = vehicleList.get(index);
                if (0 != v1.getPlate().compareTo(v2.getPlate()) ||
                    0 != v1.getDescription().compareTo(v2.getDescription())) {
                    return changesMade;
                }
            }
            int position = mDslv.getCheckedItemPosition();
            changesMade = (0 != position);
        }
        return changesMade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_vehicles);
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        myProgressHandler = new ProgressDialogHandler(this);
        // The adapter must exist before setupDslv, which attaches it to the list.
        myAdapter = new VehicleAdapter(this);
        setupDslv();
        Intent intent = getIntent();
        boolean addVehicle = intent.getBooleanExtra(EXTRA_ADD_VEHICLE, false);
        if (addVehicle) {
            // Opens the add dialog as soon as the screen starts when the caller asks for it.
            editVehicleDetails(new Vehicle("", ""), true);
        }
        mShowSteps = intent.getBooleanExtra(EXTRA_SHOW_STEPS, false);
        if (! mShowSteps) {
            findViewById(R.id.signup_steps).setVisibility(View.GONE);
        }
        findViewById(R.id.my_vehicles_add_vehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editVehicleDetails(new Vehicle("", ""), true);
            }
        });
        findViewById(R.id.my_vehicles_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFinished = true;
                saveChanges();
            }
        });
        mEditButton = (Button) findViewById(R.id.my_vehicles_edit);
        // Switches edit mode on and off. The button text shows the action the next tap will take.
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsEditing) {
                    mIsEditing = false;
                    myAdapter.setEditing(false);
                    mEditButton.setText(R.string.edit);
                } else {
                    mIsEditing = true;
                    myAdapter.setEditing(true);
                    mEditButton.setText(R.string.done);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the progress handler release its dialog along with the activity.
        myProgressHandler.onDestroy();
    }

    private void setupDslv() {
        // The controller serves as both the float view manager and the touch listener, so drags
        // from the handle and clicks on the remove view both reach the list.
        mDslv = (DragSortListView) findViewById(android.R.id.list);
        mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(dragEnabled);
        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);
        mDslv.setAdapter(myAdapter);
        // Tapping a row opens the edit dialog filled with that row's vehicle.
        mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id
                    ) {
                final Vehicle vehicle = myAdapter.getVehicle(position);
                editVehicleDetails(vehicle, false);
            }
        });
        // saveChanges always sends the default vehicle first, so the first row starts checked as
        // the default.
        mDslv.setItemChecked(0, true);
    }

    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.my_vehicles_item_drag_handle);
        controller.setClickRemoveId(R.id.my_vehicles_item_remove);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    /**
     * Can't delete the last vehicle, so tell the user about it.
     */
    private void alertLastVehicle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.manage_vehicles)
        .setMessage(R.string.vehiclelist_delete_last_vehicle)
            .setPositiveButton(R.string.yes, null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When a vehicle gets deleted,
     * confirm with the user first.  
     * @param vehicle
     * @param which
     */
    private void confirmDelete(final Vehicle vehicle, final int which) {
        // A list with one row or fewer keeps its last vehicle, and the user is told why.
        if (myAdapter.getCount() <= 1) {
            alertLastVehicle();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.vehiclelist_delete_confirm_title)
            .setMessage(getString(R.string.vehiclelist_delete_confirm, vehicle.getDescription(), vehicle.getPlate()))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by object, so the row goes even if its index has changed
                                // since the dialog opened.
                                myAdapter.remove(vehicle);
                            }
                        }
                        )
            .setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Redraws the list and leaves the rows as they were.
                            myAdapter.notifyDataSetChanged();
                        }
                    })
                    .setCancelable(true);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows a form for editing the vehicle.
     * 
     * @param vehicle       The vehicle to edit
     * @param addingVehicle When true, create a new vehicle with the non-empty desc and plate, if
     *                      valid.
     */
    private void editVehicleDetails(Vehicle vehicle, boolean addingVehicle) {
        // An edit puts a new Vehicle in the row, leaving the one held by Vehicles untouched. An add
        // inserts a new Vehicle at the top. Nothing reaches the server until saveChanges.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.vehicledetails_dialog);
        if (addingVehicle) {
            dialog.setTitle(R.string.vehicledetails_add_title);
        } else {
            dialog.setTitle(R.string.vehicledetails_title);
        }
        Button cancel = (Button) dialog.findViewById(R.id.vehicledetails_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        final EditText nameView = (EditText) dialog.findViewById(R.id.vehicledetails_name);
        final EditText plateView = (EditText) dialog.findViewById(R.id.vehicledetails_plate);
        nameView.setText(vehicle.getDescription());
        plateView.setText(vehicle.getPlate());
        Button save = (Button) dialog.findViewById(R.id.vehicledetails_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and only the first failure is shown, with the dialog
                // left open: empty plate, then a banned symbol in the name, then in the plate,
                // then the length, then a duplicate. Example: a plate entered as " ab,c " trims to
                // "ab,c" and is rejected for its comma.
                String newName = nameView.getText().toString().trim();
                String newPlate = plateView.getText().toString().trim();
                if (newPlate.length() == 0) {
                    plateView.setError(getString(R.string.vehicledetails_plate_empty));
                } else if(newName.contains("^") || newName.contains(",")) {
					nameView.setError(getString(R.string.plate_banned_symbols));
				} else if(newPlate.contains("^") || newPlate.contains(",")) {
					plateView.setError(getString(R.string.plate_banned_symbols));
				}
				else if (newPlate.length() > MAX_PLATE_LENGTH) {
                    plateView.setError(getString(R.string.plate_too_long));
                } else if (addingVehicle && myAdapter.isPlateInList(newPlate)) {
                    plateView.setError(getString(R.string.plate_already_exists, newPlate));
                } else {
                    if (! addingVehicle) { // editing existing vehicle
                        // The edited vehicle goes back at the same index, so the order and the
                        // checked position are kept.
                        int position = myAdapter.getPosition(vehicle);
                        myAdapter.remove(vehicle);
                        myAdapter.insert(new Vehicle(newName, newPlate), position);
                        myAdapter.notifyDataSetChanged();
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
                        dialog.dismiss();
                    } else { // add the new one
                        Vehicle vehicle = new Vehicle(newName, newPlate);
                        // New vehicles are placed at the top of the list.
                        myAdapter.insert(vehicle, 0);
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
        // scheduled this to make sure it's done after the dialog has been established
        nameView.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }, 50);
    }

    /**
     * Backs the list with its own ArrayList, so reordering, removing and adding change only this
     * copy until a save succeeds.
     */
    private class VehicleAdapter extends ArrayAdapter<Vehicle> {
        class ViewHolder {
            TextView description;
            TextView plate;
            CheckedTextView selectDefaultButton;
            View dragButton;
            View removeButton;
        }

        private int mSelectedItem;
        private LayoutInflater mInflater;
        /**
         * Separate from the activity's flag; setEditing keeps the two in step and redraws the
         * rows.
         */
        private boolean mIsEditing;

        VehicleAdapter(Activity activity) {
            // Uses a clone so that reordering and removing rows do not change the list held by
            // Vehicles. The Vehicle objects inside are shared, so an edit replaces the row's
            // object rather than changing it.
            super(activity, R.layout.my_vehicles_list_item, (List<Vehicle>) Vehicles.getVehicleList().clone());
            mInflater = LayoutInflater.from(activity);
        }

        /**
         * Refills the rows from the current list in Vehicles, discarding the local order, edits
         * and removals.
         */
        void reset() {
            clear();
            for (Vehicle v: Vehicles.getVehicleList()) {
                add(v);
            }
        }

        void setEditing(boolean isEditing) {
            mIsEditing = isEditing;
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_vehicles_list_item, parent, false);
                holder = new ViewHolder();
                holder.description = (TextView) convertView.findViewById(R.id.my_vehicles_item_description);
                holder.plate = (TextView) convertView.findViewById(R.id.my_vehicles_item_plate);
                holder.removeButton = convertView.findViewById(R.id.my_vehicles_item_remove);
                holder.dragButton = convertView.findViewById(R.id.my_vehicles_item_drag_handle);
                holder.selectDefaultButton = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set on every bind so a recycled row checks its current position
            holder.selectDefaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDslv.setItemChecked(position, true);
                }
            });
            Vehicle vehicle = getVehicle(position);
            holder.description.setText(vehicle.getDescription());
            holder.plate.setText(vehicle.getPlate());
            // In edit mode the drag and remove controls replace the default checkbox. INVISIBLE
            // rather than GONE keeps each row's layout the same in both modes.
            if (mIsEditing) {
                holder.selectDefaultButton.setVisibility(View.INVISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.dragButton.setVisibility(View.VISIBLE);
            } else {
                holder.selectDefaultButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.dragButton.setVisibility(View.INVISIBLE);
            }
            // The row's root layout must be a CheckableLinearLayout; its checked state is taken
            // from the list's checked position.
            CheckableLinearLayout checkableLayout = (CheckableLinearLayout) convertView;
            checkableLayout.setChecked(mDslv.isItemChecked(position));
            return convertView;
        }

        Vehicle getVehicle(int position) {
            return getItem(position);
        }

        /**
         * Comparison ignores case, so an entry of "ab12" matches a stored "AB12".
         */
        boolean isPlateInList(String licensePlate) {
            String plate = licensePlate.toUpperCase(Locale.getDefault()).trim();
            for (int i = 0; i < getCount(); ++i) {
                Vehicle v = getVehicle(i);
                if (v.getPlate().equalsIgnoreCase(plate)) return true;
            }
            return false;
        }
    }

    /**
     * Runs the save, then the reload, off the main thread, showing progress through the activity's
     * dialog.
     */
    private class SaveVehicleTask extends WebServices.WebServicesAsyncTask {
        private SaveVehicleAndLoadVehicleResult myResult = new SaveVehicleAndLoadVehicleResult();
        private ArrayList<Vehicle> vehicleList;

        SaveVehicleTask(Activity activity, IProgressActivity progressActivity,
                WebServices.WebServicesTaskHandler handler, boolean saveVehicles,
                int successMessageId, ArrayList<Vehicle> vehicles) {
            super(activity, progressActivity, handler);
            myResult.saveVehicles = saveVehicles;
            myResult.successMessageId = successMessageId;
            vehicleList = vehicles;
        }

        @Override
        protected SaveVehicleAndLoadVehicleResult doInBackground(Void... unused) {
            if (myResult.saveVehicles) {
                WebServices.HttpResult result = WebServices.saveVehicles(mMixpanel, vehicleList);
                if (result instanceof WebServices.SaveVehicleResult) {
                    myResult.saveVehicleResult = (WebServices.SaveVehicleResult) result;
                }
                myResult.setHttpStatus(result.getHttpStatus());
            }
            if (! myResult.saveVehicles || myResult.getHttpStatus() == HttpStatus.SC_OK) {
                updateProgressMessage();
                WebServices.HttpResult result = WebServices.getVehicleList(mMixpanel);
                if (result instanceof WebServices.VehicleListResult) {
                    myResult.vehicleListResult = (WebServices.VehicleListResult) result;
                }
                myResult.setHttpStatus(result.getHttpStatus());
            }
            return myResult;
        }

        @Override
        protected int getProgressMessage() {
            // Shows the save message until a save result has been stored, and the retrieving
            // message after that; updateProgressMessage is called just before the reload.
            return (myResult.saveVehicles && (myResult.saveVehicleResult == null)) ?
                    R.string.save_vehicle : R.string.retrieving_data;
        }
    }

    /**
     * Carries both replies together with the toast message id back to the handler, and holds the
     * HTTP status of the last call.
     */
    class SaveVehicleAndLoadVehicleResult extends WebServices.HttpResult {
        boolean saveVehicles;
        WebServices.SaveVehicleResult saveVehicleResult;
        WebServices.VehicleListResult vehicleListResult;
        int successMessageId;
    }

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
