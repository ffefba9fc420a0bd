/*
 * Static helpers with no shared state. They cover message dialogs and snackbars, a check on text
 * fields, unwrapping of the service's XML envelope, a network check, keyboard hiding and string
 * preferences. The preferences here live in a file named after the package, which is not the
 * default preferences file that SessionManager reads, so values written here are not visible
 * there.
 */
package com.talrotor.attendance.secugen.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Small helpers the screens share: alerts, the web service's reply envelope, connection, keyboard
 * and plain string preferences.
 */
public class CommonUtils {

    /**
     * The title is the app name, and Ok has no listener, so it only dismisses the dialog.
     */
    public static void showAlertWithMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(com.talrotor.attendance.secugen.R.string.app_name))
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * The alert that ends a scan: Ok closes the scanning screen.
     */
    public static void showAlertWithMessageOnScan(final Activity activity, String message) {
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; Ok is the
        // only way out, and it finishes the activity.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showInternetAlert(Context context) {
        showAlertWithMessage(context, "No Internet Connection. Please connect to the internet and try again");
    }

    /**
     * The snackbar lasts LENGTH_LONG and uses the given view to find a parent to attach to.
     */
    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Returns true only when every field holds non-whitespace text; called with no fields, the
     * loop never runs and the result is true.
     */
    public static boolean isFilled(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (editText.getText().toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The web service wraps each reply in one XML string element, e.g.
     * {@code <string xmlns="http://tempuri.org/">true~U1</string>}; this gives its text.
     */
    public static String parseStandardString(String response) {
        // A reply without a closing tag is returned trimmed as it is. With the envelope, for
        // example <string xmlns="...">true~U1</string>, the text between the first '>' after
        // "<string" and "</string>" is returned: "true~U1".
        int end = response.lastIndexOf("</string>");
        if (end < 0) {
            return response.trim();
        }
        // Searches backwards from the closing tag for the nearest opening tag; if there is none,
        // the text is empty.
        int start = response.lastIndexOf("<string", end);
        String text = start < 0 ? "" : response.substring(response.indexOf('>', start) + 1, end);
        // &amp; is replaced last so that "&amp;lt;" ends as "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * A missing ConnectivityManager or no active network both give false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * apply() returns before the write reaches disk.
     */
    public static void setStringSharedPref(Context context, String key, String value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key has never been stored.
     */
    public static String getStringSharedPref(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
