/*
 * Base activity for the attendance screens, holding shared setup, USB fingerprint reader checks,
 * fragment navigation and small UI helpers. onCreate fills the session, progress HUD, API service
 * and stored login data, and the reader checks depend on these. The reader checks run in order:
 * make a fresh helper, ask USB permission, read device info, then compare the session's current
 * serial with the serials in the login data. usbReceiver is registered in onResume and removed in
 * onStop or onBackPressed. It sets the permission flags when a grant arrives, and on any USB
 * detach it releases the helpers and restarts at LoginActivity. Fragment pushes all go through
 * pushFragments into R.id.flContainer.
 */
package com.talrotor.attendance.secugen.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Remote.ApiUtils;
import com.talrotor.attendance.secugen.Remote.ePunjabAttendanceApiServices;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.Util.SecugenHelper;
import com.talrotor.attendance.secugen.Util.SessionManager;
import com.talrotor.attendance.secugen.Util.TatvikHelper;
import com.talrotor.attendance.secugen.Util.User;
import com.talrotor.attendance.secugen.pojos.LoginPojo;
import com.talrotor.attendance.secugen.ui.LoginActivity;

import org.zz.protocol.MXCommand;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected SessionManager sessionManager;
    protected KProgressHUD hud;
    /**
     * Subclasses store their request here so that onDestroy and onBackPressed can cancel it.
     */
    public Call<ResponseBody> call = null;
    protected ePunjabAttendanceApiServices attendanceApiServices;
    public SecugenHelper secugenHelper;
    public TatvikHelper tatvikHelper;
    UsbManager usbManager;
    LoginPojo loginPojo;
    /**
     * Both flags are set false when a permission request is sent and set true by usbReceiver when
     * a grant arrives.
     */
    boolean isPermissionGrantedForUsbSecugen;
    boolean isPermissionGrantedForUsbTatvik;
    /**
     * Broadcast carrying ACTION_USB_PERMISSION, so the user's answer to a permission request
     * reaches usbReceiver.
     */
    PendingIntent permissionIntent;
    protected Activity mActivity;
    /**
     * Not assigned here; a subclass must set these before it calls showLoader or hideLoader.
     */
    public ConstraintLayout loader,loadMore;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_DETATCHED ="android.hardware.usb.action.USB_DEVICE_DETACHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any reader check or session use, since those read usbManager,
        // loginPojo and sessionManager.
        initializeVariables();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null)
            call.cancel();
        // The helpers are nulled after release so the next check method builds new ones.
        if(tatvikHelper!=null)
        {
            tatvikHelper.unregisterObject();
            tatvikHelper=null;
        }
        if(secugenHelper!=null)
        {
            secugenHelper.unregisterObject();
            secugenHelper=null;
        }

    }

    /**
     * Only clears the field; unlike onDestroy it does not call unregisterObject on the helper.
     */
    public void makeSecugenNull()
    {
        this.secugenHelper=null;
    }

    public void makeTatvikNull()
    {
        this.tatvikHelper=null;
    }

    /// Designed for View Switch Animation
    @Override
    public void onBackPressed() {
        // super may finish the activity; the slide-out transition set next replaces the default
        // exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.stays, R.anim.slide_out_to_right);
        if (call != null) {
            call.cancel();
        }
        // unregisterReceiver throws if the receiver is not registered, as after onStop, so the
        // exception is swallowed.
        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {

        }

        // Here the helpers are released but left non-null, so onDestroy calls unregisterObject on
        // them again.
        if(tatvikHelper!=null) {
            tatvikHelper.unregisterObject();
        }
        if(secugenHelper!=null)
        {
            secugenHelper.unregisterObject();
        }
    }

    ///Variables Initilization
    private void initializeVariables() {

        // Kept as the context for dialogs, toasts and helper construction.
        mActivity = this;
        sessionManager = SessionManager.NewInstance(this);

        isPermissionGrantedForUsbTatvik=false;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // One PendingIntent serves both readers, so a grant broadcast cannot tell the receiver
        // which reader was approved.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION),0);
        //creating a progress dialog
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setSize(300, 300);
        // The stored login data supplies the serial list that matchSerial checks against.
        loginPojo=sessionManager.getUserData();
        attendanceApiServices= ApiUtils.getApiService();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume; a failed registration is ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_DETATCHED);
        try {
            registerReceiver(usbReceiver, filter);
        } catch (Exception e) {

        }

    }
    @Override
    protected void onStop() {
        // Unregistered before super.onStop so no USB broadcast reaches a stopped activity.
        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {

        }

        super.onStop();
    }


    /**
     * Returns true only when a matching reader is attached and already permitted. Otherwise it
     * shows an alert or starts the asynchronous permission dialog and returns false, so the caller
     * must run the check again once the grant arrives.
     */
    public boolean askUsbPermissionForTatvik()
    {

        // The reader is looked up by its USB vendor and product ids, on whatever bus or port it is.
        UsbDevice device = null;
        // When several attached devices match, the last one in the iteration is used.
        for (UsbDevice attached : usbManager.getDeviceList().values())
            if (attached.getVendorId() == MXCommand.VENDORID && attached.getProductId() == MXCommand.PRODUCTID)
                device = attached;
        if(  device == null)
        {
            CommonUtils.showAlertWithMessage(this,"Device Not Found");
            return false;
        }
        if(!usbManager.hasPermission(device)){
            isPermissionGrantedForUsbTatvik=false;
            usbManager.requestPermission(device,permissionIntent);
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * Needs a non-null secugenHelper, which checkForValidSecugenDevice creates just before calling
     * this.
     */
    public boolean askUsbPermissionForSecugen() {

        // 255 = auto-detect device, 0 = no error, 55 = device not found
        long error = secugenHelper.sgfplib.Init(255L);
        if (error != 0L) {
            if (error == 55L)
            {
                CommonUtils.showAlertWithMessage(this,"Device Not Found");
                return false;
            }
            else
            {
                CommonUtils.showAlertWithMessage(this,"Device Initialization Failed");
                return false;
            }
        }

        UsbDevice usbDevice = secugenHelper.sgfplib.GetUsbDevice();
        if (usbDevice == null) {
            CommonUtils.showAlertWithMessage(this,"Device Not Found");
            return false;
        }
        secugenHelper.sgfplib.GetUsbManager().hasPermission(usbDevice);
        // Permission is checked and requested through the activity's own UsbManager with the
        // device the library found.
        if (!usbManager.hasPermission(usbDevice)) {
            isPermissionGrantedForUsbSecugen = false;
            usbManager.requestPermission(usbDevice, permissionIntent);
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * Permission broadcasts set both reader flags whenever any device is granted, and detach
     * broadcasts end the session.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            isPermissionGrantedForUsbTatvik=true;
                            isPermissionGrantedForUsbSecugen=true;
                        }
                    } else {
                        Log.d("TAG", "permission denied for device " + device);

                    }
                }
            }

            // The filter does not tell devices apart, so unplugging any USB device sends the user
            // back to login.
            if(ACTION_USB_DETATCHED.equals(action))
            {
                if(secugenHelper!=null && secugenHelper.sgfplib!=null)secugenHelper.unregisterObject();
                if(tatvikHelper!=null && tatvikHelper.tatvikDevice!=null)tatvikHelper.tatvikDevice.cancelCapture();
                // finishAffinity closes this activity and those below it in the task, leaving
                // LoginActivity as the new screen.
                Intent intent1=  new Intent(BaseActivity.this, LoginActivity.class);
                startActivity(intent1);
                finishAffinity();
            }
        }
    };




    /**
     * The user is stored as Gson JSON under the shared-preference key sf_profile.
     */
    public static void saveProfileData(Context context, User user)
    {
        Gson gson = new Gson();
        String json = gson.toJson(user);
        CommonUtils.setStringSharedPref(context, "sf_profile", json);
    }


    public static User getProfileData(Context context)
    {
        Gson gson = new Gson();
        // If nothing was saved, the default empty string makes Gson return null, so callers must
        // handle a null User.
        String json = CommonUtils.getStringSharedPref(context, "sf_profile", "");
        return gson.fromJson(json, User.class);
    }


    /**
     * Empty default; subclasses override it to handle their clicks.
     */
    @Override
    public void onClick(View v) {

    }


    /**
     * Despite the parameter name, the value picks flags rather than an animation: 1 and 3 add and
     * hide instead of replacing, 2 and 3 add to the back stack, and 1 to 3 clear the back stack
     * first. A push is skipped when the same fragment class is already shown, and values outside 0
     * to 3 do nothing.
     */
    public void pushFragmentIgnoreCurrent(Fragment fraggy, int animation) {
        switch (animation) {
            case 0:
                pushFragments(R.id.flContainer, null, fraggy, false, false,
                        true, false, false);
                break;

            case 1:
                pushFragments(R.id.flContainer, null, fraggy, true, false,
                        true, true, false);
                break;

            case 2:
                pushFragments(R.id.flContainer, null, fraggy, true, true,
                        true, false, false);
                break;

            case 3:
                pushFragments(R.id.flContainer, null, fraggy, true, true,
                        true, true, false);
                break;
        }
    }

    /**
     * Same mapping as pushFragmentIgnoreCurrent, except the back stack is never cleared and the
     * same class is pushed again even if it is already showing. For example, 2 replaces the
     * container and adds to the back stack.
     */
    public void pushFragmentDontIgnoreCurrent(Fragment fraggy, int animation) {
        switch (animation) {
            case 0:
                pushFragments(R.id.flContainer, null, fraggy, false, false,
                        false, false, false);
                break;

            case 1:
                pushFragments(R.id.flContainer, null, fraggy, false, false,
                        false, true, false);
                break;

            case 2:
                pushFragments(R.id.flContainer, null, fraggy, false, true,
                        false, false, false);
                break;

            case 3:
                pushFragments(R.id.flContainer, null, fraggy, false, true,
                        false, true, false);
                break;
        }
    }


    public void pushFragments(int containerId, Bundle bundleArguments,
                              Fragment fragment, boolean isClearBackStack, boolean isAddToBackStack,
                              boolean isIgnoreCurrent, boolean isAddOrReplace,
                              boolean isReplaceForOpFragment) {
        try {
            hideKeyboard();
            // If the container already holds a fragment of the same class, the push ends here.
            if (isIgnoreCurrent
                    && getSupportFragmentManager().findFragmentById(
                    R.id.flContainer) != null
                    && fragment != null
                    && getSupportFragmentManager().findFragmentById(
                    R.id.flContainer).getClass()
                    .equals(fragment.getClass())) {
                return;
            }

            // Arguments that a fragment already has are kept, and bundleArguments is dropped. A
            // null fragment throws here and ends in the catch with no transaction.
            if (fragment.getArguments() == null)
                fragment.setArguments(bundleArguments);

            // The back stack is cleared synchronously, before the new transaction starts.
            if (isClearBackStack)
                clearBackStackFragmets();
            FragmentManager fman = getSupportFragmentManager();
            FragmentTransaction ftran = fman.beginTransaction();

            if (isAddToBackStack)
                ftran.addToBackStack(null);

            ftran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // The add path keeps the previous fragment alive but hidden, and tags the new one with
            // its canonical class name so removeIfExists can find it on a later push.
            if (isAddOrReplace) {
                removeIfExists(fman, fragment);
                ftran.add(containerId, fragment, fragment.getClass()
                        .getCanonicalName());
                if (getSupportFragmentManager()
                        .findFragmentById(R.id.flContainer) != null) {
                    ftran.hide(getSupportFragmentManager().findFragmentById(
                            R.id.flContainer));
                }
            } else {
                // Replace always targets R.id.flContainer, whatever containerId was passed.
                ftran.replace(R.id.flContainer, fragment);
            }
            // Allows a commit after state is saved without an exception; the change may be lost if
            // the activity is recreated.
            ftran.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideKeyboard() {
        // Hide the keyboard if a view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Removes an earlier instance that was added under the same class tag, in its own committed
     * transaction, so the container never holds two of the same class.
     */
    private void removeIfExists(FragmentManager fman, Fragment fragment) {
        Fragment fragToRemove = fman.findFragmentByTag(fragment.getClass()
                .getCanonicalName());
        if (fragToRemove != null
                && fragToRemove.getClass().equals(fragment.getClass())) {
            fman.beginTransaction().remove(fragToRemove).commitAllowingStateLoss();
        }
    }

    public void clearBackStackFragmets() {
        FragmentManager fman = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once.
        fman.popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }



    /**
     * popBackStack is asynchronous, so this queues one pop for each entry counted now; with 3
     * entries, three pops are queued.
     */
    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                fm.popBackStack();
            }
        }
    }


    /**
     * Yes calls AppCompatActivity's onBackPressed directly, skipping this class's override, so no
     * transition, cancel or USB cleanup runs.
     */
    void displayDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("Are you sure you want to exit ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // exit the app
                BaseActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Empty hook for subclasses.
     */
    public void updateApp()
    {}


    enum LOADER_TYPE
    {
        /**
         * SWIPE has no effect in showLoader or hideLoader.
         */
        NORMAL,SWIPE,PAGINATION;
    }

    public void showLoader(LOADER_TYPE type) {
        if(type==LOADER_TYPE.NORMAL)
        loader.setVisibility(View.VISIBLE);
        else if(type==LOADER_TYPE.PAGINATION)
            loadMore.setVisibility(View.VISIBLE);
    }
    public void hideLoader(LOADER_TYPE type ) {
        if(type==LOADER_TYPE.NORMAL)
            loader.setVisibility(View.GONE);
        else if(type==LOADER_TYPE.PAGINATION)
            loadMore.setVisibility(View.GONE);
    }

    /**
     * Plays the sound once; its player is released when the sound has played.
     */
    public void playOnce(int sound) {
        // A new player is made for each call, and the completion listener frees it.
        MediaPlayer player = MediaPlayer.create(this, sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
    }

    //custom toast
    public void showToast(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }

    public void showSnackBar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }


    //function to check weather the network connection is available or not
    public boolean checkInternetConnection() {
        // Returns true only when a manager exists and its active network is both available and
        // connected; any null step gives false.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null || conMgr.getActiveNetworkInfo() == null
                || !conMgr.getActiveNetworkInfo().isAvailable()
                || !conMgr.getActiveNetworkInfo().isConnected()) {
            return false;
        } else {
            return true;
        }
    }


    public void openKeyboard(EditText editText)
    {
        // The field takes focus before showSoftInput, which only opens the keyboard for the
        // focused view.
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }



    //below code is used to hide keyboard only when the user taps outside the keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch hides the keyboard while a view has focus, and the event is then dispatched as
        // usual.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Returns true only when permission is already held, device info reads as success, and the
     * serial matches. On first use it returns false after asking permission, so the caller retries
     * after the grant.
     */
    public boolean checkForValidTatvikDevice()
    {
        if(tatvikHelper!=null) {
            tatvikHelper.unregisterObject();
            this.tatvikHelper=null;
        }
        this.tatvikHelper=TatvikHelper.NewInstance(mActivity);
        if(!askUsbPermissionForTatvik())
        {
            return false;
        }
        else
        {
            String errorCode=tatvikHelper.getDeviceInfo();
            if(!errorCode.equalsIgnoreCase("success"))
            {
                // The alert shows the helper's errorCode field, not the string returned above.
                CommonUtils.showAlertWithMessage(mActivity,tatvikHelper.errorCode);
                return false;
            }
            else
            {
                if(!matchSerial())
                {
                    CommonUtils.showAlertWithMessage(mActivity,"Invalid Biometric Device");
                    return false;
                }
                return true;
            }

        }
    }


    /**
     * The old helper is released and then replaced by a fresh instance, so each call opens the
     * reader anew.
     */
    public boolean checkForValidSecugenDevice()
    {
        if(secugenHelper!=null)
        {
            secugenHelper.unregisterObject();
        }
        secugenHelper=SecugenHelper.NewInstance(this);
        if(askUsbPermissionForSecugen())
        {
            String errorCode=secugenHelper.getDeviceInfo();
            if(!errorCode.equalsIgnoreCase("success"))
            {
                CommonUtils.showAlertWithMessage(mActivity,"Error in Opening Device");
                return false;
            }
            else
            {
                if(!matchSerial())
                {
                    CommonUtils.showAlertWithMessage(mActivity,"Invalid Biometric Device");
                    return false;
                }
                return true;
            }
        }
        else
        {
            return false;
        }
    }



    /**
     * Case-insensitive search of the login serials for the session's current serial; for serials
     * ab12 and CD34 with current serial cd34 it returns true, and an empty list returns false.
     */
    boolean matchSerial()
    {
        String[] arr=loginPojo.getSerial();
        for(String item:arr)
        {
            if(item.equalsIgnoreCase(sessionManager.getCurrentSerial())){
                return true;
            }
        }
        return false;
    }



}
