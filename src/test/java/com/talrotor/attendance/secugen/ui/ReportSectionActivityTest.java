package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class ReportSectionActivityTest extends AppTest {

    @Test
    public void homeViewAttendanceShowsNameAndTodaysChart() throws Exception {
        punch("2001");
        leaveToday("2003");
        LoggedInActivity home = logIn();
        home.findViewById(R.id.view_attendance).performClick();
        ReportSectionActivity reports = next(home, ReportSectionActivity.class);
        assertEquals("Govt. Sr. Sec. School, Khanna", ((TextView) reports.findViewById(R.id.user_name)).getText().toString());
        PieChart chart = reports.findViewById(R.id.piechart);
        waitUntil(() -> ReflectionHelpers.getField(chart, "data") != null);
        PieData data = ReflectionHelpers.getField(chart, "data");
        assertEquals(Arrays.asList("Present (1)", "Unmarked (4)", "OnLeave (1)"), data.getLabels());
    }
}
