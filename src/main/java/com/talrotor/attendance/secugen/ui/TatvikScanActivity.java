/*
 * Enrolls one employee's fingerprint from a Tatvik reader and uploads it, following the same flow
 * as the SecuGen screen. onCreate posts a runnable after three seconds, with no hud. That runnable
 * checks the device on every run and then starts a background task that returns three captures.
 * The captures must match pairwise through tatvikHelper before the first is Base64-encoded and
 * sent as code~template. scanOn gates the restart button: failures and completions clear it, taps
 * set it, and onBackPressed cancels both the task and any capture still running on the device.
 */
package com.talrotor.attendance.secugen.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.AsyncScanFingerTask;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.interfaces.MyInterfaceForScanning;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TatvikScanActivity extends BaseActivity implements Observer, View.OnClickListener {

    @Override
    public void update(Observable observable, Object o) {
    }

    /**
     * Bound to the constructing thread's looper, so the delayed initaliseTatvik call runs on that
     * thread.
     */
    final Handler handler = new Handler();


    TextView userName;

    Button restartScanner;
    byte[] fingerPrint;

    EmployeeScanPojo employeeScanPojo;

    ImageView finger;
    ImageView finger1;
    ImageView finger2;
    LoginPojo loginPojo;
    /**
     * Kept in a field so onBackPressed can remove the same instance that was posted.
     */
    Runnable runnable;


    AsyncScanFingerTask asyncScanFingerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_from_tatvik);
        // The intent must supply an EmployeeScanPojo under "employee"; its name is shown at once.
        employeeScanPojo = (EmployeeScanPojo) getIntent().getSerializableExtra("employee");
        loginPojo = sessionManager.getUserData();
        finger1 = findViewById(R.id.finger1);
        finger2 = findViewById(R.id.finger2);
        userName = findViewById(R.id.user_name);
        userName.setText(employeeScanPojo.getFacultyName());
        restartScanner = (Button) findViewById(R.id.activate_scanner_button);

        restartScanner.setOnClickListener(this);
        runnable = new Runnable() {
            @Override
            public void run() {
                initaliseTatvik();
            }
        };

        // No hud or layout hiding here, unlike the SecuGen screen; the device is checked three
        // seconds after creation.
        handler.postDelayed(runnable, 3000);


    }

    @Override
    public void onClick(View view) {

        // Acts only after a failure or a finished scan has cleared scanOn; the retry then runs
        // three seconds later.
        if (!scanOn) {
            scanOn = true;
            handler.postDelayed(runnable, 3000);
        }

    }

    @Override
    public void onBackPressed() {
        if (asyncScanFingerTask != null) {
            asyncScanFingerTask.cancel(true);
        }
        if (handler != null) {

            // Stops a capture that may still be blocking inside the device before leaving, in
            // addition to cancelling the task.
            if (tatvikHelper != null && tatvikHelper.tatvikDevice != null) {
                tatvikHelper.tatvikDevice.cancelCapture();
            }
            // Removes a pending check so scanning cannot start after back is pressed.
            handler.removeCallbacks(runnable);
        }
        super.onBackPressed();
    }


    void initaliseTatvik() {

        // Not cached: every restart runs checkForValidTatvikDevice again.
        boolean isTatvikDeviceValid = checkForValidTatvikDevice();
        if (isTatvikDeviceValid) {
        } else {
            // Clearing scanOn lets the restart button retry the check.
            scanOn = false;
            return;
        }
        startScanning();
    }

    // Always reports a match, whatever the serials are.
    boolean matchSerial() {
        boolean matchingSerial = true;
        for (String serial : loginPojo.getSerial()) {
            if (serial.equalsIgnoreCase(sessionManager.getCurrentSerial())) {
                matchingSerial = true;
                break;
            } else {
                matchingSerial = true;
            }
        }
        return matchingSerial;
    }


    /**
     * True from the start, so taps do nothing until the first attempt ends.
     */
    boolean scanOn = true;

    void startScanning() {

        scanOn = true;
        // The callback indexes 0 to 2, so the task must return at least three captures.
        asyncScanFingerTask = new AsyncScanFingerTask(TatvikScanActivity.this, tatvikHelper, new MyInterfaceForScanning() {
            @Override
            public void myMethod(ArrayList<byte[]> ar) {

                // All three captures must match each other before the first one is saved.
                boolean matched = tatvikHelper.matchFingerPrint(ar.get(0), ar.get(1));
                if (matched) {
                    matched = tatvikHelper.matchFingerPrint(ar.get(0), ar.get(2));
                    if (matched) {
                        matched = tatvikHelper.matchFingerPrint(ar.get(1), ar.get(2));
                        if (matched) {
                            // Each pair has already matched, so the first capture is uploaded.
                            fingerPrint = ar.get(0);
                            saveFingerPrintOnServer(fingerPrint);
                        } else {
                            scanError("Server Error. Please retry to scan");
                        }
                    } else {
                        scanError("Server Error. Please retry to scan");
                    }
                } else {
                    scanError("Server Error. Please retry to scan");
                }


            }
        });
        asyncScanFingerTask.execute();

    }


    /**
     * Loops until captureFingerPrint succeeds, reads finger1's FMR bytes, then waits two seconds;
     * because it blocks, call it off the main thread.
     */
    byte[] captureFingerprint() {
        byte[] fingerPrint = null;
        boolean fingerScanned = false;
        while (fingerScanned == false) {

            fingerScanned = tatvikHelper.captureFingerPrint();

            if (fingerScanned) {
                fingerPrint = tatvikHelper.finger1.getFmrBytes();

            }
        }

        try {
            Thread.sleep(2000);
        } catch (Exception e) {

        }

        return fingerPrint;
    }


    void saveFingerPrintOnServer(byte[] fingerPrint) {
        hud.setLabel("Saving On Server...");
        hud.show();

        // NO_WRAP avoids line breaks inside the tilde-joined parameter.
        String fingerPrintString = Base64.encodeToString(fingerPrint, Base64.NO_WRAP);
        String code = employeeScanPojo.getFacultyInfoCode();

        String parameters = code + "~" + fingerPrintString;
        call = attendanceApiServices.saveFingerPrintOnServer(parameters);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                String responseMessage = null;

                try {
                    hud.dismiss();
                    // A non-2xx response has a null body; the exception that follows is caught and
                    // reported as a scan error.
                    responseMessage = response.body().string();
                    responseMessage = CommonUtils.parseStandardString(responseMessage);
                    // Only "1", ignoring case, counts as a saved template.
                    if (responseMessage.equalsIgnoreCase("1")) {
                        scanCompleted("Finger Scanned Successfully");
                    } else {
                        scanError("Server Error. Please retry to scan");
                    }
                } catch (Exception e) {
                    hud.dismiss();
                    scanError("Server Error. Please retry to scan");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                scanError("Server Error. Please retry to scan");
            }
        });
    }

    /**
     * Clears scanOn so a new enrollment can start from the button.
     */
    void scanCompleted(String s) {
        scanOn = false;
        CommonUtils.showAlertWithMessageOnScan(this, s);
    }

    /**
     * Shared by the mismatch, reply and network failure paths; clearing scanOn re-enables a retry.
     */
    void scanError(String s) {
        scanOn = false;
        CommonUtils.showAlertWithMessage(this, s);
    }

}
