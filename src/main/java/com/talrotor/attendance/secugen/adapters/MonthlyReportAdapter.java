/*
 * Shows one row per monthly report entry in a RecyclerView, reading each entry by position from a
 * list held by the adapter. onBindViewHolder reformats the entry's from-date, shows or hides the
 * in, out and punch-time views together, and shows a leave line only for leave types other than
 * present. update swaps in a new list and redraws every row, and getItemCount follows whichever
 * list is current.
 */
package com.talrotor.attendance.secugen.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.pojos.MonthlyReportPojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MonthlyReportAdapter extends RecyclerView.Adapter<MonthlyReportAdapter.ViewHolder> {
    /**
     * Backing list that onBindViewHolder reads by position and getItemCount sizes; update replaces
     * it wholesale.
     */
    ArrayList<MonthlyReportPojo> monthlyReportPojoArrayList;
    Context context;

    public MonthlyReportAdapter(ArrayList<MonthlyReportPojo> monthlyReportPojoArrayList, Context context) {
        this.monthlyReportPojoArrayList = monthlyReportPojoArrayList;
        this.context = context;
    }

    @Override
    public MonthlyReportAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so that the RecyclerView, not this call, adds the row
        // to its parent.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_monthly_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MonthlyReportAdapter.ViewHolder holder, int position) {
        MonthlyReportPojo monthlyReportPojo = monthlyReportPojoArrayList.get(position);
        holder.name.setText(monthlyReportPojo.getName());
        // The input pattern expects month/day/year, a time and an AM/PM marker; a new formatter is
        // built on every bind.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
        try {
            Date date = format.parse(monthlyReportPojo.getFromDate());
            SimpleDateFormat format1 = new SimpleDateFormat("dd-MMMM-yyyy");
            // On success the date is shown as a two-digit day, the full month name and a
            // four-digit year joined by hyphens, and the time part is dropped.
            holder.desig.setText(format1.format(date));
        } catch (ParseException e) {
            // If the text doesn't match the pattern, the raw from-date string is shown unchanged
            // and the stack trace is printed.
            holder.desig.setText(monthlyReportPojo.getFromDate());
            e.printStackTrace();
        }
        // An in-time equal to "In: " in any case is a bare label with no punch time, so all three
        // time views are hidden; both branches set visibility so a recycled row never keeps the
        // previous entry's state.
        if (monthlyReportPojo.getInTime().equalsIgnoreCase("In: "))
        {
            holder.inTime.setVisibility(View.GONE);
            holder.outTime.setVisibility(View.GONE);
            holder.punchTimes.setVisibility(View.GONE);
        }
        else
        {
            holder.inTime.setVisibility(View.VISIBLE);
            holder.outTime.setVisibility(View.VISIBLE);
            holder.punchTimes.setVisibility(View.VISIBLE);
            holder.inTime.setText(monthlyReportPojo.getInTime());
            holder.outTime.setText(monthlyReportPojo.getOutTime());
            holder.punchTimes.setText(monthlyReportPojo.getOutTimeDetails());
        }
        holder.attendance.setText(monthlyReportPojo.getAttendanceType());
        // The leave line is hidden for an empty value or "present" in any case; otherwise it reads
        // the leave type followed by the approval value in parentheses, as in "X (Y)".
        if (monthlyReportPojo.getAttendanceTypeForLeave().isEmpty() || monthlyReportPojo.getAttendanceTypeForLeave().equalsIgnoreCase("present")) {
            holder.leaveType.setVisibility(View.GONE);
        } else {
            holder.leaveType.setVisibility(View.VISIBLE);
            holder.leaveType.setText(monthlyReportPojo.getAttendanceTypeForLeave() + " (" + monthlyReportPojo.getApproveAttendance() + ")");
        }
    }

    @Override
    public int getItemCount() {
        return monthlyReportPojoArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, desig, inTime, outTime, attendance, leaveType, punchTimes;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.employeeName);
            desig = (TextView) itemView.findViewById(R.id.designation);
            inTime = (TextView) itemView.findViewById(R.id.in_time);
            outTime = (TextView) itemView.findViewById(R.id.out_time);
            attendance = (TextView) itemView.findViewById(R.id.attendance);
            leaveType = (TextView)itemView.findViewById(R.id.leave_type);
            punchTimes = (TextView)itemView.findViewById(R.id.punch_times);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row.
     */
    public void update(ArrayList<MonthlyReportPojo> monthlyReportPojoArrayList) {
        this.monthlyReportPojoArrayList = monthlyReportPojoArrayList;
        notifyDataSetChanged();
    }
}
