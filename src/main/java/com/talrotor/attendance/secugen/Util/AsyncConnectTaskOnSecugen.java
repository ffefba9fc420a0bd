package com.talrotor.attendance.secugen.Util;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrotor.attendance.secugen.interfaces.MyInterface;

/**
 * One capture on a SecuGen reader; its template, or null when the capture failed, goes to
 * myInterface on the main thread unless the task was cancelled or the screen finishes.
 */
public class AsyncConnectTaskOnSecugen extends AsyncTask<Void, Void, byte[]> {
    Activity activity;
    SecugenHelper secugenHelper;
    MyInterface myInterface;

    public AsyncConnectTaskOnSecugen(Activity activity, SecugenHelper secugenHelper, MyInterface myInterface) {
        this.activity = activity;
        this.secugenHelper = secugenHelper;
        this.myInterface = myInterface;
    }

    @Override
    protected byte[] doInBackground(Void... voids) {
        return secugenHelper.captureFingerPrint();
    }

    @Override
    protected void onPostExecute(byte[] fingerprint) {
        if (!activity.isFinishing()) {
            myInterface.myMethod(fingerprint);
        }
    }
}
