package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.SimulatedReader;

/** The attendance section's Mark Attendance: the make's kiosk matches fingers against the enrolled staff. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class KioskTest extends AppTest {
    private final String make;
    private final Class<? extends Activity> kioskScreen;

    public KioskTest(String make, Class<? extends Activity> kioskScreen) {
        this.make = make;
        this.kioskScreen = kioskScreen;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> makes() {
        return Arrays.asList(new Object[]{"tatvik", MarkAttendanceActivity.class},
                new Object[]{"secugen", MarkAttendanceActivityForSecugen.class});
    }

    @Test
    public void marksAnEnrolledFingerAndFindsNoMatchForAnUnknownOne() throws IOException {
        enrol(make, "2003", 1);
        AttendanceSectionActivity section = openAttendanceSection(make);
        section.findViewById(R.id.mark_attendance_shortcut).performClick();
        Activity kiosk = next(section, kioskScreen);
        TextView status = kiosk.findViewById(R.id.attendance_status);

        SimulatedReader.placeFinger(1);
        idleFor(3000);
        waitUntil(() -> "Attendance Marked Successfully\nSunita Sharma".equals(status.getText().toString()));
        assertTrue(todayCounts().contains("\"Present\":\"1\""));

        SimulatedReader.placeFinger(5);
        idleFor(3000);
        waitUntil(() -> "No Match Found".equals(status.getText().toString()));
    }
}
