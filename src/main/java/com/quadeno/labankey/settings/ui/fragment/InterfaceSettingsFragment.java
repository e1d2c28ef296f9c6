/*
 * Inflates the main settings page and sends a tap on any listed row to the hosting activity, which
 * decides which screen to open. The fragment keeps no state of its own. A tap is passed on only
 * when the activity implements InterfaceSettingsOnClickListener; otherwise it is dropped.
 */
package com.quadeno.labankey.settings.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * The main settings page: one row for each settings screen. A tapped row is handed to the activity,
 * which opens its screen.
 */
public class InterfaceSettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Each id must exist in fragment_interface_settings, because a null from findViewById would
     * throw when onCreateView sets the listener.
     */
    private static final int[] ROWS = {
            R.id.themeSelectMainSettings, R.id.keyboardLayoutMainSettings,
            R.id.keyboardSoundFeedbackMainSettings, R.id.inputLanguageMainSettings,
            R.id.suggestionAndCorrectionMainSettings, R.id.backupRestoreMainSettings,
            R.id.aboutAndFeedbackMainSettings, R.id.premiumMainSettings, R.id.download_now};

    public interface InterfaceSettingsOnClickListener {
        void onInterfaceSettingsClick(View v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_interface_settings, container, false);
        for (int id : ROWS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // After the fragment is detached, getActivity() returns null, so this check fails and the
        // tap is ignored.
        if (getActivity() instanceof InterfaceSettingsOnClickListener) {
            ((InterfaceSettingsOnClickListener) getActivity()).onInterfaceSettingsClick(v);
        }
    }
}
