/*
 * Checks the daily attendance list, opened both from home's report section and from the attendance
 * section. It covers per-employee rows with in and out times, check or cross icons, attendance and
 * leave columns, and the search box filtering by name. Both tests wait for all six employees
 * before reading any rows.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;

public class ViewAttendanceActivityTest extends AppTest {
    /**
     * Matches a twelve-hour time such as 09:05 AM.
     */
    private static final String TIME = "\\d\\d:\\d\\d [AP]M";

    private static int icon(View row, int id) {
        // Gives the resource id the row's drawable was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dailyReportListsEveryoneWithTimesAndLeave() throws Exception {
        punch("2001");
        punch("2001");
        punch("2002");
        leaveToday("2003");
        LoggedInActivity home = logIn();
        home.findViewById(R.id.view_attendance).performClick();
        ReportSectionActivity reports = next(home, ReportSectionActivity.class);
        reports.findViewById(R.id.daily_report).performClick();
        RecyclerView list = next(reports, ViewAttendanceActivity.class).findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 6);

        // Rows 0, 1 and 2 hold, in turn, the employee with two punches, the one with a single
        // punch and the one on leave.
        View both = row(list, 0), in = row(list, 1), leave = row(list, 2);
        assertEquals("Rajesh Kumar / Mohan Lal", text(both, R.id.firstName));
        assertTrue(text(both, R.id.inText).matches(TIME) && text(both, R.id.outText).matches(TIME));
        assertEquals(R.drawable.check_circle, icon(both, R.id.imageOut));
        assertEquals("Present", text(both, R.id.attendanceType));
        assertEquals("-", text(both, R.id.attendanceLeaveType));
        assertTrue(text(in, R.id.inText).matches(TIME));
        assertEquals(R.drawable.check_circle, icon(in, R.id.imageIn));
        // With no out punch, the out column keeps its label text and shows the cross icon.
        assertEquals("Out", text(in, R.id.outText));
        assertEquals(R.drawable.close_circle, icon(in, R.id.imageOut));
        assertEquals("In", text(leave, R.id.inText));
        assertEquals("-", text(leave, R.id.attendanceType));
        assertEquals("Casual Leave", text(leave, R.id.attendanceLeaveType));
    }

    @Test
    public void attendanceSectionViewAttendanceSearchesByName() {
        AttendanceSectionActivity section = openAttendanceSection("tatvik");
        section.findViewById(R.id.view_attendance).performClick();
        ViewAttendanceActivity daily = next(section, ViewAttendanceActivity.class);
        RecyclerView list = daily.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 6);

        EditText search = daily.findViewById(R.id.search);
        // The upper-case search matches two names written in mixed case, so the filter ignores
        // case; clearing it brings all six rows back.
        search.setText("SINGH");
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Gurpreet Singh / Baldev Singh", text(row(list, 0), R.id.firstName));
        assertEquals("Manjit Singh / Kartar Singh", text(row(list, 1), R.id.firstName));
        search.setText("");
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
    }
}
