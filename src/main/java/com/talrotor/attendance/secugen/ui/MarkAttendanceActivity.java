/*
 * Runs a repeating fingerprint attendance cycle on a Tatvik reader. Once the device check passes,
 * a runnable starts an AsyncConnectTask whose callback gets the captured fingerprint and matches
 * it against the employee templates held in the session. A match sends an encoded record to the
 * server. The server answer, or a failed match, shows a tick or cross, plays a sound and reposts
 * the same runnable to start the next capture. Back and destroy cancel the task and drop any
 * pending repost. currentEmployee is written by tryToMatch and then read by the server and success
 * steps, so a match must come before either.
 */
package com.talrotor.attendance.secugen.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.AsyncConnectTask;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.interfaces.MyInterface;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkAttendanceActivity extends BaseActivity implements Observer {
    LoginPojo loginPojo;
    ArrayList<EmployeeScanPojo> employeeScanPojoArrayList = new ArrayList<>();
    Button restartScanner;
    ImageView attendanceStatusImage;
    TextView attendanceStatus;
    ImageView finger;
    /**
     * Holds the last matched employee. It is not cleared between cycles, so it keeps the previous
     * match until a new one replaces it.
     */
    EmployeeScanPojo currentEmployee = null;
    AsyncConnectTask asyncConnectTask;
    Runnable runnable;
    /**
     * Created when the activity is built, so runnables posted here run on that thread's looper,
     * which is where the views are touched.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);
        loginPojo = sessionManager.getUserData();
        employeeScanPojoArrayList = sessionManager.getEmployeeData();
        attendanceStatusImage = (ImageView) findViewById(R.id.attendance_status_image);
        attendanceStatus = (TextView) findViewById(R.id.attendance_status);
        finger = (ImageView) findViewById(R.id.finger);
        runnable = new Runnable() {
            public void run() {
                initaliseTatvik();
            }
        };
        // The first cycle starts 3 s after creation and only if the device check passes. Otherwise
        // nothing is posted and no capture ever starts.
        if (checkForValidTatvikDevice())
            handler.postDelayed(runnable, 3000);
    }

    void initaliseTatvik() {
        // The check is repeated on every cycle because the success and failure steps repost this
        // runnable.
        if (!checkForValidTatvikDevice()) {
            return;
        }
        // The callback picks the branch. Both branches end in markAttendanceSuccess or
        // markAttendanceFailure, each of which schedules the next cycle.
        asyncConnectTask = new AsyncConnectTask(this, tatvikHelper, new MyInterface() {
            @Override
            public void myMethod(byte[] fingerprint) {
                if (tryToMatch(fingerprint)) {
                    saveAttendanceOnServer();
                } else {
                    markAttendanceFailure();
                }
            }
        });
        asyncConnectTask.execute();
    }

    @Override
    public void onBackPressed() {
        if (asyncConnectTask != null) {
            asyncConnectTask.cancel(true);
        }
        if (handler != null) {
            if (tatvikHelper != null && tatvikHelper.tatvikDevice != null) {
                // Stops a capture the device may still be waiting on, so it does not go on after
                // the screen closes.
                tatvikHelper.tatvikDevice.cancelCapture();
            }
            // Drops a queued restart so initaliseTatvik does not run after leaving.
            handler.removeCallbacks(runnable);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (asyncConnectTask != null)
            asyncConnectTask.cancel(true);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * The first employee whose template matches wins and is stored in currentEmployee for the
     * server call. An empty list gives false. An entry that fails to decode is skipped.
     */
    boolean tryToMatch(byte[] fingerprint) {
        byte[] templateBytes = null;
        for (EmployeeScanPojo employeeScanPojo : employeeScanPojoArrayList) {
            try {
                templateBytes = Base64.decode(employeeScanPojo.getFingerPrint(), Base64.DEFAULT);
            } catch (Exception e) {
                continue;
            }
            if (templateBytes != null) {
                // Compares the stored template with the freshly captured one. Employees are tried
                // in list order.
                if (tatvikHelper.matchFingerPrint(templateBytes, fingerprint)) {
                    currentEmployee = employeeScanPojo;
                    return true;
                }
            }
        }
        return false;
    }

    void playSound(final int win) {
        // Plays the sound on a new thread so the caller is not held up during playback. win 0
        // plays the thank-you sound, and any other value plays the try-again sound.
        new Thread(new Runnable() {
            public void run() {
                if (win == 0) {
                    playOnce(R.raw.thankyou);
                } else
                    playOnce(R.raw.tryagain);
            }
        }).start();
    }

    void saveAttendanceOnServer() {
        // Builds a "~"-separated record: the faculty code, then 1, 1, two fixed date strings and
        // 0. For example, code "F12" gives "F12~1~1~01-jan-1900~01-jan-1900~0".
        final String dataToSaveOnServer = currentEmployee.getFacultyInfoCode() + "~" + 1 + "~" + 1 + "~" + "01-jan-1900" + "~" + "01-jan-1900" + "~" + "0";
        String encodedData;
        try {
            // Base64.DEFAULT wraps lines, so the encoded text ends with a newline.
            encodedData = Base64.encodeToString(dataToSaveOnServer.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            markAttendanceFailure();
            return;
        }
        hud.setLabel("Verifying...");
        hud.show();
        // The request is kept in the inherited call field, and the hud stays up until a callback
        // dismisses it.
        call = attendanceApiServices.saveAttendanceOnServer(encodedData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    // A null body or a parse error throws and lands in the catch below as a
                    // failure. Only a case-insensitive match on the exact success text counts as
                    // success.
                    String attendanceAnswer = CommonUtils.parseStandardString(response.body().string());
                    if (attendanceAnswer.equalsIgnoreCase("Updated Sucessfully !!!"))
                        markAttendanceSuccess();
                    else
                        markAttendanceFailure();
                } catch (Exception e) {
                    hud.dismiss();
                    markAttendanceFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                // A canceled call shows no failure and posts no restart, so the cycle stops.
                if (!call.isCanceled())
                    markAttendanceFailure();
            }
        });
    }

    void markAttendanceSuccess() {
        playSound(0);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
        attendanceStatus.setText("Attendance Marked Successfully");
        // Appends the matched employee's name on a second line below the success text.
        attendanceStatus.setText(attendanceStatus.getText() + "\n" + currentEmployee.getFacultyName());
        // Schedules the next capture 3 s later.
        handler.postDelayed(runnable, 3000);
    }

    void markAttendanceFailure() {
        playSound(1);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.cross));
        attendanceStatus.setText("No Match Found");
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    byte[] captureFingerprint() {
        return new byte[0];
    }
}
