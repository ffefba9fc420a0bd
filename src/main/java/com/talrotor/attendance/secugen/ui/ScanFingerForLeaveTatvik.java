/*
 * Verifies one staff member's fingerprint on the reader and, on a match, submits a leave for
 * another staff member over the given date range. onCreate reads both staff records, the leave
 * type and the dates from the launching intent. Only if the device check passes does it schedule
 * initaliseTatvik after three seconds. initaliseTatvik checks the device again on every run, then
 * starts an asynchronous capture whose callback matches the print and calls either
 * saveAttendanceOnServer or markAttendanceFailure. Each markAttendanceFailure call posts the same
 * runnable again after three seconds, so capture repeats until a leave is submitted, the device
 * check fails or the user leaves.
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
import com.talrotor.attendance.secugen.pojos.LeavePojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ScanFingerForLeaveTatvik extends BaseActivity implements Observer {
    ImageView finger, attendanceStatusImage;
    TextView attendanceStatus;
    AsyncConnectTask asyncConnectTask;
    Runnable runnable;
    Button submitLeave;
    /**
     * employeeNotOnLeave is the person whose stored print must match and whose code is sent as
     * submitter. employeeOnLeave is the person the leave is recorded for.
     */
    EmployeeScanPojo employeeNotOnLeave = null, employeeOnLeave;
    LeavePojo currentLeave = null;
    LoginPojo loginPojo;
    String fromDate, toDate;
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);
        loginPojo = sessionManager.getUserData();
        employeeOnLeave = (EmployeeScanPojo) getIntent().getSerializableExtra("emponleave");
        employeeNotOnLeave = (EmployeeScanPojo) getIntent().getSerializableExtra("empnotonleave");
        currentLeave = (LeavePojo) getIntent().getSerializableExtra("leave");
        fromDate = getIntent().getStringExtra("fromdate");
        toDate = getIntent().getStringExtra("todate");
        attendanceStatusImage = (ImageView) findViewById(R.id.attendance_status_image);
        attendanceStatus = (TextView) findViewById(R.id.attendance_status);
        submitLeave = (Button) findViewById(R.id.mark_attendance_button);
        submitLeave.setText("Touch the sensor to submit leave");
        finger = (ImageView) findViewById(R.id.finger);
        // The first start and every retry share this one runnable, so removeCallbacks(runnable)
        // clears whichever is pending.
        runnable = new Runnable() {
            @Override
            public void run() {
                initaliseTatvik();
            }
        };
        // If the check fails, nothing is scheduled and the screen stays idle.
        if (checkForValidTatvikDevice()) {
            handler.postDelayed(runnable, 3000);
        }
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    void initaliseTatvik() {
        // Runs on every retry too, so a reader that fails the check between tries ends the loop.
        if (!checkForValidTatvikDevice())
            return;
        asyncConnectTask = new AsyncConnectTask(this, tatvikHelper, new MyInterface() {
            @Override
            public void myMethod(byte[] imageData) {
                // The match only decides whether to submit. The server reply then decides between
                // success and a retry.
                if (tryToMatch(imageData))
                    saveAttendanceOnServer();
                else
                    markAttendanceFailure();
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
            // Also cancels a capture running on the reader itself. The guard skips this when the
            // helper or device was never set up.
            if (tatvikHelper != null && tatvikHelper.tatvikDevice != null)
                tatvikHelper.tatvikDevice.cancelCapture();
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

    boolean tryToMatch(byte[] currentFingerTry) {
        boolean isSuscess = false;
        byte[] decodedBytes = null;
        try {
            // The stored print is Base64 text. A null or malformed value throws and counts as no
            // match, instead of escaping from the capture callback.
            decodedBytes = Base64.decode(employeeNotOnLeave.getFingerPrint(), Base64.DEFAULT);
            if (decodedBytes == null)
                return false;
        } catch (Exception e) {
            return false;
        }

        // The helper compares the stored template with the new capture and decides what counts as
        // a match.
        if (tatvikHelper.matchFingerPrint(decodedBytes, currentFingerTry)) {
            isSuscess = true;
        }
        return isSuscess;
    }

    /**
     * Repeats captureFingerPrint with no limit or delay until it returns true, then returns the
     * FMR bytes of finger1. So it returns only after a successful capture.
     */
    byte[] captureFingerprint() {
        boolean result = false;
        byte[] fingerPrint = null;
        while (!result) {
            result = tatvikHelper.captureFingerPrint();
            if (result) {
                fingerPrint = tatvikHelper.finger1.getFmrBytes();
            }
        }
        return fingerPrint;
    }

    void playSound(final int win) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 0 plays the thank-you sound and any other value plays the try-again sound. This
                // runs on a new thread, so the caller returns at once.
                if (win == 0)
                    playOnce(R.raw.thankyou);
                else
                    playOnce(R.raw.tryagain);
            }
        }).start();
    }

    void saveAttendanceOnServer() {
        // Six tilde-separated fields, in this order: on-leave staff code, leave type code, leave
        // type code again, from date, to date, submitting staff code.
        String dataToSaveOnServer = employeeOnLeave.getFacultyInfoCode() + "~" + currentLeave.getLeaveTypeCode() + "~" + currentLeave.getLeaveTypeCode() + "~" + fromDate + "~" + toDate + "~" + employeeNotOnLeave.getFacultyInfoCode();
        String encodedData = "";
        try {
            // The whole record travels as one Base64 string of its UTF-8 bytes. Java always
            // supports UTF-8, so the catch does not run in practice.
            encodedData = Base64.encodeToString(dataToSaveOnServer.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            markAttendanceFailure();
            return;
        }
        hud.setLabel("Verifying...");
        hud.show();
        call = attendanceApiServices.saveLeaveOnServer(encodedData);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    String message = CommonUtils.parseStandardString(response.body().string());
                    // Only this exact text, ignoring case, counts as success. Any other reply,
                    // including a missing body, is treated as a failure and restarts capture.
                    if (message.equalsIgnoreCase("Leave Applyed Successfully !!!"))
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
                // A cancelled request is not reported as a failed submission and does not restart
                // capture.
                if (!call.isCanceled())
                    markAttendanceFailure();
            }
        });
    }

    /**
     * Success does not post the runnable again, so capture stops once a leave is submitted.
     */
    void markAttendanceSuccess() {
        playSound(0);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
        attendanceStatus.setText(currentLeave.getLeaveTypeName());
        // The three setText calls build "<leave type name> of <on-leave name> Submitted By
        // <submitter name>".
        attendanceStatus.setText(attendanceStatus.getText() + " of " + employeeOnLeave.getFacultyName());
        attendanceStatus.setText(attendanceStatus.getText() + " Submitted By " + employeeNotOnLeave.getFacultyName());
    }

    void markAttendanceFailure() {
        playSound(1);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.cross));
        attendanceStatus.setText("Leave Not Marked. Try Again.");
        // Restarts capture three seconds later through the shared runnable, which runs the device
        // check again first.
        handler.postDelayed(runnable, 3000);
    }


}
