/*
 * Runs the Mark Leave flow once for each reader make. The flow goes from the attendance section's
 * button through the leave form's date checks to that make's confirmation screen, where a placed
 * finger either fails or records the leave. The runner builds one instance per row of makes(), so
 * each test sees one make string and its confirmation activity class. Each test enrols finger 1,
 * opens the form with openLeaveForm, picks dates through the listeners and then calls submit, in
 * that order, because submit expects a form whose spinners are already filled.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.SimulatedReader;

/** Mark Leave: employees, leave types and dates, then a colleague's finger on the make's confirmation screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LeaveTest extends AppTest {
    /**
     * Set once per run from a row of makes(). make picks the reader in openAttendanceSection and
     * enrol, and confirmScreen is the activity that submit waits for.
     */
    private final String make;
    private final Class<? extends Activity> confirmScreen;

    public LeaveTest(String make, Class<? extends Activity> confirmScreen) {
        this.make = make;
        this.confirmScreen = confirmScreen;
    }

    /**
     * The "{0}" pattern names each run by its make string, so a failure shows which reader it came
     * from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> makes() {
        return Arrays.asList(new Object[]{"tatvik", ScanFingerForLeaveTatvik.class},
                new Object[]{"secugen", ScanFingerForLeaveSecugen.class});
    }

    private MarkLeaveGenericActivity openLeaveForm() {
        AttendanceSectionActivity section = openAttendanceSection(make);
        section.findViewById(R.id.mark_leave).performClick();
        MarkLeaveGenericActivity leave = next(section, MarkLeaveGenericActivity.class);
        // The leave-type spinner is filled after the form opens, so the form is returned only once
        // it holds four entries; reading it sooner could see it part-filled.
        waitUntil(() -> leave.spinLeaves.getCount() == 4);
        return leave;
    }

    private static void pick(DatePickerDialog.OnDateSetListener listener, Calendar day) {
        // Calls the listener as the dialog would, with no view. Calendar.MONTH is zero-based and
        // is passed on unchanged, which is the form DatePickerDialog itself reports.
        listener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** Harpreet Kaur on leave, confirmed by Sunita Sharma: the make's confirmation screen. */
    private Activity submit(MarkLeaveGenericActivity leave) {
        leave.spinEmployeeOnLeave.setSelection(1);
        leave.spinEmployeeNotOnLeave.setSelection(2);
        // The spinner selection reaches the form's chosen employee only after the spinner's
        // listener runs, so submit waits for the name before clicking.
        waitUntil(() -> leave.employeeOnLeave.getFacultyName().equals("Harpreet Kaur"));
        leave.submit.performClick();
        return next(leave, confirmScreen);
    }

    @Test
    public void theConfirmingColleaguesFingerRecordsTheLeave() throws IOException {
        enrol(make, "2003", 1);
        MarkLeaveGenericActivity leave = openLeaveForm();
        assertEquals(6, leave.spinEmployeeOnLeave.getCount());
        assertEquals("Casual Leave", leave.spinLeaves.getSelectedItem());

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Picks the to-date as today, then the from-date as tomorrow; a from-date after the
        // to-date is refused with the alert and leaves the from field empty. Then a from-date of
        // today matches the to-date. Then a to-date of yesterday is refused, and the to field
        // keeps its value, equal to the from field.
        pick(leave.toDateListener, today);
        pick(leave.frmDateListener, tomorrow);
        assertEquals("To Date cannot be an earlier Date than before Date", alertMessage());
        assertEquals("", leave.frmD.getText().toString());
        pick(leave.frmDateListener, today);
        assertEquals(leave.toD.getText().toString(), leave.frmD.getText().toString());
        pick(leave.toDateListener, yesterday);
        assertEquals("To Date cannot be an earlier Date than before Date", alertMessage());
        assertEquals(leave.frmD.getText().toString(), leave.toD.getText().toString());

        Activity confirm = submit(leave);
        TextView status = confirm.findViewById(R.id.attendance_status);
        // Finger 4 was not enrolled, so the scan ends with the retry message; idleFor gives the
        // capture three seconds before the status text is polled.
        SimulatedReader.placeFinger(4);
        idleFor(3000);
        waitUntil(() -> "Leave Not Marked. Try Again.".equals(status.getText().toString()));
        // Finger 1 matches the enrolment, so the leave is recorded and today's counts then show
        // one in OnLeavePresent.
        SimulatedReader.placeFinger(1);
        idleFor(3000);
        waitUntil(() -> "Casual Leave of Harpreet Kaur Submitted By Sunita Sharma".equals(status.getText().toString()));
        assertTrue(todayCounts().contains("\"OnLeavePresent\":\"1\""));
        assertSoundsReleased();
    }

    @Test
    public void backWhileTheLeaveIsSentStartsNoNewScan() throws IOException {
        enrol(make, "2003", 1);
        MarkLeaveGenericActivity leave = openLeaveForm();
        pick(leave.frmDateListener, Calendar.getInstance());
        pick(leave.toDateListener, Calendar.getInstance());
        Activity confirm = submit(leave);
        SimulatedReader.placeFinger(1);
        idleFor(3000);
        // Back is pressed only after the leave request has gone out. Four more seconds then pass,
        // and the status must not show the retry message, which a scan started after back would
        // bring.
        pressBackOnceTheCallIsMade(confirm);
        idleFor(4000);
        assertNotEquals("Leave Not Marked. Try Again.", ((TextView) confirm.findViewById(R.id.attendance_status)).getText().toString());
    }
}
