/*
 * Home screen after login that shows a welcome with the user's name, checks the server for a newer
 * app version and starts attendance marking. Marking first needs a device type in the session. If
 * none is set, it opens the preferences fragment. Otherwise it verifies the configured reader,
 * downloads the employee list for scanning, stores it in the session and opens
 * AttendanceSectionActivity. The hud, call and reader-helper references are inherited from
 * BaseActivity, and reader helpers are unregistered before the dashboard opens. Logging out clears
 * the login flag and restarts at LoginActivity.
 */
package com.talrotor.attendance.secugen.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Remote.ApiUtils;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggedInActivity extends BaseActivity implements  View.OnClickListener {
    Button markAttendance, viewAttendance,logout,connectDevice;
    TextView version;
    PercentRelativeLayout percentRelativeLayout;
    LoginPojo loginPojo;

    /**
     * Holds the fragment most recently shown by replaceFragment.
     */
    Fragment currentFragment = null;
    ImageView settings;
    TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged);
        loginPojo = sessionManager.getUserData();

        version=(TextView)findViewById(R.id.version);
        // The displayed version is fixed text, separate from the package versionCode that
        // checkForUpdates compares against.
        version.setText("Version: "+"5.4");
        percentRelativeLayout = (PercentRelativeLayout) findViewById(R.id.flContainer);
        markAttendance = (Button) findViewById(R.id.mark_attendance);
        markAttendance.setOnClickListener(this);
        viewAttendance = (Button) findViewById(R.id.view_attendance);
        viewAttendance.setOnClickListener(this);
        logout=(Button)findViewById(R.id.logout);
        logout.setOnClickListener(this);
        connectDevice=(Button)findViewById(R.id.connect_device);
        connectDevice.setOnClickListener(this);
        userName=(TextView)findViewById(R.id.user_name);
        settings=(ImageView)findViewById(R.id.settings);
        settings.setOnClickListener(this);


        // Only a logged-in session makes the logout button and welcome text visible; otherwise
        // they keep their layout visibility.
        if (sessionManager.isLogin()){
            logout.setVisibility(View.VISIBLE);
            userName.setVisibility(View.VISIBLE);
            String welcome="Welcome \n"+loginPojo.getName();
            SpannableString spannableString=new SpannableString(welcome);
            // Index 8 is the newline after "Welcome ", so both spans cover that newline and the
            // whole name. With a four-letter name the string has 13 characters, and the spans run
            // from 8 to 13.
            spannableString.setSpan(new AbsoluteSizeSpan(50), 8, welcome.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hing)), 8, welcome.length(), 0);

            userName.setText(spannableString);


        }
        // The update check runs only when a network is available, and its result arrives
        // asynchronously.
        if (CommonUtils.isInternetAvailable(this)) {
            checkForUpdates();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mark_attendance:
                markAttendance();
                break;
            case R.id.view_attendance:
                startActivity(new Intent(LoggedInActivity.this, ReportSectionActivity.class));
                break;


            case R.id.logout:
                // Clearing the flag first makes LoginActivity show the plain form instead of
                // re-verifying stored credentials. finishAffinity closes this activity and those
                // below it with the same affinity.
                sessionManager.setLogin(false);
                finishAffinity();
                startActivity(new Intent(LoggedInActivity.this, LoginActivity.class));
                break;

            case R.id.connect_device:
                // A fragment already registered under its class-name tag is reused, so repeated
                // taps add no new instance; the settings icon below follows the same path.
                Fragment fragment = getFragmentManager().findFragmentByTag(PrefrencesFragment.class.getName());
                if (fragment != null) {
                    replaceFragment(fragment);
                } else {
                    replaceFragment(new PrefrencesFragment());
                }
                break;

            case R.id.settings:
                Fragment fragment1 = getFragmentManager().findFragmentByTag(PrefrencesFragment.class.getName());
                if (fragment1 != null) {
                    replaceFragment(fragment1);
                } else {
                    replaceFragment(new PrefrencesFragment());
                }
                break;
        }
    }


    private void replaceFragment(Fragment fragment) {
        currentFragment=fragment;
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment covers the whole content area. Its class name serves both as the tag looked
        // up in onClick and as the back-stack entry, so Back returns to this screen.
        fragmentTransaction.replace(android.R.id.content, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }


    void markAttendance(){
        // An empty device type means no reader has been chosen, so the preferences fragment opens
        // to configure one.
        if(sessionManager.getDeviceType().isEmpty()){
            CommonUtils.showSnackBar(markAttendance,"No Device Configured. Please configure a device");
            Fragment fragment = getFragmentManager().findFragmentByTag(PrefrencesFragment.class.getName());
            if (fragment != null) {
                replaceFragment(fragment);
            } else {
                replaceFragment(new PrefrencesFragment());
            }
        }else{
           initialiseDevice();
        }
    }



    void initialiseDevice() {
        // A switch on a String compares with equals, so the match here is case-sensitive, unlike
        // AttendanceSectionActivity; any unlisted value does nothing.
        switch (sessionManager.getDeviceType()){
            case "tatvik":
                initaliseTatvik();
                break;
            case "secugen":
                initaliseSecugen();
                break;
            case "":
                break;
        }
    }
    void initaliseTatvik(){
            // makeTatvikNull runs before the validity check. On a pass, any remaining helper is
            // unregistered and cleared before employees load; on a fail, nothing further happens
            // here.
            makeTatvikNull();
            if(checkForValidTatvikDevice()) {
                if (tatvikHelper != null) {
                    tatvikHelper.unregisterObject();
                    tatvikHelper = null;
                }
                getEmployees();


            }
    }
    
     void initaliseSecugen(){
        // The main layout is hidden and a progress label shown while the reader is checked.
        percentRelativeLayout.setVisibility(View.GONE);
        hud.setLabel("Verifying Device...");
        hud.show();
            // The check runs 2000 ms later on the main thread's Handler, and both outcomes restore
            // the layout and dismiss the progress display.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    makeSecugenNull();
                    if (checkForValidSecugenDevice()) {
                        hud.dismiss();
                        // After a passing check the helper is unregistered and makeSecugenNull is
                        // called again before the employee list is requested.
                        if (secugenHelper != null) {
                            secugenHelper.unregisterObject();
                        }

                        makeSecugenNull();

                        percentRelativeLayout.setVisibility(View.VISIBLE);
                        getEmployees();
                    } else {
                        percentRelativeLayout.setVisibility(View.VISIBLE);
                        hud.dismiss();
                    }
                }
            }, 2000);
    }

    // The serial list is walked: reports a match only if the current serial is in it.
    boolean matchSerial(){
        for(String str:loginPojo.getSerial()){
            if(str.equalsIgnoreCase(sessionManager.getCurrentSerial())) {
                return true;
            }
        }
        return false;
    }

    void getEmployees(){
        percentRelativeLayout.setVisibility(View.GONE);
        hud.setLabel("Loading Employees...");
        hud.show();
        // This requests the scan list for the logged-in user's code, and the layout stays hidden
        // until one of the callbacks runs.
        call=attendanceApiServices.getEmployeesForScanning(loginPojo.getUserCode());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    // Progress is cleared first, so the layout returns whether parsing succeeds or
                    // throws.
                    hud.dismiss();
                    percentRelativeLayout.setVisibility(View.VISIBLE);
                    ArrayList<EmployeeScanPojo> srtList = new ArrayList<>();
                    String result= CommonUtils.parseStandardString(response.body().string());
                    Gson gson = new Gson();
                    Type listType = new TypeToken< ArrayList<EmployeeScanPojo> >(){

                    }.getType();
                    ArrayList<EmployeeScanPojo> employeeScanPojoList = gson.fromJson(result,listType);
                    // The parsed list is saved through sessionManager before navigating. A null
                    // body or malformed JSON jumps to the catch block, which shows the exception
                    // message.
                    sessionManager.saveEmployeeData(employeeScanPojoList);

                    // Both reader helpers are unregistered before the dashboard opens; only
                    // tatvikHelper is also set to null.
                    if (secugenHelper != null) {
                        secugenHelper.unregisterObject();
                    }
                    if(tatvikHelper!=null) {
                        tatvikHelper.unregisterObject();
                        tatvikHelper=null;
                    }

                    startActivity(new Intent(LoggedInActivity.this,AttendanceSectionActivity.class));

                }catch(Exception exception){
                    hud.dismiss();
                    percentRelativeLayout.setVisibility(View.VISIBLE);
                    CommonUtils.showAlertWithMessage(mActivity,exception.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                percentRelativeLayout.setVisibility(View.VISIBLE);
                CommonUtils.showAlertWithMessage(mActivity,t.getMessage());
            }
        });
    }


    void checkForUpdates(){
        // This asks the update service about the named app. The reply is read as a JSON array
        // whose first object holds an integer AppVersion.
        call =ApiUtils.getApiServiceForUpdate().checkForUpdates("epunjabAttendance");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{

                    String result= CommonUtils.parseStandardString(response.body().string());
                    JSONArray json=new JSONArray(result);
                    // A missing or non-numeric AppVersion throws and is caught by the outer catch,
                    // so no prompt appears.
                    int value = Integer.parseInt(json.getJSONObject(0).getString("AppVersion"));
                    try {
                        PackageManager manager = getApplicationContext().getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                getApplicationContext().getPackageName(), 0);
                        int versionCode = info.versionCode;
                        // Only a strictly greater server version prompts. Installed versionCode 12
                        // against AppVersion 13 shows the dialog, while 13 against 13 does
                        // nothing.
                        if (versionCode < value) {
                            Toast.makeText(getApplicationContext(),"You need to update app from google playstore or http://www.attendance-updates.example to use latest features",Toast.LENGTH_LONG).show();
                            AlertDialog.Builder builder= new AlertDialog.Builder(LoggedInActivity.this);
                            builder.setTitle("ePunjab Attendance");
                            builder.setMessage("You need to update this app to further use this app");
                            // The dialog cannot be dismissed by Back or an outside tap, and its
                            // only button opens the store listing.
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    final String appPackageName = getApplicationContext().getPackageName();
                                    // The market: scheme needs an installed store app to handle
                                    // it; if none does, the catch falls back to the web listing.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });

                            builder.show();


                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }



                }catch(Exception exception){
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                percentRelativeLayout.setVisibility(View.VISIBLE);
                CommonUtils.showAlertWithMessage(mActivity,t.getMessage());
            }
        });
    }

}
