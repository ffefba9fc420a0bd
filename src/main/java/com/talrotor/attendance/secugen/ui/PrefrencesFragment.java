package com.talrotor.attendance.secugen.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrotor.attendance.secugen.R;

/**
 * The reader make, Tatvik or SecuGen, kept in the default SharedPreferences under
 * SessionManager.KEY_DEVICE_TYPE. It is laid over the whole screen, so it is opaque and takes the
 * touches.
 */
public class PrefrencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
        return view;
    }
}
