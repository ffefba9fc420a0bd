/*
 * Shows one employee's attendance for a chosen month as a list. The employee spinner is filled
 * from session employee data and preselects the first entry. The month picker stores a year and a
 * 1-based month and shows "MMMM yyyy" in the date field. submit Base64-encodes the month and the
 * employee's code, and getReport fetches the report asynchronously and either swaps the rows into
 * the adapter or shows error text in place of the list.
 */
package com.talrotor.attendance.secugen.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.adapters.MonthlyReportAdapter;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;
import com.talrotor.attendance.secugen.pojos.MonthlyReportPojo;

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

public class MonthlyReportActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    RecyclerView attendanceList;
    EditText reportDate;
    Button submit;
    SearchableSpinner employees;
    TextView error;
    YearMonthPickerDialog yearMonthPickerDialog;
    /**
     * Both stay -1 until the picker fires, which is how submit detects that no month was chosen;
     * month is stored 1-based.
     */
    int year = -1, month = -1;

    ArrayList<EmployeeScanPojo> employeeScanPojoArrayList = new ArrayList<>();
    ArrayList<String> captionForNameSpinners = new ArrayList<>();
    /**
     * Handed to the adapter in onCreate; getReport later clears it and passes the newly parsed
     * list to monthlyReportAdapter.update.
     */
    ArrayList<MonthlyReportPojo> monthlyReportPojoArrayList = new ArrayList<>();

    EmployeeScanPojo currentEmployee = null;
    LoginPojo loginPojo = null;
    MonthlyReportAdapter monthlyReportAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_report);
        loginPojo = sessionManager.getUserData();
        employeeScanPojoArrayList = sessionManager.getEmployeeData();
        reportDate = (EditText) findViewById(R.id.report_date);
        reportDate.setOnClickListener(this);
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(this);
        yearMonthPickerDialog = new YearMonthPickerDialog(this, new YearMonthPickerDialog.OnDateSetListener() {
            @Override
            public void onYearMonthSet(int year, int month) {
                // The picker's month is used as a 0-based Calendar month, so a picked 2 is stored
                // as 3 and shown as "March" plus the year.
                MonthlyReportActivity.this.year = year;
                MonthlyReportActivity.this.month = month + 1;
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                // No locale is given, so the month name follows the device's default locale,
                // unlike the English format used in submit.
                SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
                reportDate.setText(format.format(calendar.getTime()));
            }
        });
        attendanceList = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        attendanceList.setLayoutManager(linearLayoutManager);
        attendanceList.setHasFixedSize(true);
        employees = (SearchableSpinner) findViewById(R.id.spin_employees);
        employees.setOnItemSelectedListener(this);
        error = (TextView) findViewById(R.id.error);
        initialiseSpinnerCaptionList();
        monthlyReportAdapter = new MonthlyReportAdapter(monthlyReportPojoArrayList, this);
        attendanceList.setAdapter(monthlyReportAdapter);
    }

    /**
     * Builds "name (designation) DOB" captions in list order so that a spinner position indexes
     * employeeScanPojoArrayList, and preselects the first employee; an empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    void initialiseSpinnerCaptionList() {
        for (int i = 0; i < employeeScanPojoArrayList.size(); i++) {
            EmployeeScanPojo pojo = employeeScanPojoArrayList.get(i);
            // Keeps only the first space-separated token of the DOB and reformats it from
            // MM/dd/yyyy to dd-MMM-yyyy when it parses; otherwise it is shown as is.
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
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, captionForNameSpinners);
        stringArrayAdapter.setDropDownViewResource(R.layout.text_view);
        employees.setAdapter(stringArrayAdapter);
        employees.setSelection(0);
        currentEmployee = employeeScanPojoArrayList.get(0);
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard before either action; report_date opens the month picker instead of
        // taking typed text.
        CommonUtils.hideKeyBoard(submit);
        switch (v.getId()) {
            case R.id.submit:
                submit();
                break;
            case R.id.report_date:
                yearMonthPickerDialog.show();
                break;

        }
    }

    /**
     * Builds the request as "dd-MMM-yyyy~facultyInfoCode" for day 11 of the chosen month, so a
     * picked March gives "11-Mar-YYYY~" followed by the code. It then Base64-encodes the UTF-8
     * bytes of that text. The day is fixed because the picker only supplies a month and a year.
     */
    void submit() {
        if (year == -1 || month == -1 || currentEmployee == null) {
            CommonUtils.showAlertWithMessage(this, "Please Select Mandatory Fields");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.set(Calendar.YEAR, year);
                // Converts the stored 1-based month back to Calendar's 0-based month.
                calendar.set(Calendar.MONTH, this.month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, 11);
                String payload = format.format(calendar.getTime()) + "~" + currentEmployee.getFacultyInfoCode();
                // Base64.DEFAULT wraps long output and ends it with a newline, and that text is
                // what getMonthlyReport receives.
                String encodedData = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.DEFAULT);
                getReport(encodedData);
            } catch (Exception e) {
                CommonUtils.showAlertWithMessage(this, e.getMessage());
            }
        }
    }

    /**
     * this method will call the webservice and get the report
     *
     * @param data | encoded data
     */
    void getReport(String data) {
        // When offline, the connection alert is shown and no request is made.
        if (!checkInternetConnection()) {
            CommonUtils.showInternetAlert(this);
        } else {
            hud.setLabel("Loading Report...");
            hud.show();
            call = attendanceApiServices.getMonthlyReport(data);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        hud.dismiss();
                        // Old rows are dropped before the new response is read.
                        if (monthlyReportPojoArrayList != null) {
                            monthlyReportPojoArrayList.clear();
                        }
                        // A non-success HTTP status gives a null body(), so that case and any
                        // parse error go to the catch and show "No Information Exists".
                        String responseString = CommonUtils.parseStandardString(response.body().string());
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<MonthlyReportPojo>>() {
                        }.getType();
                        monthlyReportPojoArrayList = gson.fromJson(responseString, type);
                        // Gson returns null for an empty body, and that case gets the same error
                        // display as a failed parse.
                        if (monthlyReportPojoArrayList == null) {
                            throw new Exception("No Information Exists");
                        } else {
                            // On success the list is shown and the error text hidden; the catch
                            // and onFailure do the reverse.
                            monthlyReportAdapter.update(monthlyReportPojoArrayList);
                            attendanceList.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        hud.dismiss();
                        attendanceList.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                        error.setText("No Information Exists");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures show the exception's message instead of the fixed text.
                    hud.dismiss();
                    attendanceList.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    error.setText(t.getMessage());
                }
            });

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the employee spinner uses this listener; position i indexes the employee list
        // because the captions were added in the same order.
        if (adapterView.getId() == R.id.spin_employees) {
            this.currentEmployee = this.employeeScanPojoArrayList.get(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
