/*
 * Shows the logged-in user's attendance dashboard, with a pie chart of attendance counts and
 * buttons that open the marking, leave, finger-scan and view screens. onCreate reads the stored
 * user from the session and wires the buttons. It then seeds a default GraphPojo and, when online,
 * requests fresh counts for the user code. The asynchronous callback replaces graphPojo and calls
 * setUpPieChart to draw, so the chart stays empty until a response is parsed.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttendanceSectionActivity extends BaseActivity implements  View.OnClickListener {

    Button markAttendanceShortcut, viewAttendance,scanFinger,markLeave;
    PieChart pieChart;
    TextView name;
    LoginPojo loginPojo;
    GraphPojo graphPojo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_section);
        // getUserData supplies both the name shown below and the user code sent with the graph
        // request, so it must run before either is used.
        loginPojo = sessionManager.getUserData();
        markAttendanceShortcut = (Button) findViewById(R.id.mark_attendance_shortcut);
        markAttendanceShortcut.setOnClickListener(this);
        markLeave=(Button)findViewById(R.id.mark_leave);
        markLeave.setOnClickListener(this);
        scanFinger=(Button)findViewById(R.id.new_entry);
        scanFinger.setOnClickListener(this);
        viewAttendance=(Button)findViewById(R.id.view_attendance);
        viewAttendance.setOnClickListener(this);
        name=(TextView)findViewById(R.id.user_name);
        name.setText(loginPojo.getName());
        pieChart=(PieChart)findViewById(R.id.piechart);
        // In percent mode each slice shows its share of the drawn total rather than the raw count,
        // and PercentFormatter below adds the percent sign.
        pieChart.setUsePercentValues(true);
        // These default counts are only a starting value, because setUpPieChart runs only after a
        // server response replaces them.
        graphPojo=new GraphPojo("3","1","1","1");
        // Without a connection no request is made, and the chart keeps no data.
        if (checkInternetConnection()) {
            getgraphPojoFromServer();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs first for every click, and then the switch routes to the
        // target screen.
        super.onClick(v);
        switch (v.getId()) {


            case R.id.mark_attendance_shortcut:
                // The configured device type picks the marking screen, compared without regard to
                // case; any other value, including empty, starts nothing.
                if(sessionManager.getDeviceType().equalsIgnoreCase("tatvik")){
                    startActivity(new Intent(AttendanceSectionActivity.this, MarkAttendanceActivity.class));
                }
                else     if(sessionManager.getDeviceType().equalsIgnoreCase("secugen")){
                    startActivity(new Intent(AttendanceSectionActivity.this, MarkAttendanceActivityForSecugen.class));
                }
                break;



            case R.id.mark_leave:
                startActivity(new Intent(AttendanceSectionActivity.this, MarkLeaveGenericActivity.class));
                break;

            case R.id.new_entry:
                startActivity(new Intent(AttendanceSectionActivity.this, ScanFingerActivity.class));
                break;

            case R.id.view_attendance:
                startActivity(new Intent(AttendanceSectionActivity.this, ViewAttendanceActivity.class));
                break;
        }
    }

    void getgraphPojoFromServer(){

        // call is inherited from BaseActivity, so this overwrites whatever request reference it
        // held before.
        call=attendanceApiServices.getGraphData(loginPojo.getUserCode());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    // The raw body goes through parseStandardString before Gson reads it as a JSON
                    // array of graph records.
                    String result= CommonUtils.parseStandardString(response.body().string());
                    Gson gson = new Gson();
                    Type listType = new TypeToken< List<GraphPojo> >(){

                    }.getType();
                    List<GraphPojo> graphPojoList = gson.fromJson(result,listType);
                    // Only the first record is used. An empty list throws here, the catch swallows
                    // it, and the chart is left as it was.
                    graphPojo=graphPojoList.get(0);
                    // An empty present count would make Integer.parseInt fail in setUpPieChart, so
                    // it becomes "0", which then drops that slice.
                    if(graphPojo.getPresent().isEmpty()){
                        graphPojo.setPresent("0");
                        }
                    setUpPieChart();
                }catch(Exception exception){

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    void setUpPieChart(){
        try {

            // A slice is added only for a count above zero, and each entry's index is
            // entries.size() at insertion, so indices stay consecutive even when a category is
            // skipped. For example, present 5, not marked 0 and on leave 2 gives entries (5,0) and
            // (2,1), labelled "Present (5)" and "OnLeave (2)".
            ArrayList<Entry> entries = new ArrayList<>();
            //Entry(value, index, label)
            if(Integer.parseInt(graphPojo.getPresent())>0) {
                entries.add(new Entry(Integer.parseInt(graphPojo.getPresent()), entries.size(), graphPojo.getTotalStaff()));
            }
            if(Integer.parseInt(graphPojo.getNotMarked())>0) {
                entries.add(new Entry(Integer.parseInt(graphPojo.getNotMarked()), entries.size(), graphPojo.getTotalStaff()));
            }
            if(Integer.parseInt(graphPojo.getOnLeavePresent())>0) {
                entries.add(new Entry(Integer.parseInt(graphPojo.getOnLeavePresent()), entries.size(), graphPojo.getTotalStaff()));
            }
            PieDataSet dataset = new PieDataSet(entries, "");

            // specify the pie_graph chart values!
            ArrayList<String> labels = new ArrayList<>();
            // These checks must mirror the three conditions above in the same order, or label
            // positions would no longer match entry indices.
            if(Integer.parseInt(graphPojo.getPresent())>0) {

                labels.add("Present (" + graphPojo.getPresent() + ")");

            }
            if(Integer.parseInt(graphPojo.getNotMarked())>0) {
                labels.add("Unmarked" + " (" + graphPojo.getNotMarked() + ")");
            }
            if(Integer.parseInt(graphPojo.getOnLeavePresent())>0) {
                labels.add("OnLeave" + " (" + graphPojo.getOnLeavePresent() + ")");
            }
            PieData data = new PieData(labels, dataset); // initialize Pie_Data
            data.setValueFormatter(new PercentFormatter());
            pieChart.setData(data); // set data into chart
            pieChart.setDescription("");

            // Colours apply in slice order. If present is 0, the not-marked slice is drawn first
            // and takes the green meant for present.
            dataset.setColors(new int[]{
                    Color.rgb(0, 204, 0),
                    Color.rgb(204, 0, 0),
                    Color.rgb(0, 0, 204),
                    Color.rgb(106, 167, 134),
                    Color.rgb(53, 194, 209)
            });

            pieChart.setTransparentCircleRadius(30f);
             pieChart.setHoleRadius(30f);

            // Both values and labels are drawn outside the slices, around the 30-unit hole set
            // above.
            dataset.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

            dataset.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            data.setValueTextSize(11f);
            data.setValueTextColor(getResources().getColor(R.color.colorPrimaryDark));
            pieChart.getLegend().setEnabled(false);

            // invalidate forces a redraw after the data and styling change.
            pieChart.invalidate(); // refresh
        }catch(Exception e){

        }
    }

}
