/*
 * Shows the signed-in user's name and two buttons that open the monthly and daily attendance
 * screens. It also draws a pie chart of counts fetched from the server for the user's code.
 * onCreate wires the views and starts the asynchronous fetch only when a connection is available.
 * The fetch callback replaces graphPojo with the first record of the reply, then calls
 * setUpPieChart, which reads that field to build the slices and labels. Any failure while
 * fetching, parsing or drawing is swallowed, and the chart is left without data.
 */
package com.talrotor.attendance.secugen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.Util.CommonUtils;
import com.talrotor.attendance.secugen.core.BaseActivity;
import com.talrotor.attendance.secugen.pojos.GraphPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ReportSectionActivity extends BaseActivity implements View.OnClickListener {
    Button monthlyReport, dailyReport;
    LoginPojo loginPojo;
    TextView name;
    GraphPojo graphPojo;
    PieChart pieChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_section);
        loginPojo = sessionManager.getUserData();
        monthlyReport = (Button) findViewById(R.id.monthly_report);
        monthlyReport.setOnClickListener(this);
        dailyReport = (Button) findViewById(R.id.daily_report);
        dailyReport.setOnClickListener(this);
        name = (TextView) findViewById(R.id.user_name);
        name.setText(loginPojo.getName());
        pieChart = (PieChart) findViewById(R.id.piechart);
        // With percent values on, each slice shows its share of the total rather than its raw
        // count. The PercentFormatter set in setUpPieChart then prints that share with a percent
        // sign.
        pieChart.setUsePercentValues(true);
        // This locally built object is never drawn, because setUpPieChart runs only after a server
        // reply has replaced it.
        graphPojo = new GraphPojo("3", "1", "1", "1");
        // Without a connection no request is made, so the chart stays empty.
        if (checkInternetConnection()) {
            getgraphPojoFromServer();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.monthly_report:
                startActivity(new Intent(ReportSectionActivity.this, MonthlyReportActivity.class));
                break;
            case R.id.daily_report:
                startActivity(new Intent(ReportSectionActivity.this, ViewAttendanceActivity.class));
                break;
        }
    }

    void getgraphPojoFromServer() {
        call = attendanceApiServices.getGraphData(loginPojo.getUserCode());
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-success reply has a null body, so the exception lands in the empty
                    // catch and the chart is left as it was.
                    String data = CommonUtils.parseStandardString(response.body().string());
                    List<GraphPojo> graphPojoList = new Gson().fromJson(data, new TypeToken<List<GraphPojo>>() {
                    }.getType());
                    // Only the first record is used. An empty list throws here and is swallowed
                    // the same way.
                    graphPojo = graphPojoList.get(0);
                    // An empty Present string becomes "0" because setUpPieChart parses it with
                    // Integer.parseInt. An empty value in either of the other counts throws there,
                    // and no chart data is set.
                    if (graphPojo.getPresent().isEmpty()) {
                        graphPojo.setPresent("0");
                    }

                    setUpPieChart();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    void setUpPieChart() {
        try {
            ArrayList<Entry> yEntrys = new ArrayList<Entry>();
            // A category with a zero count is left out, so no empty slice is drawn. The x index
            // is the entry's place in the list, which is its label's place below.
            if (Integer.parseInt(graphPojo.getPresent()) > 0) {
                yEntrys.add(new Entry(Integer.parseInt(graphPojo.getPresent()), yEntrys.size(), graphPojo.getTotalStaff()));
            }

            if (Integer.parseInt(graphPojo.getNotMarked()) > 0) {
                yEntrys.add(new Entry(Integer.parseInt(graphPojo.getNotMarked()), yEntrys.size(), graphPojo.getTotalStaff()));
            }

            if (Integer.parseInt(graphPojo.getOnLeavePresent()) > 0) {
                yEntrys.add(new Entry(Integer.parseInt(graphPojo.getOnLeavePresent()), yEntrys.size(), graphPojo.getTotalStaff()));
            }


            PieDataSet pieDataSet = new PieDataSet(yEntrys, "");
            // Labels are added under the same greater-than-zero tests and in the same order as the
            // entries, so label i names slice i. Example: Present "5", NotMarked "0", OnLeave "2"
            // gives entries 5 and 2 at x indexes 0 and 1. The labels are "Present (5)" and
            // "OnLeave (2)", shown as about 71% and 29%.
            ArrayList<String> xEntrys = new ArrayList<String>();
            if (Integer.parseInt(graphPojo.getPresent()) > 0) {
                xEntrys.add("Present (" + graphPojo.getPresent() + ")");
            }

            if (Integer.parseInt(graphPojo.getNotMarked()) > 0) {
                xEntrys.add("Unmarked (" + graphPojo.getNotMarked() + ")");
            }

            if (Integer.parseInt(graphPojo.getOnLeavePresent()) > 0) {
                xEntrys.add("OnLeave (" + graphPojo.getOnLeavePresent() + ")");
            }

            PieData pieData = new PieData(xEntrys, pieDataSet);
            pieData.setValueFormatter(new PercentFormatter());
            pieChart.setData(pieData);
            pieChart.setDescription("");
            // Colors are assigned by slice position, not by category. So when Present is 0, the
            // Unmarked slice takes the first color. With at most three slices, only the first
            // three colors are ever used.
            final int[] MY_COLORS = {Color.rgb(0, 204, 0), Color.rgb(204, 0, 0)
                    , Color.rgb(0, 0, 204), Color.rgb(106, 167, 134)
                    , Color.rgb(53, 194, 209)};

            pieDataSet.setColors(MY_COLORS);
            pieChart.setTransparentCircleRadius(30f);
            pieChart.setHoleRadius(30f);

            pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            pieDataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            pieData.setValueTextSize(11f);
            pieData.setValueTextColor(getResources().getColor(R.color.colorPrimaryDark));
            pieChart.getLegend().setEnabled(false);
            // Redraws the chart so the data set above appears at once.
            pieChart.invalidate();
        } catch (Exception ignored) {
        }
    }

}
