/*
 * Shows each employee's attendance in a RecyclerView, with a search by display name and a per-row
 * click callback. It holds a full list for filtering and a filtered list that onBindViewHolder,
 * getItemCount and onClick read by position. Each row colors the display name blue, marks the in
 * and out punches with a check or close icon, and shows the attendance-type and leave-type lines
 * only under set conditions. update replaces both lists at once, while the filter replaces only
 * the filtered one.
 */
package com.talrotor.attendance.secugen.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.interfaces.OnItemClickListenerForEmployees;
import com.talrotor.attendance.secugen.pojos.EmployeePojo;

import java.util.ArrayList;

public class ViewAttendanceAdapter extends RecyclerView.Adapter<ViewAttendanceAdapter.ViewHolder> implements Filterable {
    OnItemClickListenerForEmployees onItemClickListenerForEmployees;
    /**
     * employeePojoArrayList is the search source and employeePojoArrayListFiltered is what is
     * shown; they share one reference until a non-empty search publishes a new list.
     */
    ArrayList<EmployeePojo> employeePojoArrayList, employeePojoArrayListFiltered;
    Activity activity;

    public ViewAttendanceAdapter(ArrayList<EmployeePojo> employeePojoArrayList, Activity activity, OnItemClickListenerForEmployees onItemClickListenerForEmployees) {
        this.onItemClickListenerForEmployees = onItemClickListenerForEmployees;
        this.employeePojoArrayList = employeePojoArrayList;
        this.employeePojoArrayListFiltered = employeePojoArrayList;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_view_attendance, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.desig.setText(employeePojoArrayListFiltered.get(position).getDesignationName());
        // The birth date is shown exactly as stored, with no reformatting.
        holder.dob.setText(employeePojoArrayListFiltered.get(position).getDOB());
        SpannableString textToSpan = new SpannableString(employeePojoArrayListFiltered.get(position).getDisplayName() + " / " + employeePojoArrayListFiltered.get(position).getFatherName());
        // The span runs from index 0 to the display name's length, so only the name is blue while
        // " / " and the father's name keep the default color; a five-character name colors indexes
        // 0 to 4.
        textToSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, employeePojoArrayListFiltered.get(position).getDisplayName().length(), 0);
        holder.name.setText(textToSpan);
        // An empty in-time shows close_circle with the plain label "In"; otherwise it shows
        // check_circle and the time text. Setting both icon and text in each branch keeps recycled
        // rows from showing stale values.
        if (employeePojoArrayListFiltered.get(position).getInTime().equalsIgnoreCase("")) {
            holder.in.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_circle));
            holder.inTime.setText("In");
        } else {
            holder.in.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_circle));
            holder.inTime.setText(employeePojoArrayListFiltered.get(position).getInTime());
        }

        // The same rule applies to the out punch, with "Out" as the label when no time is present.
        if (employeePojoArrayListFiltered.get(position).getOutTime().equalsIgnoreCase("")) {
            holder.out.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_circle));
            holder.outTime.setText("Out");
        } else {
            holder.out.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_circle));
            holder.outTime.setText(employeePojoArrayListFiltered.get(position).getOutTime());
        }

        // The line is visible only when the type equals "present" in any case; the empty check
        // adds nothing beyond that, since an empty string never equals "present". Any other value
        // hides it.
        if (!employeePojoArrayListFiltered.get(position).getAttendanceType().isEmpty()&&employeePojoArrayListFiltered.get(position).getAttendanceType().equalsIgnoreCase("present"))
        {
            holder.attendanceType.setVisibility(View.VISIBLE);
            holder.attendanceType.setText(employeePojoArrayListFiltered.get(position).getAttendanceType());
        }
        else
        {
            holder.attendanceType.setVisibility(View.GONE);
        }

        // The leave line is hidden for an empty value or "present" in any case; otherwise it is
        // shown with the raw leave value and no approval suffix.
        if (employeePojoArrayListFiltered.get(position).getAttendanceTypeForLeave().isEmpty()||employeePojoArrayListFiltered.get(position).getAttendanceTypeForLeave().equalsIgnoreCase("present"))
        {
            holder.attendanceLeaveType.setVisibility(View.GONE);
        }
        else
        {
            holder.attendanceLeaveType.setVisibility(View.VISIBLE);
            holder.attendanceLeaveType.setText(employeePojoArrayListFiltered.get(position).getAttendanceTypeForLeave());
        }
    }

    @Override
    public int getItemCount() {
        return employeePojoArrayListFiltered.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, dob, desig, inTime, outTime, attendanceType, attendanceLeaveType;
        ImageView in, out;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.firstName);
            dob = (TextView) itemView.findViewById(R.id.employeeId);
            desig = (TextView) itemView.findViewById(R.id.designation);
            in = (ImageView) itemView.findViewById(R.id.imageIn);
            out = (ImageView) itemView.findViewById(R.id.imageOut);
            inTime = (TextView) itemView.findViewById(R.id.inText);
            outTime = (TextView) itemView.findViewById(R.id.outText);
            attendanceType = (TextView) itemView.findViewById(R.id.attendanceType);
            attendanceLeaveType = (TextView) itemView.findViewById(R.id.attendanceLeaveType);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips clicks while the holder has no adapter position, such as during a pending data
            // change, so get is never called with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            onItemClickListenerForEmployees.onItemClick(v, getAdapterPosition(), employeePojoArrayListFiltered.get(getAdapterPosition()));
        }
    }

    /**
     * Points both lists at the new one and redraws, so any active search is cleared until the
     * filter runs again.
     */
    public void update(ArrayList<EmployeePojo> employeePojoArrayList) {
        this.employeePojoArrayList = employeePojoArrayList;
        this.employeePojoArrayListFiltered = employeePojoArrayList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. The match is a case-insensitive substring of
                // the display name, so the query "AN" keeps any name containing "an".
                String charString = constraint.toString();

                ArrayList<EmployeePojo> filteredList = new ArrayList<>();

                if (charString.isEmpty()) {
                    // An empty query hands back the full list reference itself, which restores the
                    // unfiltered view.
                    filteredList = employeePojoArrayList;
                } else {
                    for (EmployeePojo employeePojo : employeePojoArrayList) {
                        if (employeePojo.getDisplayName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(employeePojo);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. The unchecked cast relies on performFiltering always
                // storing an ArrayList of EmployeePojo.
                employeePojoArrayListFiltered = (ArrayList<EmployeePojo>) results.values;
                notifyDataSetChanged();
            }
        };
    }


}
