package com.quadeno.labankey.settings.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The settings page of the keyboard's functions. The settings screen shows only the interface
 * page now; it still takes this page's clicks.
 */
public class FunctionSettingsFragment extends Fragment {
    public interface FunctionSettingsOnClickListener {
        void onFunctionSettingsOnclick(View view);
    }
}
