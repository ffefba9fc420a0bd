/*
 * Checks the pie chart on the report section opened from home. chart(home) opens the section,
 * checks the user name shown and waits until the chart has drawn its text.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;

import java.util.List;

public class ReportSectionActivityTest extends AppTest {

    private View chart(LoggedInActivity home) {
        home.findViewById(R.id.view_attendance).performClick();
        ReportSectionActivity reports = next(home, ReportSectionActivity.class);
        assertEquals("Govt. Sr. Sec. School, Khanna", ((TextView) reports.findViewById(R.id.user_name)).getText().toString());
        View chart = reports.findViewById(R.id.piechart);
        waitUntil(() -> !drawn(chart).isEmpty());
        return chart;
    }

    @Test
    public void homeViewAttendanceShowsNameAndTodaysChart() throws Exception {
        leaveToday("2003");
        LoggedInActivity home = logIn();
        // There are six employees: five unmarked is 5/6 = 83.3 % and one on leave is 1/6 = 16.7 %.
        // After a punch, one employee moves from unmarked to present, giving 16.7, 66.7 and 16.7
        // %.
        assertEquals(List.of("Unmarked (5)", "83.3 %", "OnLeave (1)", "16.7 %"), drawn(chart(home)));
        punch("2001");
        assertEquals(List.of("Present (1)", "16.7 %", "Unmarked (4)", "66.7 %", "OnLeave (1)", "16.7 %"), drawn(chart(home)));
    }
}
