/*
 * Runs a repeating fingerprint attendance cycle on a SecuGen reader. On creation the screen is
 * hidden behind a "Verifying Device..." hud, and after 2 s initaliseSecugen checks the device.
 * Once the check passes it starts an AsyncConnectTaskOnSecugen. Its callback stops capture, then
 * matches the print only against employees flagged isExists "1". A match sends an encoded record
 * to the server. Every success or failure shows a tick or cross, plays a sound and reposts the
 * runnable after 1 s to capture again. currentEmployee links the match to the server and success
 * steps. isValidChecked lets later cycles skip the device check.
 */
package com.talrotor.attendance.secugen.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.AsyncConnectTaskOnSecugen;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.interfaces.MyInterface;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkAttendanceActivityForSecugen extends BaseActivity {
    LoginPojo loginPojo;
    ArrayList<EmployeeScanPojo> employeeScanPojoArrayList = new ArrayList<>();
    Button restartScanner;
    ImageView attendanceStatusImage;
    TextView attendanceStatus;
    ImageView finger;
    /**
     * Set by tryToMatch and read by saveAttendanceOnServer and markAttendanceSuccess. It keeps the
     * previous match until a new one replaces it.
     */
    EmployeeScanPojo currentEmployee = null;
    AsyncConnectTaskOnSecugen asyncConnectTask;
    Runnable runnable;
    PercentRelativeLayout percentRelativeLayout;
    final Handler handler = new Handler();
    /**
     * Set only after a passed check. A failed check leaves it false, but that path schedules no
     * further cycle.
     */
    boolean isValidChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);
        loginPojo = sessionManager.getUserData();
        restartScanner = (Button) findViewById(R.id.mark_attendance_button);
        employeeScanPojoArrayList = sessionManager.getEmployeeData();
        attendanceStatusImage = (ImageView) findViewById(R.id.attendance_status_image);
        attendanceStatus = (TextView) findViewById(R.id.attendance_status);
        percentRelativeLayout = (PercentRelativeLayout) findViewById(R.id.percent);
        finger = (ImageView) findViewById(R.id.finger);
        runnable = new Runnable() {
            public void run() {
                initaliseSecugen();
            }
        };

        // The layout stays hidden while the hud verifies the device. initaliseSecugen makes it
        // visible on both outcomes of the check.
        percentRelativeLayout.setVisibility(View.GONE);
        hud.setLabel("Verifying Device...");
        hud.show();
        // The first cycle runs 2 s after creation with no prior device check, unlike later cycles,
        // which skip the check once it has passed.
        handler.postDelayed(runnable, 2000);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        if (asyncConnectTask != null)
            asyncConnectTask.cancel(true);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    void initaliseSecugen() {
        // The button text serves as a status line that each phase of the cycle rewrites.
        restartScanner.setText("Initializing Scanner...");
        if (!isValidChecked) {
            if (!checkForValidSecugenDevice()) {
                // On a failed check the screen is shown and the hud dismissed, but no task starts
                // and nothing reposts the runnable, so scanning does not begin.
                percentRelativeLayout.setVisibility(View.VISIBLE);
                hud.dismiss();
                return;
            } else
                isValidChecked = true;
        }
        percentRelativeLayout.setVisibility(View.VISIBLE);
        hud.dismiss();
        restartScanner.setText("Place your finger on the scanner");
        // The callback can receive null in place of a fingerprint, which is handled below.
        asyncConnectTask = new AsyncConnectTaskOnSecugen(this, secugenHelper, new MyInterface() {
            @Override
            public void myMethod(byte[] fingerprint) {
                // Capture is stopped before matching, and tryToMatch stops it again, so the reader
                // is idle during the comparison.
                secugenHelper.stopCaptureFingerPrint();
                // A null print takes the failure path, which still reposts, so the next attempt
                // starts 1 s later.
                if (fingerprint == null) {
                    markAttendanceFailure();
                    return;
                }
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
            // unregisterObject is called only when the helper and its sgfplib are present.
            if (secugenHelper != null && secugenHelper.sgfplib != null) {
                secugenHelper.unregisterObject();
            }
            handler.removeCallbacks(runnable);
        }
        super.onBackPressed();
    }

    boolean tryToMatch(byte[] fingerprint) {
        secugenHelper.stopCaptureFingerPrint();
        // The label shows the restart state while templates are compared. The next cycle's
        // initaliseSecugen replaces it.
        restartScanner.setText("Restarting Scanner...");
        byte[] templateBytes = null;
        for (EmployeeScanPojo employeeScanPojo : employeeScanPojoArrayList) {
            try {
                // Entries whose isExists is not "1", ignoring case, are skipped. A null isExists
                // throws and is skipped in the catch below.
                if (!employeeScanPojo.getIsExists().equalsIgnoreCase("1")) {
                    continue;
                }
                templateBytes = Base64.decode(employeeScanPojo.getFingerPrint(), Base64.DEFAULT);
            } catch (Exception e) {
                // An entry with a decode or field error is skipped; later entries are still
                // matched.
                continue;
            }
            if (templateBytes != null) {
                // Compares the stored template with the captured print. The first passing employee
                // in list order wins.
                if (secugenHelper.isMatchFingerprints(templateBytes, fingerprint)) {
                    currentEmployee = employeeScanPojo;
                    return true;
                }
            }
        }
        return false;
    }

    byte[] captureFingerprint() {
        while (true) {
            Log.d("running", "while loop running");
        }
    }

    void playSound(final int win) {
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
        // Same "~"-separated record as a match produces: the faculty code, then 1, 1, two fixed
        // date strings and 0. For example, "F12" gives "F12~1~1~01-jan-1900~01-jan-1900~0".
        final String dataToSaveOnServer = currentEmployee.getFacultyInfoCode() + "~" + 1 + "~" + 1 + "~" + "01-jan-1900" + "~" + "01-jan-1900" + "~" + "0";
        String encodedData;
        try {
            encodedData = Base64.encodeToString(dataToSaveOnServer.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            markAttendanceFailure();
            return;
        }
        hud.setLabel("Verifying...");
        hud.show();
        // The request is stored in the inherited call field, and the hud stays up until a callback
        // dismisses it.
        call = attendanceApiServices.saveAttendanceOnServer(encodedData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    // A null body or a parse error is caught below as a failure. Success needs a
                    // case-insensitive match on the exact success text.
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
                // A canceled request shows nothing and posts no restart, so the cycle ends there.
                if (!call.isCanceled())
                    markAttendanceFailure();
            }
        });
    }

    void markAttendanceSuccess() {
        playSound(0);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
        attendanceStatus.setText("Attendance Marked Successfully");
        attendanceStatus.setText(attendanceStatus.getText() + "\n" + currentEmployee.getFacultyName());
        // Schedules the next capture 1 s after a success, with the employee's name shown
        // meanwhile.
        handler.postDelayed(runnable, 1000);
    }

    void markAttendanceFailure() {
        playSound(1);
        attendanceStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.cross));
        attendanceStatus.setText("No Match Found");
        // A failure restarts capture after the same 1 s delay.
        handler.postDelayed(runnable, 1000);
    }

}
