/*
 * Lists employees for fingerprint scanning in a RecyclerView, with a name search and a per-row
 * click callback. It keeps two lists: the full list that the filter searches, and the filtered
 * list that binding, counting and clicks all read by position. Each row shows the name with the
 * father's name, a reformatted birth date, the designation, and a thumb image whose state comes
 * from the isExists flag. getFilter narrows the filtered list by a case-insensitive substring of
 * the faculty name, and update resets both lists to one new list.
 */
package com.talrotor.attendance.secugen.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotor.attendance.secugen.R;
import com.talrotor.attendance.secugen.interfaces.OnItemClickListenerForScannedEmployees;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScanFingerAdapter extends RecyclerView.Adapter<ScanFingerAdapter.ViewHolder> implements Filterable {
    OnItemClickListenerForScannedEmployees onItemClickListenerForEmployees;
    /**
     * Both fields start as the same list reference; only publishResults or update makes them
     * differ or share one reference again.
     */
    ArrayList<EmployeeScanPojo> employeePojoArrayList, employeePojoArrayListFiltered;
    Activity activity;

    public ScanFingerAdapter(ArrayList<EmployeeScanPojo> employeePojoArrayList, Activity activity, OnItemClickListenerForScannedEmployees onItemClickListenerForEmployees) {
        this.onItemClickListenerForEmployees = onItemClickListenerForEmployees;
        this.employeePojoArrayList = employeePojoArrayList;
        this.employeePojoArrayListFiltered = employeePojoArrayList;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_scanfinger, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(employeePojoArrayListFiltered.get(position).getFacultyName() + " / " + employeePojoArrayListFiltered.get(position).getFatherName());
        // Only the text before the first space is kept, so a value of the form "MM/dd/yyyy time"
        // loses its time part.
        String date = employeePojoArrayListFiltered.get(position).getDOB().split(" ")[0];
        try {
            // Parsed as month/day/year and shown as a two-digit day, abbreviated month name and
            // year; any exception, including a parse failure, falls back to the raw date token.
            Date dateDOB = new SimpleDateFormat("MM/dd/yyyy").parse(date);
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            holder.dob.setText(dateFormat.format(dateDOB));
        } catch (Exception e1) {
            holder.dob.setText(date);
        }

        holder.desig.setText(employeePojoArrayListFiltered.get(position).getDesignationName());
        // An isExists of "1" shows thumb_up and disables the image view; any other value enables
        // it and shows thumb_down. The row's click listener sits on itemView, so this changes only
        // the image view's state.
        if (employeePojoArrayListFiltered.get(position).getIsExists().equalsIgnoreCase("1")) {
            holder.scanner.setImageDrawable(activity.getResources().getDrawable(R.drawable.thumb_up));
            holder.scanner.setEnabled(false);
        } else {
            holder.scanner.setEnabled(true);
            holder.scanner.setImageDrawable(activity.getResources().getDrawable(R.drawable.thumb_down));
        }
    }

    @Override
    public int getItemCount() {
        return employeePojoArrayListFiltered.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, dob, desig;
        ImageView scanner;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.firstName);
            dob = (TextView) itemView.findViewById(R.id.employeeId);
            desig = (TextView) itemView.findViewById(R.id.designation);
            scanner = (ImageView) itemView.findViewById(R.id.scanner);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A holder can report NO_POSITION while the data is changing before layout; returning
            // here keeps get from being called with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Passes the item from the filtered list, so the position matches what the user sees
            // after a search.
            onItemClickListenerForEmployees.onItemClick(v, getAdapterPosition(), employeePojoArrayListFiltered.get(getAdapterPosition()));
        }
    }

    /**
     * Sets both lists to the new reference, which drops any active search result until the filter
     * runs again.
     */
    public void update(ArrayList<EmployeeScanPojo> employeePojoArrayList) {
        this.employeePojoArrayList = employeePojoArrayList;
        this.employeePojoArrayListFiltered = employeePojoArrayList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter runs this method on a worker thread and publishResults on the
                // UI thread. For example, the query "ri" keeps every entry whose faculty name
                // contains "ri" in any case.
                String charString = constraint.toString();

                ArrayList<EmployeeScanPojo> filteredList = new ArrayList<>();

                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy, so the filtered
                    // field again shares the full list's reference.
                    filteredList = employeePojoArrayList;
                } else {
                    for (EmployeeScanPojo employeePojo : employeePojoArrayList) {
                        if (employeePojo.getFacultyName().toLowerCase().contains(charString.toLowerCase())) {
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
                employeePojoArrayListFiltered = (ArrayList<EmployeeScanPojo>) results.values;
                notifyDataSetChanged();
            }
        };
    }


}
