/*
 * Stand-in for the reader driver's log: while LOG_MSG is on, messages go to logcat and the
 * handler.
 */
package org.zz.tool;

import android.os.Handler;
import android.util.Log;

public class LogUnit {
    public static boolean LOG_MSG = false;
    private static Handler handler;

    public static void SetHandler(Handler h) {
        handler = h;
    }

    public static void SendMsg(String msg) {
        if (!LOG_MSG)
            return;
        Log.d("MXFingerDriver", msg);
        if (handler != null)
            handler.obtainMessage(0, msg).sendToTarget();
    }
}
