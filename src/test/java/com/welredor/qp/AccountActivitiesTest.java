/*
 * Drives the account screens under Robolectric: each is opened from MainActivity's left menu, and
 * the tests edit, reorder and delete vehicles and cards through clicks and touch events, add a
 * card, and read the history. start, tapMenu, nextStarted, click, waitForMessage and qpApp come
 * from AccountMenuTest. Besides the screen, the tests check what the server returns afterwards
 * through WebServices, or the lists held by Vehicles and PaymentMethodManager.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welredor.qp.AccountMenuTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.qp.payment.PaymentMethodManager;
import com.welredor.qp.remote.HttpHelper;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.transport.LocationList;
import com.welredor.qp.transport.PaymentMethodResponse;
import com.welredor.qp.vehicle.Vehicle;
import com.welredor.qp.vehicle.Vehicles;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My vehicles, my payment methods (adding a card), account history. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {

    @Before
    public void setUp() {
        // The expected values assume the starting vehicles ABC123 and XYZ789 and the cards c1 and
        // c2, so every test begins from TestSupport.resetAll.
        TestSupport.resetAll();
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    /**
     * Logs in through start(true), taps the menu row, then builds the activity from the intent
     * MainActivity started for that type, so it gets the same extras as after a real tap. Rows
     * used: 0 vehicles, 1 payments, 3 history.
     */
    private static <T extends Activity> T open(int menuRow, Class<T> type) {
        MainActivity main = start(true);
        tapMenu(main, menuRow);
        return Robolectric.buildActivity(type, nextStarted(main, type)).setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static View row(ListView list, int position) {
        // Measuring and laying out at 480x800 makes the ListView create its row views; with no
        // scroll, getChildAt(position) is the row for that adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Presses viewId in a row and releases over row toRow, as the DragSortController reads touches. */
    private static void touch(ListView list, int position, int viewId, int toRow) {
        View view = row(list, position).findViewById(viewId);
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        // Adds each parent's left and top up to the list, turning the view's centre into list
        // coordinates, which dispatchTouchEvent expects. Example: a handle 40 wide and 20 high at
        // left 400 in a row at top 100 gives x 420 and y 110.
        for (View p = view; p != list; p = (View) p.getParent()) {
            x += p.getLeft();
            y += p.getTop();
        }
        View target = list.getChildAt(toRow);
        // Releasing over the pressed row keeps y, which acts as a tap on the view; otherwise the
        // release is at the centre of the target row, with no move events in between.
        int upY = toRow == position ? y : target.getTop() + target.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, upY, 0));
    }

    private static void waitFor(String what, final Activity activity, final int rows) {
        TestSupport.idleUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                // A negative rows means waiting for the activity to finish; otherwise it waits
                // until the list's adapter holds exactly that many rows.
                return rows < 0 ? activity.isFinishing() : list(activity).getAdapter().getCount() == rows;
            }
        });
    }

    private static String plates() {
        // The plates in the order Vehicles holds them, joined by single spaces, such as "ABC123
        // XYZ789".
        String plates = "";
        for (Vehicle vehicle : Vehicles.getVehicleList()) {
            plates += vehicle.getPlate() + " ";
        }
        return plates.trim();
    }

    /** Saves the details dialog; the plate's error. */
    private static String enter(Dialog details, String name, String plate) {
        ((EditText) details.findViewById(R.id.vehicledetails_name)).setText(name);
        EditText plateView = (EditText) details.findViewById(R.id.vehicledetails_plate);
        plateView.setText(plate);
        details.findViewById(R.id.vehicledetails_save).performClick();
        // String.valueOf turns a missing error into "null", so an accepted save returns "null".
        return String.valueOf(plateView.getError());
    }

    private static String text(ListView list, int position, int id) {
        // Asks the adapter for a fresh row with no view to reuse, so the text is read without
        // laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void vehiclesAddedReorderedGivenADefaultAndSaved() {
        MyVehiclesActivity vehicles = open(0, MyVehiclesActivity.class);
        // only the first (default) row edited
        list(vehicles).performItemClick(row(list(vehicles), 0), 0, 0);
        enter(ShadowDialog.getLatestDialog(), "Family minivan 2", "FAM2024");
        vehicles.findViewById(R.id.my_vehicles_done).performClick();
        // Done saves and finishes the screen, so the -1 wait ends when the activity is finishing.
        waitFor("edit saved", vehicles, -1);
        // Reads the list back from the server, not from the local copy, to prove the edit was
        // sent.
        assertEquals("FAM2024", WebServices.getVehicleList(MixpanelAPI.getInstance(vehicles, "YOUR_MIXPANEL_TOKEN")).getVehicles().get(0).getPlate());

        // Built directly, not through the menu, to start a second round of changes on the saved
        // list.
        vehicles = Robolectric.buildActivity(MyVehiclesActivity.class).setup().get();
        vehicles.findViewById(R.id.my_vehicles_add_vehicle).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        enter(details, "Green car", "GRN42");
        // GRN42 FAM2024 XYZ789: XYZ789 dragged to the top
        vehicles.findViewById(R.id.my_vehicles_edit).performClick();
        // Row 2 is pressed on its drag handle and released over row 0.
        touch(list(vehicles), 2, R.id.my_vehicles_item_drag_handle, 0);
        // The second tap on edit closes the drag mode opened by the first.
        vehicles.findViewById(R.id.my_vehicles_edit).performClick();
        // XYZ789 GRN42 FAM2024: FAM2024 chosen as the default
        row(list(vehicles), 2).findViewById(android.R.id.text1).performClick();
        vehicles.findViewById(R.id.my_vehicles_done).performClick();
        waitFor("saved", vehicles, -1);
        assertEquals(Activity.RESULT_OK, shadowOf(vehicles).getResultCode());
        // as read back from the server: the default first
        assertEquals("FAM2024 XYZ789 GRN42", plates());
    }

    @Test
    public void platesAreChecked() {
        MyVehiclesActivity vehicles = open(0, MyVehiclesActivity.class);
        vehicles.findViewById(R.id.my_vehicles_add_vehicle).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        String banned = vehicles.getString(R.string.plate_banned_symbols);
        // A plate of one space counts as empty.
        assertEquals(vehicles.getString(R.string.vehicledetails_plate_empty), enter(details, "Car", " "));
        enter(details, "Car^", "NEW1");
        // The banned "^" was in the name, so the error lands on the name field and not on the
        // plate.
        assertEquals(banned, String.valueOf(((EditText) details.findViewById(R.id.vehicledetails_name)).getError()));
        assertEquals(banned, enter(details, "Car", "NEW,1"));
        // 21 characters are refused as too long.
        assertEquals(vehicles.getString(R.string.plate_too_long), enter(details, "Car", "ABCDEFGHIJKLMNOPQRSTU"));
        // "abc123" collides with the existing ABC123, so the duplicate check ignores case, and the
        // message quotes the plate as typed.
        assertEquals(vehicles.getString(R.string.plate_already_exists, "abc123"), enter(details, "Car", "abc123"));
    }

    @Test
    public void vehicleDeleteAsksAndNeverTakesTheLast() {
        MyVehiclesActivity vehicles = open(0, MyVehiclesActivity.class);
        // the default vehicle is the one deleted
        row(list(vehicles), 1).findViewById(android.R.id.text1).performClick();
        vehicles.findViewById(R.id.my_vehicles_edit).performClick();
        // Releasing on the same row makes this a tap on the remove control, which asks first.
        touch(list(vehicles), 1, R.id.my_vehicles_item_remove, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The confirmed delete removes the row at once, leaving one.
        assertEquals(1, list(vehicles).getAdapter().getCount());
        // The only vehicle left cannot be removed; a message is shown instead.
        touch(list(vehicles), 0, R.id.my_vehicles_item_remove, 0);
        waitForMessage(vehicles.getString(R.string.vehiclelist_delete_last_vehicle));
        vehicles.findViewById(R.id.my_vehicles_done).performClick();
        waitFor("saved", vehicles, -1);
        // The deleted vehicle was the default, and ABC123, the one left, is all the server holds.
        assertEquals("ABC123", plates());
    }

    @Test
    public void leavingVehiclesWithoutSavingKeepsThem() {
        MyVehiclesActivity vehicles = open(0, MyVehiclesActivity.class);
        list(vehicles).performItemClick(row(list(vehicles), 0), 0, 0);
        enter(ShadowDialog.getLatestDialog(), "Family minivan 2", "FAM2024");
        row(list(vehicles), 1).findViewById(android.R.id.text1).performClick();
        vehicles.onBackPressed();
        // The negative button leaves without saving the rename or the new default.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(vehicles.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vehicles).getResultCode());
        // The server still has both original vehicles.
        assertEquals("ABC123 XYZ789", plates());
    }

    @Test
    public void paymentsReorderedAndSavedSetTheDefault() {
        MyPaymentsActivity payments = open(1, MyPaymentsActivity.class);
        // Card row 1 is dragged to the top, which on save makes it the default.
        touch(list(payments), 1, R.id.my_payments_item_drag_handle, 0);
        payments.findViewById(R.id.my_payment_methods_done).performClick();
        waitFor("saved", payments, -1);
        for (PaymentMethodResponse card : WebServices.getPaymentMethods(MixpanelAPI.getInstance(payments, "YOUR_MIXPANEL_TOKEN")).getPaymentMethods()) {
            // Only c2 may be the default; the record id is the failure message.
            assertEquals(card.recordID, "c2".equals(card.recordID), card.isDefault);
        }
        // after a new start of the app and its log-in, the default card is row 0
        HttpHelper.logout();
        qpApp.setLocationList(new LocationList());
        payments = open(1, MyPaymentsActivity.class);
        // After a fresh open the saved default c2 is listed first.
        assertEquals("c2", ((PaymentMethodResponse) list(payments).getAdapter().getItem(0)).recordID);
    }

    @Test
    public void aDefaultTheServerRefusesIsNotStored() {
        MyPaymentsActivity payments = open(1, MyPaymentsActivity.class);
        touch(list(payments), 1, R.id.my_payments_item_drag_handle, 0);
        // the card is deleted elsewhere before the save
        WebServices.deactivatePaymentMethod(MixpanelAPI.getInstance(payments, "YOUR_MIXPANEL_TOKEN"), "c2");
        payments.findViewById(R.id.my_payment_methods_done).performClick();
        // The server's refusal of the default for the deleted card is shown as a message and the
        // screen stays open.
        waitForMessage("Not found: PUT /api/cards/c2/default");
        assertFalse(payments.isFinishing());
        // The local list keeps c1 first, so the refused order is not stored.
        assertEquals("c1", PaymentMethodManager.getPaymentMethods().get(0).recordID);
    }

    @Test
    public void paymentDeleteNeverTakesTheLast() {
        MyPaymentsActivity payments = open(1, MyPaymentsActivity.class);
        touch(list(payments), 1, R.id.my_payments_item_remove, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The confirmed delete is sent to the server, so this waits until the list shows one row.
        waitFor("card deleted", payments, 1);
        assertEquals(1, PaymentMethodManager.getPaymentMethods().size());
        // With one card left, the remove tap gives the payments_delete_last message.
        touch(list(payments), 0, R.id.my_payments_item_remove, 0);
        waitForMessage(payments.getString(R.string.payments_delete_last));
    }

    @Test
    public void cardAdded() {
        MyPaymentsActivity payments = open(1, MyPaymentsActivity.class);
        payments.findViewById(R.id.my_payment_methods_add).performClick();
        AddPaymentMethodActivity add = Robolectric.buildActivity(AddPaymentMethodActivity.class,
                nextStarted(payments, AddPaymentMethodActivity.class)).setup().get();
        int[] ids = { R.id.add_card_number, R.id.add_card_expiry, R.id.add_card_cvv, R.id.add_card_postal };
        String[] values = { "4111111111111112", "12/35", "123", "10001" };
        // Saving with every field empty must set an error on each of the four fields checked
        // below.
        add.findViewById(R.id.add_card_save).performClick();
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) add.findViewById(ids[i]);
            assertNotNull(field.getError());
            field.setText(values[i]);
        }
        add.findViewById(R.id.add_card_save).performClick();
        // That first number is refused with a message and the screen stays open; the next number
        // differs only in its last digit.
        waitForMessage("This card number is not valid or not accepted.");
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.add_card_number)).setText("4111111111111111");
        add.findViewById(R.id.add_card_save).performClick();
        waitFor("card added", add, -1);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The two starting cards plus the new one make 3.
        assertEquals(3, PaymentMethodManager.getPaymentMethods().size());
    }

    @Test
    public void historyListsThePastSessions() {
        AccountHistoryActivity history = open(3, AccountHistoryActivity.class);
        // Two past sessions are expected, and the lot name is in text1.
        waitFor("history", history, 2);
        assertEquals("Main Street Garage", text(list(history), 0, android.R.id.text1));
        // text2 ends with the session's charge.
        assertTrue(text(list(history), 0, android.R.id.text2).endsWith("$12.50"));
        assertEquals("Harbor Lot", text(list(history), 1, android.R.id.text1));
    }

    @Test
    public void historyNotAuthorisedLogsOut() {
        // nobody is logged in: the server answers 401
        AccountHistoryActivity history = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
        // The screen tells the user to log in again and finishes.
        waitForMessage(history.getString(R.string.user_relogin));
        assertTrue(history.isFinishing());
    }
}
