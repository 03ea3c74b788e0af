/*
 * Robolectric tests of the asset information form in the utilities tabs. An asset is picked from
 * the selector list and its vehicle record fills the inputs. Save then asks for a verification
 * method before writing to the test server: position 0 is the security password, position 1 a code
 * the server sends. The helpers chain the tap, the choice and the code entry, each waiting for its
 * snackbar and letting it expire so the next message is not queued behind it. The validation tests
 * check that a bad field stops the flow before any verification dialog opens.
 */
package app.nearest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AssetInfoFragmentTest extends UtilitiesTabTest {
    private AssetInfoFragment info;

    @Test
    public void pickingAnAssetShowsItsVehicleRecord() {
        // Row 1 of the selector is the server's asset with id 2, as the save test below confirms.
        pickAsset(1);
        assertEquals("HR 26 TK 7788", info.assetSelectorView.getText().toString());
        assertEquals("Tata", info.brandInput.getText().toString());
        assertEquals("2019", info.mfgYearInput.getText().toString());
        assertEquals("04/07/2026", info.roadPermitExpiryInput.getText().toString());
        // The server holds distances multiplied by 1000: this 152300.0 is stored as 152300000 in
        // the save test.
        assertEquals("152300.0", info.odometerInput.getText().toString());
        assertEquals("160000.0", info.frontTyreChangeInput.getText().toString());
    }

    @Test
    public void eachFetchsProgressDialogIsClosedNotOnlyHidden() {
        pickAsset(1);
        // A dialog that was only hidden keeps its decor view attached; dismissing it detaches the
        // view.
        assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void savingWithTheSecurityPasswordStoresTheRecordInServerUnits() throws Exception {
        pickAsset(1);
        info.driverNameInput.setText("Gurpreet Singh");
        info.serviceAfterInput.setText("170000");
        info.insuranceValidityInput.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the 6 here is the seventh month.
        assertEquals("2025-6-4", picker.getDatePicker().getYear() + "-" + picker.getDatePicker().getMonth() + "-" + picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2027, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper applies the picked date to the input before Save reads it.
        shadowOfMain().idle();
        save(0, "4321");
        idleUntil(() -> "Success! data saved.".equals(snackbar()));
        snackbarEnds();
        synchronized (server) {
            JSONObject vehicle = server.byId("assets", 2).getJSONObject("vehicle");
            assertEquals("Gurpreet Singh", vehicle.getString("driver_name"));
            // Month index 0 from the picker is stored as "01", with the day first.
            assertEquals("15/01/2027", vehicle.getString("insurance_validity"));
            // The 170000 typed into the form is stored as 170000000, the same factor of 1000 as
            // the odometer, which was sent again unchanged.
            assertEquals(170000000, vehicle.getDouble("service_due"), 0);
            assertEquals(152300000, server.byId("assets", 2).getJSONObject("last").getDouble("odometer"), 0);
        }
        // Picking the asset again reloads it from the server, so the form shows the stored value
        // divided back.
        tapAsset(1);
        assertEquals("170000.0", info.serviceAfterInput.getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefusedAndAnOtpFromTheServerIsAccepted() throws Exception {
        pickAsset(0);
        info.modelInput.setText("Swift");
        save(0, "0000");
        idleUntil(() -> "Error! Invalid security password".equals(snackbar()));
        snackbarEnds();
        synchronized (server) {
            // The refused save left the server's model untouched.
            assertEquals("Dzire", server.byId("assets", 1).getJSONObject("vehicle").getString("model"));
        }
        info.requireView().findViewById(R.id.asset_info_submit).performClick();
        // Method 1 makes the server issue a code; its prompt appears only after the server
        // answers, hence the wait.
        chooseMethod(1);
        idleUntil(() -> prompt() != null);
        // The code is the one the test server last generated for the admin.
        enterCode(server.lastOtp("admin"));
        idleUntil(() -> "Success! data saved.".equals(snackbar()));
        synchronized (server) {
            assertEquals("Swift", server.byId("assets", 1).getJSONObject("vehicle").getString("model"));
        }
    }

    @Test
    public void anEmptyRequiredFieldStopsTheSave() {
        pickAsset(0);
        info.insuranceValidityInput.setText("");
        info.requireView().findViewById(R.id.asset_info_submit).performClick();
        // Only the emptied field is flagged; the driver name still holds its loaded value and gets
        // no error.
        assertEquals("Required field", String.valueOf(info.insuranceValidityInput.getError()));
        assertNull(info.driverNameInput.getError());
        // No AlertDialog means the verification-method choice never opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aDistanceThatIsNoNumberStopsTheSave() {
        pickAsset(0);
        // A lone dot is accepted as text but does not parse as a number.
        info.odometerInput.setText(".");
        info.requireView().findViewById(R.id.asset_info_submit).performClick();
        assertEquals("Please enter a valid value", String.valueOf(info.odometerInput.getError()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private void pickAsset(int row) {
        info = openTab("admin", "admin123", "ASSET INFO");
        tapAsset(row);
    }

    private void tapAsset(int row) {
        info.assetSelectorView.performClick();
        tapRow(info.requireView().findViewById(R.id.asset_selector_list), row);
        // Selecting a row closes the selector and loads the record in the background; the "Data
        // populated" snackbar marks the fetch as done.
        idleUntil(() -> "Data populated".equals(snackbar()) && !info.assetSelector.isShowing());
        snackbarEnds();
    }

    /** Lets the snackbar on screen time out: one shown meanwhile would wait in a queue that holds it only weakly. */
    private void snackbarEnds() {
        // Idles in 250 ms steps at most 20 times, about 5 s of looper time, until no snackbar is
        // left on screen.
        for (int i = 0; i < 20 && snackbar() != null; i++) shadowOfMain().idleFor(Duration.ofMillis(250));
    }

    /** Taps Save, picks the verification method and, for the password, enters it. */
    private void save(int method, String password) {
        info.requireView().findViewById(R.id.asset_info_submit).performClick();
        chooseMethod(method);
        if (method == 0) enterCode(password);
    }

    private void chooseMethod(int method) {
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chose Verification Method!", ((TextView) choice.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Clicks the list item at the method's position: 0 for the password, 1 for a server code.
        choice.getListView().performItemClick(null, method, method);
        shadowOfMain().idle();
    }

    /** The code prompt once it shows (for an OTP, only after the server has answered), else null. */
    private static AlertDialog prompt() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Requiring the input field keeps the verification-method list, also an AlertDialog, from
        // being taken for the prompt.
        return d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.dialog_input_field) != null ? (AlertDialog) d : null;
    }

    private void enterCode(String code) {
        // For a password the prompt is already up; for a server code this wait covers the round
        // trip.
        idleUntil(() -> prompt() != null);
        AlertDialog prompt = prompt();
        ((EditText) prompt.findViewById(R.id.dialog_input_field)).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOfMain().idle();
    }
}
