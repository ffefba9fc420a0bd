/*
 * Checks the monthly report reached from home's View Attendance. It covers the current month's
 * rows with punch times and leave, the alert when no month is chosen, and the message shown for a
 * month with no records. openMonthlyReport opens the attendance section first, then starts a new
 * home and walks to the report. Punches and leave are recorded through AppTest helpers before the
 * report is opened.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;
import com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class MonthlyReportActivityTest extends AppTest {

    /** Mark Attendance first saves the employees; then home's View Attendance, Monthly Report. */
    private MonthlyReportActivity openMonthlyReport() {
        openAttendanceSection("tatvik");
        LoggedInActivity home = start(LoggedInActivity.class);
        home.findViewById(R.id.view_attendance).performClick();
        ReportSectionActivity reports = next(home, ReportSectionActivity.class);
        reports.findViewById(R.id.monthly_report).performClick();
        return next(reports, MonthlyReportActivity.class);
    }

    @Test
    public void showsTheEmployeesDaysWithTimesAndLeave() throws Exception {
        punch("2001");
        punch("2001");
        leaveToday("2001");
        MonthlyReportActivity monthly = openMonthlyReport();
        // Clicking the date field opens the month dialog. Accepting it at once keeps its preset
        // month, which the wait below sees written to the field.
        monthly.findViewById(R.id.report_date).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView month = monthly.findViewById(R.id.report_date);
        waitUntil(() -> month.length() > 0);
        monthly.findViewById(R.id.submit).performClick();
        RecyclerView list = monthly.findViewById(R.id.recyclerView);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // There is one row per day from the first up to today, so on the 15th the list holds 15
        // rows and today's row is at index 14.
        waitUntil(() -> list.getAdapter().getItemCount() == today);

        View row = row(list, today - 1);
        assertEquals("Rajesh Kumar", text(row, R.id.employeeName));
        // Matches a twelve-hour time such as 09:05 AM.
        String time = "\\d\\d:\\d\\d [AP]M";
        assertTrue(text(row, R.id.in_time).matches("In: " + time) && text(row, R.id.out_time).matches("Out: " + time));
        // The two punches are listed together, separated by a comma and a space.
        assertTrue(text(row, R.id.punch_times).matches(time + ", " + time));
        assertEquals("Present", text(row, R.id.attendance));
        assertEquals("Casual Leave (Approved)", text(row, R.id.leave_type));
    }

    @Test
    public void asksForTheMonthTellsOfAnEmptyOneAndThenListsAFullOne() throws Exception {
        punch("2001");
        MonthlyReportActivity monthly = openMonthlyReport();
        monthly.findViewById(R.id.submit).performClick();
        // Submitting before any month is picked gives this alert.
        assertEquals("Please Select Mandatory Fields", alertMessage());

        Calendar before = Calendar.getInstance();
        // Calendar.add rolls the year back too, so in January this gives December of the year
        // before. The punch was made today, so that month has no records.
        before.add(Calendar.MONTH, -1);
        // The picker's private listener field is read by reflection so that a month can be set
        // without working the dialog; the month is zero-based, as Calendar gives it.
        YearMonthPickerDialog.OnDateSetListener picked = ReflectionHelpers.getField(monthly.yearMonthPickerDialog, "listener");
        picked.onYearMonthSet(before.get(Calendar.YEAR), before.get(Calendar.MONTH));
        monthly.findViewById(R.id.submit).performClick();
        TextView error = monthly.findViewById(R.id.error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No Information Exists", error.getText().toString());
        RecyclerView list = monthly.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.getVisibility());

        Calendar now = Calendar.getInstance();
        picked.onYearMonthSet(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        monthly.findViewById(R.id.submit).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Choosing the current month again shows the list, with one row per day so far.
        assertEquals(now.get(Calendar.DAY_OF_MONTH), list.getAdapter().getItemCount());
    }
}
