package com.talrotor.attendance.secugen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotor.attendance.secugen.Remote.ApiUtils;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.Util.SecugenHelper;
import com.talrotor.attendance.secugen.Util.SessionManager;
import com.talrotor.attendance.secugen.Util.TatvikHelper;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.ui.AttendanceSectionActivity;
import com.talrotor.attendance.secugen.ui.LoggedInActivity;
import com.talrotor.attendance.secugen.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The sounds' players, as they are made. */
    protected final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** Waits until the sounds have played and each player has been let go. */
    protected void assertSoundsReleased() {
        waitUntil(() -> {
            idleFor(100);
            synchronized (players) {
                return !players.isEmpty() && players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END);
            }
        });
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

    /** Runs the screen's main thread task by task until it has sent its call, then presses Back. */
    protected void pressBackOnceTheCallIsMade(Activity screen) {
        long end = System.currentTimeMillis() + 30000;
        while (((BaseActivity) screen).call == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        screen.onBackPressed();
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

    /** Records a punch now for the employee, through the app's own client. */
    protected void punch(String code) throws IOException {
        ApiUtils.getApiService().saveAttendanceOnServer(base64(code + "~1~1~01-jan-1900~01-jan-1900~0")).execute().body().close();
    }

    /** Records today's Casual Leave for the employee, confirmed by employee 2006. */
    protected void leaveToday(String code) throws IOException {
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date());
        ApiUtils.getApiService().saveLeaveOnServer(base64(code + "~1~1~" + today + "~" + today + "~2006")).execute().body().close();
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /** The texts a chart draws. */
    protected static List<String> drawn(View chart) {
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

    /** Lays the list out tall enough for every row and gives row i. */
    protected static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The text of a view in a row, "-" while it is hidden. */
    protected static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** Stores the finger's template, captured by the make's helper, for the employee through the app's client. */
    protected void enrol(String make, String employeeCode, int finger) throws IOException {
        SimulatedReader.placeFinger(finger);
        byte[] template;
        if (make.equals("secugen")) {
            SecugenHelper helper = SecugenHelper.NewInstance(app);
            helper.getDeviceInfo();
            template = helper.captureFingerPrint();
            helper.unregisterObject();
        } else {
            TatvikHelper helper = TatvikHelper.NewInstance(app);
            helper.captureFingerPrint();
            template = helper.finger1.getFmrBytes();
            helper.unregisterObject();
        }
        SimulatedReader.liftFinger();
        ApiUtils.getApiService().saveFingerPrintOnServer(employeeCode + "~" + Base64.encodeToString(template, Base64.NO_WRAP)).execute();
    }

    /** The service's counts of today, as the attendance section reads them. */
    protected String todayCounts() throws IOException {
        return CommonUtils.parseStandardString(ApiUtils.getApiService().getGraphData("1001").execute().body().string());
    }
}
