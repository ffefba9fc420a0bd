package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

public class AttendanceSectionActivityTest extends AppTest {

    /** The texts the chart draws. */
    private List<String> drawn(View chart) {
        Canvas canvas = new Canvas();
        chart.layout(0, 0, 400, 400);
        chart.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void showsTheNameAndTodaysPieChartFromTheServiceCounts() {
        AttendanceSectionActivity section = openAttendanceSection("tatvik");
        assertEquals("Govt. Sr. Sec. School, Khanna", ((TextView) section.findViewById(R.id.user_name)).getText().toString());
        View chart = section.findViewById(R.id.piechart);
        waitUntil(() -> !drawn(chart).isEmpty());
        assertEquals(List.of("Unmarked (6)", "100.0 %"), drawn(chart));
    }
}
