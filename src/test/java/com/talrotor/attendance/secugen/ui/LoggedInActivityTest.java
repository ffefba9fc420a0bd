/*
 * Drives the home screen reached after login: its version label and logout, and the update dialog
 * when the service reports a newer app version. It also covers the reader choice preferences
 * opened from three buttons, and Mark Attendance's checks of the attached reader for each make.
 * readerChoice finds the preferences fragment after a click. markAttendance chooses a make,
 * presses the button and returns any new alert text. The tests share the service, app and
 * SimulatedReader state reached through AppTest.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.SimulatedReader;

public class LoggedInActivityTest extends AppTest {

    private PrefrencesFragment readerChoice(LoggedInActivity home) {
        // A fragment committed by a click cannot be found by tag until the pending transactions
        // run; findFragmentByTag gives null when none was added.
        home.getFragmentManager().executePendingTransactions();
        return (PrefrencesFragment) home.getFragmentManager().findFragmentByTag(PrefrencesFragment.class.getName());
    }

    /** Mark Attendance with the make chosen; the alert it shows, if any. */
    private String markAttendance(LoggedInActivity home, String make) {
        // Only a dialog shown after this count is reported, so an alert left over from an earlier
        // call is not returned again; with no new dialog the result is null.
        int shown = ShadowDialog.getShownDialogs().size();
        chooseMake(make);
        home.findViewById(R.id.mark_attendance).performClick();
        idleFor(2000);
        return ShadowDialog.getShownDialogs().size() > shown ? alertMessage() : null;
    }

    @Test
    public void homeShowsVersionAndLogoutAsksForThePasswordAgain() {
        LoggedInActivity home = logIn();
        assertEquals("Version: 5.4", ((TextView) home.findViewById(R.id.version)).getText().toString());
        // Waits a full second of real time so that an alert shown late would already exist before
        // asserting there is none.
        long until = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.findViewById(R.id.logout).performClick();
        assertTrue(home.isFinishing());
        assertNull(next(home, LoginActivity.class).call);
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() {
        // Setting version 55 on the service is what makes the login that follows show the update
        // dialog.
        service.setAppVersion(55);
        logIn();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to update this app to further use this app", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void connectDeviceSettingsAndMarkAttendanceWithoutMakeOpenTheReaderChoice() {
        LoggedInActivity home = logIn();
        home.findViewById(R.id.connect_device).performClick();
        ListPreference make = (ListPreference) readerChoice(home).findPreference(SessionManager.KEY_DEVICE_TYPE);
        // Value index 1 is stored as the make string that the next line reads back through
        // SessionManager.
        make.setValueIndex(1);
        assertEquals("secugen", SessionManager.NewInstance(app).getDeviceType());

        // Each check starts a fresh home, so the fragment found comes from that screen's click
        // alone.
        home = start(LoggedInActivity.class);
        home.findViewById(R.id.settings).performClick();
        assertTrue(readerChoice(home).isAdded());

        home = start(LoggedInActivity.class);
        // An empty make shows no dialog; instead a snackbar asks for a device and the reader
        // choice opens.
        assertNull(markAttendance(home, ""));
        assertEquals("No Device Configured. Please configure a device", snackbarText(home));
        assertTrue(readerChoice(home).isAdded());
    }

    @Test
    public void markAttendanceChecksTheReaderOnAnyPortAndLoadsTheEmployeesForEachMake() {
        SimulatedReader.detach(app);
        // The reader is re-attached at another USB path, so the check has to pass without the
        // default port.
        SimulatedReader.attach(app, true, "/dev/bus/usb/002/005");
        LoggedInActivity home = logIn();
        SessionManager session = SessionManager.NewInstance(app);
        for (String make : new String[]{"tatvik", "secugen"}) {
            // The saved list is emptied before each make, so six employees afterwards shows that
            // this make's run loaded them.
            session.saveEmployeeData(new ArrayList<>());
            assertNull(markAttendance(home, make));
            next(home, AttendanceSectionActivity.class);
            assertEquals(6, session.getEmployeeData().size());
        }
    }

    @Test
    public void missingOrUnlistedReaderIsRefused() {
        SimulatedReader.detach(app);
        LoggedInActivity home = logIn();
        assertEquals("Device Not Found", markAttendance(home, "tatvik"));
        assertEquals("Device Not Found", markAttendance(home, "secugen"));
        // The serial is set before attaching so that the reader reports it. A reader attached with
        // this serial is refused with a different message than a missing reader.
        SimulatedReader.setSerial("TMF20SIM9999");
        SimulatedReader.attach(app, true);
        assertEquals("Invalid Biometric Device", markAttendance(home, "tatvik"));
        assertEquals("Invalid Biometric Device", markAttendance(home, "secugen"));
    }
}
