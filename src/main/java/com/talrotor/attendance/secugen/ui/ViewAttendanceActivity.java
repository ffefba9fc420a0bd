/*
 * Lists today's attendance for the logged-in user's code, narrowed by the text in the search box.
 * onCreate binds an empty adapter and the text watcher, then calls getTodayAttendance only when a
 * connection is found. That method shows the progress label and sends the request on the call
 * field from BaseActivity. On the callback it parses the body with Gson into EmployeePojo rows for
 * the adapter; any failure ends in an alert with the exception's message.
 */
package com.talrotor.attendance.secugen.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.adapters.ViewAttendanceAdapter;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.interfaces.OnItemClickListenerForEmployees;
import com.talrotor.attendance.secugen.pojos.EmployeePojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Today's attendance of the user's school, with a name search.
 */
public class ViewAttendanceActivity extends BaseActivity implements OnItemClickListenerForEmployees {
    EditText search;
    RecyclerView attendanceList;
    ViewAttendanceAdapter viewAttendanceAdapter;
    LoginPojo loginPojo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attendance);
        // The session's user data is read once here; getTodayAttendance takes the user code from
        // it, so it has to run after onCreate.
        loginPojo = sessionManager.getUserData();
        attendanceList = (RecyclerView) findViewById(R.id.recyclerView);
        attendanceList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on an empty list so the RecyclerView is bound before any reply
        // exists; the activity is both its context and its row-click listener.
        viewAttendanceAdapter = new ViewAttendanceAdapter(new ArrayList<EmployeePojo>(), this, this);
        attendanceList.setAdapter(viewAttendanceAdapter);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewAttendanceAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Without a connection no request is sent: the list stays empty and only the internet
        // alert shows.
        if (checkInternetConnection()) {
            getTodayAttendance();
        } else {
            CommonUtils.showInternetAlert(this);
        }
    }

    void getTodayAttendance() {
        hud.setLabel("Loading Attendance...");
        hud.show();
        call = attendanceApiServices.getTodayAttendance(loginPojo.getUserCode());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    // The body is read whole as a string and passed through
                    // CommonUtils.parseStandardString before Gson sees it; an exception here, such
                    // as a missing body, lands in the catch below.
                    String result = CommonUtils.parseStandardString(response.body().string());
                    // The anonymous TypeToken subclass keeps the generic element type that erasure
                    // would lose, so Gson builds EmployeePojo objects.
                    Type listType = new TypeToken<ArrayList<EmployeePojo>>() {
                    }.getType();
                    ArrayList<EmployeePojo> employeePojoList = new Gson().fromJson(result, listType);
                    // Gson gives null for an empty string, so this routes an empty reply to the
                    // alert below with the message "No Information Exists".
                    if (employeePojoList == null) {
                        throw new Exception("No Information Exists");
                    }
                    viewAttendanceAdapter.update(employeePojoList);
                    // update() drops the filter; a search typed meanwhile applies again.
                    if (search.length() > 0)
                        viewAttendanceAdapter.getFilter().filter(search.getText());
                } catch (Exception exception) {
                    hud.dismiss();
                    CommonUtils.showAlertWithMessage(mActivity, exception.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                CommonUtils.showAlertWithMessage(mActivity, t.getMessage());
            }
        });
    }

    /**
     * A row holds all there is to show of the employee's day.
     */
    @Override
    public void onItemClick(View view, int position, EmployeePojo employee) {
    }
}
