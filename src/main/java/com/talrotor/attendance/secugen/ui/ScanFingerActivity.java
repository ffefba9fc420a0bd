/*
 * Lists employees for enrolment. onCreate sets up an empty adapter and a search box that filters
 * it. onResume fetches the list again each time the screen shows, so coming back from a scan
 * screen reloads it. A good reply replaces both the session's list and the adapter's rows, then
 * applies any typed search again. A tap picks the Tatvik or SecuGen screen from the session's
 * reader make and passes the employee along.
 */
package com.talrotor.attendance.secugen.ui;

import android.content.Intent;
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
import com.talrotor.attendance.secugen.adapters.ScanFingerAdapter;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.interfaces.OnItemClickListenerForScannedEmployees;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The school's employees for enrolment, with a name search. A tap opens the chosen make's scan
 * screen. The list is loaded again on every return and saved to the session, so the thumbs and
 * the kiosks know the fingers stored since login.
 */
public class ScanFingerActivity extends BaseActivity implements OnItemClickListenerForScannedEmployees {
    EditText search;
    RecyclerView employeeList;
    ScanFingerAdapter scanFingerAdapter;
    /**
     * Read once in onCreate; its user code goes with every reload.
     */
    LoginPojo loginPojo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_finger);
        // getUserData gives null when no account is stored, so this screen expects a login first.
        loginPojo = sessionManager.getUserData();
        employeeList = (RecyclerView) findViewById(R.id.recyclerView);
        employeeList.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty, so no rows show until the first reply arrives.
        scanFingerAdapter = new ScanFingerAdapter(new ArrayList<EmployeeScanPojo>(), this, this);
        employeeList.setAdapter(scanFingerAdapter);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each text change; Android's Filter does the work off the main thread
                // and then publishes the rows.
                scanFingerAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return, so a finger stored on a scan screen shows here
        // when the user comes back.
        getEmployees();
    }

    /**
     * hud, call, attendanceApiServices, sessionManager and mActivity are inherited; they are not
     * declared in this class.
     */
    void getEmployees() {
        hud.setLabel("Loading Employees...");
        hud.show();
        // Stored in the inherited field call, so each reload replaces the previous call held
        // there.
        call = attendanceApiServices.getEmployeesForScanning(loginPojo.getUserCode());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    hud.dismiss();
                    // A non-2xx reply has a null body, so reading it throws and lands in the catch
                    // below.
                    String result = CommonUtils.parseStandardString(response.body().string());
                    Type listType = new TypeToken<ArrayList<EmployeeScanPojo>>() {
                    }.getType();
                    // For example, <string ...>[{"FacultyInfoCode":"7",...}]</string> unwraps to a
                    // JSON array, which gives one EmployeeScanPojo per element; an empty text
                    // gives null.
                    ArrayList<EmployeeScanPojo> employeeScanPojoList = new Gson().fromJson(result, listType);
                    if (employeeScanPojoList == null) {
                        // A null list is reported as "No Information Exists" through the catch,
                        // and the saved list and the rows stay as they were.
                        throw new Exception("No Information Exists");
                    }
                    // Saved before the adapter update, so the session holds the full reply even
                    // while the screen shows a filtered part of it.
                    sessionManager.saveEmployeeData(employeeScanPojoList);
                    scanFingerAdapter.update(employeeScanPojoList);
                    // update() drops the filter; the search still typed applies again.
                    if (search.length() > 0)
                        scanFingerAdapter.getFilter().filter(search.getText());
                } catch (Exception exception) {
                    hud.dismiss();
                    // Read and parse errors end here, with the exception's message shown in an
                    // alert.
                    CommonUtils.showAlertWithMessage(mActivity, exception.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hud.dismiss();
                // Transport failures such as no connection or a timeout show the Throwable's
                // message.
                CommonUtils.showAlertWithMessage(mActivity, t.getMessage());
            }
        });
    }

    @Override
    public void onItemClick(View view, int position, EmployeeScanPojo employee) {
        // Tatvik is the default: any make other than "secugen" (in any case), including "" before
        // one is chosen, opens the Tatvik screen.
        Intent intent = new Intent(this, TatvikScanActivity.class);
        if (sessionManager.getDeviceType().equalsIgnoreCase("secugen")) {
            intent = new Intent(this, SecugenScanActivity.class);
        }
        // EmployeeScanPojo is Serializable, so the whole object travels in the intent under the
        // key "employee".
        intent.putExtra("employee", employee);
        startActivity(intent);
    }
}
