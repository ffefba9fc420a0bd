/*
 * Checks BaseActivity's shared behaviour on the home screen reached by logIn. It covers the USB
 * permission receiver, the response to the reader being unplugged, and the small screen helpers
 * for fragments, profile, toast, snackbar, keyboard and connectivity.
 */
package com.talrotor.attendance.secugen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.SecugenHelper;
import com.talrotor.attendance.secugen.Util.User;
import com.talrotor.attendance.secugen.ui.LoggedInActivity;
import com.talrotor.attendance.secugen.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SimulatedReader;

public class BaseActivityTest extends AppTest {

    /**
     * Broadcasts a granted answer under the app's permission action, optionally carrying the
     * reader found in UsbManager's device list at that path; idleFor(0) lets the main looper
     * deliver it to the receiver.
     */
    private void answerUsbPermission(boolean withDevice) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        Intent answer = new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        if (withDevice) {
            answer.putExtra(UsbManager.EXTRA_DEVICE, usb.getDeviceList().get("/dev/bus/usb/001/002"));
        }
        app.sendBroadcast(answer);
        idleFor(0);
    }

    @Test
    public void usbPermissionGrantWithTheDeviceSetsBothFlags() {
        BaseActivity home = logIn();
        answerUsbPermission(false);
        // A grant that carries no device sets neither flag, so the receiver needs the device as
        // well as the granted extra.
        assertFalse(home.isPermissionGrantedForUsbTatvik || home.isPermissionGrantedForUsbSecugen);
        answerUsbPermission(true);
        assertTrue(home.isPermissionGrantedForUsbTatvik && home.isPermissionGrantedForUsbSecugen);
    }

    @Test
    public void unpluggingTheReaderReleasesTheHelpersAndReturnsToLogin() {
        LoggedInActivity home = logIn();
        // The helper is put into the activity's field so the unplug handling has something to
        // release.
        SecugenHelper secugen = home.secugenHelper = SecugenHelper.NewInstance(home);
        SimulatedReader.detach(app);
        // next waits until the unplug has started LoginActivity.
        next(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        // Releasing the helper clears its sgfplib.
        assertNull(secugen.sgfplib);
    }

    @Test
    public void screenHelpers() {
        LoggedInActivity home = logIn();
        Fragment first = new Fragment();
        home.pushFragmentIgnoreCurrent(first, 0);
        idleFor(0);
        // The second push, made while a fragment already fills the container, is ignored and the
        // first stays.
        home.pushFragmentIgnoreCurrent(new Fragment(), 0);
        idleFor(0);
        assertSame(first, home.getSupportFragmentManager().findFragmentById(R.id.flContainer));

        BaseActivity.saveProfileData(home, new User("2001", "Rajesh Kumar"));
        assertEquals("Rajesh Kumar", BaseActivity.getProfileData(home).getName());

        home.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        home.showSnackBar(home.findViewById(R.id.version), "Connected");
        assertEquals("Connected", snackbarText(home));

        InputMethodManager keyboard = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        home.openKeyboard(new EditText(home));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(home).setCurrentFocus(home.findViewById(R.id.mark_attendance));
        home.hideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        assertTrue(home.checkInternetConnection());
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the check reports false.
        assertFalse(home.checkInternetConnection());
    }
}
