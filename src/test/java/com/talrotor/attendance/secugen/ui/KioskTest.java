/*
 * Runs each make's attendance kiosk from the section's shortcut against fingers enrolled through
 * the app's client. The tests check a matched punch and a miss. They also check that leaving while
 * a punch is being sent starts no further scan, and that recreating the screen leaves the old
 * instance's scan task as it was.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Remote.ApiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

    private Activity openKiosk() {
        AttendanceSectionActivity section = openAttendanceSection(make);
        section.findViewById(R.id.mark_attendance_shortcut).performClick();
        return next(section, kioskScreen);
    }

    /**
     * The kiosk reports each result in this status text.
     */
    private static String status(Activity kiosk) {
        return ((TextView) kiosk.findViewById(R.id.attendance_status)).getText().toString();
    }

    @Test
    public void marksAnEnrolledFingerAndFindsNoMatchForAnUnknownOne() throws IOException {
        // Employee 2001 gets a stored entry whose template text is only "A", so matching has to
        // pass over a record that matches no finger.
        ApiUtils.getApiService().saveFingerPrintOnServer("2001~A").execute();
        // Employee 2003 is enrolled with finger 1 through the make's own helper.
        enrol(make, "2003", 1);
        Activity kiosk = openKiosk();

        SimulatedReader.placeFinger(1);
        idleFor(3000);
        waitUntil(() -> "Attendance Marked Successfully\nSunita Sharma".equals(status(kiosk)));
        // The punch reached the service: today's counts now show one present.
        assertTrue(todayCounts().contains("\"Present\":\"1\""));

        // Finger 5 was never enrolled.
        SimulatedReader.placeFinger(5);
        idleFor(3000);
        waitUntil(() -> "No Match Found".equals(status(kiosk)));
        kiosk.onBackPressed();
        // Leaving the kiosk has to let each sound player reach its end state.
        assertSoundsReleased();
    }

    @Test
    public void backWhileThePunchIsSentStartsNoNewScan() throws IOException {
        enrol(make, "2003", 1);
        SimulatedReader.placeFinger(1);
        Activity kiosk = openKiosk();
        idleFor(3000);
        // Back is pressed as soon as the punch request exists, before its reply is handled.
        pressBackOnceTheCallIsMade(kiosk);
        idleFor(4000);
        // The status must not turn to "No Match Found" in the four seconds after leaving.
        assertNotEquals("No Match Found", status(kiosk));
    }

    @Test
    public void aScreenTurnedAroundLeavesNoScanBehind() {
        AttendanceSectionActivity section = openAttendanceSection(make);
        section.findViewById(R.id.mark_attendance_shortcut).performClick();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(section).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(kioskScreen, started[0]).setup();
        Activity kiosk = controller.get();
        SimulatedReader.placeFinger(5);
        idleFor(3000);
        waitUntil(() -> "No Match Found".equals(status(kiosk)));

        // The old instance's scan task is read before recreate and has to be the same object
        // afterwards, so the destroyed screen starts no replacement.
        Object task = ReflectionHelpers.getField(kiosk, "asyncConnectTask");
        controller.recreate();
        idleFor(4000);
        assertSame(task, ReflectionHelpers.getField(kiosk, "asyncConnectTask"));
        controller.get().onBackPressed();
    }
}
