/*
 * Collects a leave request (an employee on leave, a second employee not on leave, a leave type and
 * a from/to date range) and passes it to a fingerprint scan screen. onCreate fills both employee
 * spinners from the session's employee list and, when online, fetches leave types asynchronously
 * into the third spinner. Spinner callbacks copy the selected item by position into the selection
 * fields. The two date listeners check the range and keep the chosen dates only as text in frmD
 * and toD. A submit click checks those fields and the connection, and then submitLeave starts the
 * scan activity for the configured device.
 */
package com.talrotor.attendance.secugen.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LeavePojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkLeaveGenericActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Employee list from the session; its positions line up with the captions in both employee
     * spinners, which onItemSelected relies on.
     */
    ArrayList<EmployeeScanPojo> employeeScanPojoArrayList = new ArrayList<>();
    /**
     * Replaced as a whole by getLeaves; its order matches captionForLeaveSpinners, so a leave
     * spinner position indexes it directly.
     */
    ArrayList<LeavePojo> leavePojoArrayList = new ArrayList<>();
    ArrayList<String> captionForNameSpinners = new ArrayList<>();
    ArrayList<String> captionForLeaveSpinners = new ArrayList<>();
    /**
     * Set to the first employee during onCreate and then by spinner selection; submit rejects a
     * null value.
     */
    EmployeeScanPojo employeeOnLeave;
    EmployeeScanPojo employeeNotOnLeave = null;
    /**
     * Stays null until leave types load, so submit reports "Select Leave Type" when the fetch
     * failed or was skipped offline.
     */
    LeavePojo currentLeave = null;
    SearchableSpinner spinEmployeeOnLeave, spinLeaves, spinEmployeeNotOnLeave;
    TextView toD, frmD, tt5, tt4;
    Button submit;
    LoginPojo loginPojo;

    /**
     * Handles the From date picker by building a midnight Date from the picked day and refusing it
     * when a To date is already shown and falls before it. The time fields are cleared so that a
     * From date on the same day as the To date, which parses back to midnight, is not seen as
     * later and is accepted.
     */
    DatePickerDialog.OnDateSetListener frmDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // Also used to parse the other field back, so both views must hold exactly this
                // English dd-MMM-yyyy form, e.g. 05-Mar-YYYY.
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date fromDate = calendar.getTime();
                // An empty To field means there is no range to check yet, so the date is written
                // at once.
                if (!(toD.getText().toString().isEmpty())) {
                    Date toDate = format.parse(toD.getText().toString());
                    if (toDate.before(fromDate)) {
                        CommonUtils.showAlertWithMessage(mActivity, "To Date cannot be an earlier Date than before Date");
                    } else {
                        frmD.setText(format.format(fromDate));
                    }
                } else {
                    frmD.setText(format.format(fromDate));
                }
            } catch (Exception e) {
                // A ParseException from unreadable text shows its message in an alert and leaves
                // frmD unchanged.
                CommonUtils.showAlertWithMessage(mActivity, e.getMessage());
            }
        }
    };

    /**
     * Mirror of the From listener for the To date: the picked day is rejected when it falls before
     * the displayed From date and is otherwise written to toD in the same dd-MMM-yyyy form, which
     * keeps only the day.
     */
    DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                Date toDate = calendar.getTime();
                if (!(frmD.getText().toString().isEmpty())) {
                    Date fromDate = format.parse(frmD.getText().toString());
                    if (toDate.before(fromDate)) {
                        CommonUtils.showAlertWithMessage(mActivity, "To Date cannot be an earlier Date than " +
                                "before Date");
                    } else {
                        toD.setText(format.format(toDate));
                    }
                } else {
                    toD.setText(format.format(toDate));
                }
            } catch (Exception e) {
                CommonUtils.showAlertWithMessage(mActivity, e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_tatvik);

        loginPojo = sessionManager.getUserData();
        // Must come before initialiseSpinnerCaptionList, which builds captions from this list and
        // preselects its first entry.
        employeeScanPojoArrayList = sessionManager.getEmployeeData();

        spinEmployeeOnLeave = (SearchableSpinner) findViewById(R.id.spin_employee_on_leave);
        spinEmployeeOnLeave.setOnItemSelectedListener(this);
        spinEmployeeNotOnLeave = (SearchableSpinner) findViewById(R.id.spin_employee_not_on_leave);
        spinEmployeeNotOnLeave.setOnItemSelectedListener(this);
        spinLeaves = (SearchableSpinner) findViewById(R.id.spin_leave_type);
        spinLeaves.setOnItemSelectedListener(this);

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(this);

        tt4 = (TextView) findViewById(R.id.tt4);
        tt5 = (TextView) findViewById(R.id.tt5);

        frmD = (TextView) findViewById(R.id.fromDate);
        frmD.setOnClickListener(this);
        toD = (TextView) findViewById(R.id.toDate);
        toD.setOnClickListener(this);

        // Employee spinners are filled from session data before any network call; leave types only
        // arrive in getLeaves' callback.
        initialiseSpinnerCaptionList();
        if (checkInternetConnection()) {
            getLeaves();
        } else {
            CommonUtils.showInternetAlert(this);
        }
    }

    /**
     * Builds one caption per employee as "name (designation) DOB" and attaches a single adapter to
     * both employee spinners, so both show the same list in the same order. The first employee is
     * preselected in both fields; with an empty employee list, get(0) throws
     * IndexOutOfBoundsException.
     */
    void initialiseSpinnerCaptionList() {
        for (int i = 0; i < employeeScanPojoArrayList.size(); i++) {
            EmployeeScanPojo pojo = employeeScanPojoArrayList.get(i);
            // Only the text before the first space is kept, e.g. "03/15/YYYY 00:00:00" becomes
            // "03/15/YYYY" and is then reformatted to "15-Mar-YYYY" with the month name in the
            // device's default locale; text that does not parse as MM/dd/yyyy is shown unchanged.
            String date = pojo.getDOB().split(" ")[0];
            try {
                Date d = new SimpleDateFormat("MM/dd/yyyy").parse(date);
                date = new SimpleDateFormat("dd-MMM-yyyy").format(d);
            } catch (Exception ex) {
                // keep the raw date text
            }
            String name = pojo.getFacultyName() + " (" + pojo.getDesignationName() + ") " + date;
            captionForNameSpinners.add(name);
        }
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, captionForNameSpinners);
        stringArrayAdapter.setDropDownViewResource(R.layout.text_view);
        spinEmployeeOnLeave.setAdapter(stringArrayAdapter);
        spinEmployeeOnLeave.setSelection(0);
        spinEmployeeNotOnLeave.setAdapter(stringArrayAdapter);
        spinEmployeeNotOnLeave.setSelection(0);
        this.employeeOnLeave = this.employeeScanPojoArrayList.get(0);
        this.employeeNotOnLeave = this.employeeScanPojoArrayList.get(0);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();
        // Dispatches on view id because one listener serves all three spinners; each position maps
        // straight into its backing list because each adapter was built from that list in order.
        if (adapterView.getId() == R.id.spin_employee_on_leave) {
            this.employeeOnLeave = employeeScanPojoArrayList.get(i);
        } else if (adapterView.getId() == R.id.spin_employee_not_on_leave) {
            this.employeeNotOnLeave = employeeScanPojoArrayList.get(i);
        } else if (adapterView.getId() == R.id.spin_leave_type) {
            this.currentLeave = this.leavePojoArrayList.get(i);
        }
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyBoard(spinEmployeeOnLeave);
        // The fromDate and toDate views open a date picker instead of taking typed input.
        if (v.getId() == R.id.fromDate) {
            onCreateDialog1(R.id.fromDate);
        } else if (v.getId() == R.id.toDate) {
            onCreateDialog1(R.id.toDate);
        } else if (v.getId() == R.id.submit) {
            // Checks run in the order dates, employees, leave type, connection, and only the first
            // failing one is reported.
            if (frmD.getText().toString().isEmpty() || toD.getText().toString().isEmpty()) {
                CommonUtils.showAlertWithMessage(mActivity, "Select dates");
            } else if (this.employeeOnLeave == null || this.employeeNotOnLeave == null) {
                CommonUtils.showAlertWithMessage(mActivity, "Select Employees");
            } else if (this.currentLeave == null) {
                CommonUtils.showAlertWithMessage(mActivity, "Select Leave Type");
            } else {
                if (checkInternetConnection()) {
                    submitLeave();
                } else {
                    CommonUtils.showAlertWithMessage(mActivity, "Internet Disconnected");
                }
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * Opens a picker preset to today each time, not to the date already shown, and wires it to the
     * matching listener so the range is checked against the other field.
     */
    protected void onCreateDialog1(int id) {
        if (id == R.id.fromDate) {
            new DatePickerDialog(this, frmDateListener, Calendar
                    .getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == R.id.toDate) {
            new DatePickerDialog(this, toDateListener, Calendar
                    .getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar
                    .MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Shows the progress overlay, fetches leave types, unwraps the body through
     * CommonUtils.parseStandardString and parses it as a JSON array of LeavePojo. It rebuilds the
     * captions in list order and preselects the first leave type. A Retrofit error response has a
     * null body(), so its NullPointerException ends in the catch, as do a parse error and get(0)
     * on an empty list; the overlay is dismissed and an alert shown.
     */
    void getLeaves() {
        hud.setLabel("Loading Leave Types...");
        hud.show();
        call = attendanceApiServices.getLeaveTypes();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Dismissed first so the overlay comes down whichever step below throws.
                    hud.dismiss();
                    String responseString = CommonUtils.parseStandardString(response.body().string());
                    Gson gson = new Gson();
                    Type typeOfLeaves = new TypeToken<ArrayList<LeavePojo>>() {
                    }.getType();
                    leavePojoArrayList = gson.fromJson(responseString, typeOfLeaves);
                    // Cleared so that a repeated fetch does not append duplicate captions.
                    captionForLeaveSpinners.clear();
                    for (LeavePojo pojo : leavePojoArrayList) {
                        captionForLeaveSpinners.add(pojo.getLeaveTypeName());
                    }
                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(MarkLeaveGenericActivity.this,
                            android.R.layout.simple_spinner_item, captionForLeaveSpinners);
                    stringArrayAdapter.setDropDownViewResource(R.layout.text_view);
                    spinLeaves.setAdapter(stringArrayAdapter);
                    spinLeaves.setSelection(0);
                    currentLeave = leavePojoArrayList.get(0);
                } catch (Exception ex) {
                    hud.dismiss();
                    CommonUtils.showAlertWithMessage(mActivity, ex.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures arrive here instead of onResponse, and the leave spinner stays
                // empty.
                hud.dismiss();
                CommonUtils.showAlertWithMessage(mActivity, t.getMessage());
            }
        });
    }

    /**
     * Opens the finger scan screen for the configured device type with the selected leave details
     */
    void submitLeave() {
        // The Tatvik screen is used when the stored device type matches neither name,
        // case-insensitively.
        Intent intent = new Intent(this, ScanFingerForLeaveTatvik.class);

        // for secugen
        if (sessionManager.getDeviceType().equalsIgnoreCase("secugen")) {
            intent = new Intent(this, ScanFingerForLeaveSecugen.class);
        } else if (sessionManager.getDeviceType().equalsIgnoreCase("tatvik")) {
            intent = new Intent(this, ScanFingerForLeaveTatvik.class);
        }

        intent.putExtra("emponleave", this.employeeOnLeave);
        intent.putExtra("empnotonleave", this.employeeNotOnLeave);
        intent.putExtra("leave", this.currentLeave);
        // Dates are passed as the displayed dd-MMM-yyyy strings, not as Date objects.
        intent.putExtra("fromdate", frmD.getText().toString());
        intent.putExtra("todate", toD.getText().toString());
        startActivity(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
