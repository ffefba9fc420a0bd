package com.talrotor.attendance.secugen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotor.attendance.secugen.Remote.ApiUtils;
import com.talrotor.attendance.secugen.Util.SessionManager;
import com.talrotor.attendance.secugen.ui.AttendanceSectionActivity;
import com.talrotor.attendance.secugen.ui.LoggedInActivity;
import com.talrotor.attendance.secugen.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AttendanceService;
import standin.SimulatedReader;

/**
 * The program as the start joins it: the web service stand-in in-process, the app's setting
 * pointed at it, the simulated reader attached and permitted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected AttendanceService service;

    @Before
    public void startServiceAndReader() {
        app = RuntimeEnvironment.getApplication();
        service = AttendanceService.start(0);
        System.setProperty(ApiUtils.SERVICE_URL_PROPERTY, service.url());
        SimulatedReader.reset();
        SimulatedReader.attach(app, true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper until the condition holds; replies and background tasks land meanwhile. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screens' delayed runnables (postDelayed) come due. */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Waits until the activity starts another one, checks its class and brings it up. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The message of the newest dialog when it is one of the code's alerts. */
    protected String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The text of the snackbar shown on the activity's screen, or null. */
    protected String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected LoginActivity typeLogin(String userCode, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.id_code)).setText(userCode);
        ((EditText) login.findViewById(R.id.id_pass)).setText(password);
        login.findViewById(R.id.id_login).performClick();
        return login;
    }

    protected LoggedInActivity logIn() {
        return next(typeLogin("school01", "secret123"), LoggedInActivity.class);
    }

    protected void chooseMake(String make) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SessionManager.KEY_DEVICE_TYPE, make).commit();
    }

    /** Home's Mark Attendance with the make chosen: the reader is checked and the section opens. */
    protected AttendanceSectionActivity openAttendanceSection(String make) {
        LoggedInActivity home = logIn();
        chooseMake(make);
        home.findViewById(R.id.mark_attendance).performClick();
        idleFor(2000);
        return next(home, AttendanceSectionActivity.class);
    }
}
