/*
 * Signs the user in by sending the login service a Base64 string of the user id and password
 * joined by "~". On a fresh start the user fills the form and validate builds that string. When
 * the session is already logged in, onCreate rebuilds the string from the stored user and
 * re-verifies at once, using a different layout. A successful reply is split on "~" and updates or
 * creates the stored user. LoggedInActivity then opens while this activity and those below it
 * finish.
 */
package com.talrotor.attendance.secugen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    EditText userCode, password;
    TextView loginButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged-in layout is used for automatic re-verification. Both layouts must contain
        // the id_code, id_pass and id_login views looked up below.
        if (sessionManager.isLogin()) {
            setContentView(R.layout.activity_login_in);

        } else {
            setContentView(R.layout.activity_login);

        }
        userCode = (EditText) findViewById(R.id.id_code);
        password = (EditText) findViewById(R.id.id_pass);
        loginButton = (TextView) findViewById(R.id.id_login);
        loginButton.setOnClickListener(this);
        // A reader helper left from an earlier screen is unregistered when its sgfplib field is
        // set.
        if(secugenHelper!=null){

            if(secugenHelper.sgfplib!=null){
                secugenHelper.unregisterObject();

            }
        }

    if (sessionManager.isLogin()) {
        // Getting user details from session
        LoginPojo loginPojo = sessionManager.getUserData();

        // This uses the same id~password format as validate, so stored and typed credentials reach
        // login in the same form.
        String loginCredentials = loginPojo.getId() + "~" + loginPojo.getPassword();
        try {
            // Base64.DEFAULT adds a trailing line break to the encoded text, which is sent as it
            // is.
            String value = Base64.encodeToString(loginCredentials.getBytes("UTF-8"), Base64.DEFAULT);
            login(value);
        } catch (Exception e) {

            CommonUtils.showAlertWithMessage(mActivity, e.getMessage());

        }
    }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_login:
                validate();
        }
    }


    private void validate() {
        if (CommonUtils.isFilled(userCode, password)) {
            // Both fields are trimmed, so id "a1" and password "pw" encode the text "a1~pw".
            String loginCredentials = userCode.getText().toString().trim() + "~" + password.getText().toString().trim();
            try {
                String value = Base64.encodeToString(loginCredentials.getBytes("UTF-8"), Base64.DEFAULT);
                login(value);
            } catch (Exception e) {

                CommonUtils.showAlertWithMessage(mActivity, e.getMessage());

            }

        } else {

            CommonUtils.showAlertWithMessage(mActivity, "Please Enter Both Username and Password to Login");
        }
    }


    void login(String value) {

        // During re-verification only the label is set and hud.show is not called; a fresh login
        // shows the progress display.
        if (sessionManager.isLogin()) {
            hud.setLabel("Verifying User...");
        } else {
            hud.setLabel("Logging in...");
            hud.show();
        }


        call = attendanceApiServices.login(value);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    String result = CommonUtils.parseStandardString(response.body().string());
                    // By index the reply holds 0, a success flag compared case-insensitively with
                    // "true"; 1, the user code; 2, the display name; and 3, comma-separated
                    // serials. So "true~U1~N~S1,S2" yields serials [S1, S2]. Fewer than four parts
                    // throws and ends in the alert.
                    String dataBaseResult[] = result.split("~");
                    if (dataBaseResult[0].equalsIgnoreCase("true")) {
                        // Re-verification keeps the stored id and password and refreshes only the
                        // fields the server supplies.
                        if(sessionManager.isLogin()) {
                            LoginPojo loginPojo = sessionManager.getUserData();
                            loginPojo.setSerial(Arrays.asList(dataBaseResult[3].split(",")));
                            loginPojo.setUserCode(dataBaseResult[1]);
                            loginPojo.setName(dataBaseResult[2]);

                            sessionManager.saveUserData(loginPojo);
                        }else{
                            // A first login sets the login flag and stores the trimmed typed
                            // credentials, so later launches skip the form and re-verify
                            // automatically.
                            sessionManager.setLogin(true);
                            LoginPojo loginPojo = new LoginPojo();
                            loginPojo.setId(userCode.getText().toString().trim());
                            loginPojo.setPassword(password.getText().toString().trim());
                            loginPojo.setLatitude("null");
                            loginPojo.setLongitude("null");
                            loginPojo.setSerial(Arrays.asList(dataBaseResult[3].split(",")));
                            loginPojo.setUserCode(dataBaseResult[1]);
                            loginPojo.setName(dataBaseResult[2]);

                            sessionManager.saveUserData(loginPojo);
                        }
                        Intent intent = new Intent(LoginActivity.this, LoggedInActivity.class);
                                startActivity(intent);
                                // Calling finishAffinity after startActivity removes the login
                                // screen from the back stack, so Back does not return to it.
                                finishAffinity();




                    } else {
                        // A flag other than true becomes an exception, so the shared catch shows
                        // the alert.
                        throw new Exception("Invalid Login Credentials");

                    }
                } catch (Exception e) {

                    CommonUtils.showAlertWithMessage(mActivity, e.getMessage());
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                hud.dismiss();
                CommonUtils.showAlertWithMessage(mActivity, t.getMessage());


            }
        });


    }

}
