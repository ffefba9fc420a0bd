package com.talrotor.attendance.secugen.Util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talrotor.attendance.secugen.interfaces.MyInterfaceForScanning;

import java.util.ArrayList;

/**
 * Enrolment on a SecuGen reader: three captures of one finger, each retried (twice a second)
 * until a finger gives a template, with a toast asking to lift the finger and place it again
 * between them (2 s to do so). The three templates go to myInterfaceForScanning on the main
 * thread; nothing is handed over when the task is cancelled or the screen finishes.
 */
public class AsyncScanFingerForSecugenTask extends AsyncTask<Void, String, ArrayList<byte[]>> {
    Activity activity;
    SecugenHelper secugenHelper;
    MyInterfaceForScanning myInterfaceForScanning;

    public AsyncScanFingerForSecugenTask(Activity activity, SecugenHelper secugenHelper, MyInterfaceForScanning myInterfaceForScanning) {
        this.activity = activity;
        this.secugenHelper = secugenHelper;
        this.myInterfaceForScanning = myInterfaceForScanning;
    }

    @Override
    protected ArrayList<byte[]> doInBackground(Void... voids) {
        ArrayList<byte[]> fingerprints = new ArrayList<>();
        publishProgress("Place your finger on the scanner");
        try {
            while (fingerprints.size() < 3) {
                if (!fingerprints.isEmpty()) {
                    publishProgress("Lift your finger and place it again (" + (fingerprints.size() + 1) + " of 3)");
                    Thread.sleep(2000);
                }
                byte[] fingerprint = null;
                while (fingerprint == null) {
                    if (isCancelled() || activity.isFinishing()) {
                        return null;
                    }
                    fingerprint = secugenHelper.captureFingerPrint();
                    if (fingerprint == null) {
                        Thread.sleep(500);
                    }
                }
                fingerprints.add(fingerprint);
            }
        } catch (InterruptedException e) {
            return null;
        }
        return fingerprints;
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        Toast.makeText(activity, messages[0], Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(ArrayList<byte[]> fingerprints) {
        if (fingerprints != null && !activity.isFinishing()) {
            myInterfaceForScanning.myMethod(fingerprints);
        }
    }
}
