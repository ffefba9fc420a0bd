package com.talrotor.attendance.secugen.Util;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrotor.attendance.secugen.interfaces.MyInterface;

/**
 * One finger on a Tatvik reader: captures until a finger gives a template (each capture waits up
 * to its timeout for one), then hands the template to myInterface on the main thread. Stops
 * without a call when cancelled, the screen finishes or the reader is let go.
 */
public class AsyncConnectTask extends AsyncTask<Void, Void, byte[]> {
    Activity activity;
    TatvikHelper tatvikHelper;
    MyInterface myInterface;

    public AsyncConnectTask(Activity activity, TatvikHelper tatvikHelper, MyInterface myInterface) {
        this.activity = activity;
        this.tatvikHelper = tatvikHelper;
        this.myInterface = myInterface;
    }

    @Override
    protected byte[] doInBackground(Void... voids) {
        while (!isCancelled() && !activity.isFinishing() && tatvikHelper.tatvikDevice != null) {
            if (tatvikHelper.captureFingerPrint()) {
                return tatvikHelper.finger1.getFmrBytes();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(byte[] fingerprint) {
        if (fingerprint != null && !activity.isFinishing()) {
            myInterface.myMethod(fingerprint);
        }
    }
}
