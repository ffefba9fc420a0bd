/*
 * Runs New Entry for each reader make: the employee list loads and is searched, a tap opens the
 * make's scan screen, and three captures follow. The tests cover a stored enrolment, a differing
 * finger and a scanner restarted by a tap.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.SimulatedReader;

/** New Entry: the list and its search, then three captures on the make's scan screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EnrolmentTest extends AppTest {
    private final String make;
    private final Class<? extends Activity> scanScreen;

    public EnrolmentTest(String make, Class<? extends Activity> scanScreen) {
        this.make = make;
        this.scanScreen = scanScreen;
    }

    /**
     * Each array is one run: the make, which also names the run, and its scan screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> makes() {
        return Arrays.asList(new Object[]{"tatvik", TatvikScanActivity.class},
                new Object[]{"secugen", SecugenScanActivity.class});
    }

    /** Sunita Sharma's row, once the list has loaded its six employees and "sharma" is searched. */
    private View searchedRow(ScanFingerActivity list) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Typing before all six rows have loaded would filter a partial list, so the count is
        // awaited first.
        waitUntil(() -> rows.getAdapter().getItemCount() == 6);
        ((EditText) list.findViewById(R.id.search)).setText("sharma");
        // The child count is awaited too, so the one remaining row has been laid out before it is
        // read.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        return rows.getChildAt(0);
    }

    /** New Entry, the search, then the employee tapped: the make's scan screen with its reader checked. */
    private Activity openScanScreen(boolean readerPermitted) {
        AttendanceSectionActivity section = openAttendanceSection(make);
        section.findViewById(R.id.new_entry).performClick();
        ScanFingerActivity list = next(section, ScanFingerActivity.class);
        View row = searchedRow(list);
        assertEquals("Sunita Sharma / Ram Parkash Sharma", ((TextView) row.findViewById(R.id.firstName)).getText().toString());
        // The reader is attached with the chosen permission before the tap, so the scan screen
        // finds it in that state when it checks.
        SimulatedReader.attach(app, readerPermitted);
        row.performClick();
        Activity scan = next(list, scanScreen);
        // Three seconds of main-looper time let the screen's delayed runnables start the scanner.
        idleFor(3000);
        return scan;
    }

    @Test
    public void theSameFingerThriceIsStored() {
        // The finger is placed before the screen opens and never changes, so all three captures
        // read finger 1.
        SimulatedReader.placeFinger(1);
        Activity scan = openScanScreen(true);
        waitUntil(() -> "Finger Scanned Successfully".equals(alertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(scan::isFinishing);

        // The list loaded again shows her thumb up: the service holds her finger.
        assertFalse(searchedRow(start(ScanFingerActivity.class)).findViewById(R.id.scanner).isEnabled());
    }

    @Test
    public void aDifferentFingerAmongTheThreeIsRefused() {
        SimulatedReader.placeFinger(1);
        openScanScreen(true);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Lift your finger"));
        // The finger is swapped after the first capture's lift prompt, so later captures differ
        // from the first.
        SimulatedReader.placeFinger(2);
        waitUntil(() -> "Server Error. Please retry to scan".equals(alertMessage()));
    }

    @Test
    public void aTapRestartsTheScannerOnceTheReaderIsPermitted() {
        SimulatedReader.placeFinger(1);
        Activity scan = openScanScreen(false);
        SimulatedReader.attach(app, true);
        // The reader was attached without permission at first; now it is permitted, and the button
        // restarts the scanner, which the lift prompt then shows.
        scan.findViewById(R.id.activate_scanner_button).performClick();
        idleFor(3000);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Lift your finger"));
        scan.onBackPressed();
    }
}
