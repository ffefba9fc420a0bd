package com.talrotor.attendance.secugen.Util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talrotor.attendance.secugen.interfaces.MyInterfaceForScanning;

import java.util.ArrayList;

/**
 * Enrolment on a Tatvik reader: three captures of one finger, each retried until a finger gives a
 * template, with a toast asking to lift the finger and place it again between them (2 s to do
 * so). The three templates go to myInterfaceForScanning on the main thread; nothing is handed over
 * when the task is cancelled or the screen finishes.
 */
public class AsyncScanFingerTask extends AsyncTask<Void, String, ArrayList<byte[]>> {
    Activity activity;
    TatvikHelper tatvikHelper;
    MyInterfaceForScanning myInterfaceForScanning;

    public AsyncScanFingerTask(Activity activity, TatvikHelper tatvikHelper, MyInterfaceForScanning myInterfaceForScanning) {
        this.activity = activity;
        this.tatvikHelper = tatvikHelper;
        this.myInterfaceForScanning = myInterfaceForScanning;
    }

    @Override
    protected ArrayList<byte[]> doInBackground(Void... voids) {
        ArrayList<byte[]> fingerprints = new ArrayList<>();
        publishProgress("Place your finger on the scanner");
        while (fingerprints.size() < 3) {
            if (!fingerprints.isEmpty()) {
                publishProgress("Lift your finger and place it again (" + (fingerprints.size() + 1) + " of 3)");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            boolean captured = false;
            while (!captured) {
                if (isCancelled() || activity.isFinishing() || tatvikHelper.tatvikDevice == null) {
                    return null;
                }
                captured = tatvikHelper.captureFingerPrint();
            }
            fingerprints.add(tatvikHelper.finger1.getFmrBytes());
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
