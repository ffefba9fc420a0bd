/*
 * Opens the attendance section with a Tatvik reader and checks the school name and the pie chart
 * drawn from today's counts.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;

import java.util.List;

public class AttendanceSectionActivityTest extends AppTest {

    @Test
    public void showsTheNameAndTodaysPieChartFromTheServiceCounts() {
        AttendanceSectionActivity section = openAttendanceSection("tatvik");
        assertEquals("Govt. Sr. Sec. School, Khanna", ((TextView) section.findViewById(R.id.user_name)).getText().toString());
        View chart = section.findViewById(R.id.piechart);
        // The chart draws nothing until the counts arrive, so the test waits for any drawn text.
        waitUntil(() -> !drawn(chart).isEmpty());
        assertEquals(List.of("Unmarked (6)", "100.0 %"), drawn(chart));
    }
}
