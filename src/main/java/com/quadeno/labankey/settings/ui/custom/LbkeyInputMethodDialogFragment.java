/*
 * A preference dialog fragment that fills a multi-select list preference with the available input
 * method subtypes and saves the chosen locales when OK is pressed. newInstance stores the
 * preference key in the arguments and runs init with the given context. onCreate runs init again
 * when the fields are empty. onPrepareDialogBuilder hands the labels, locales and default set to
 * the preference, which builds the list, then wires OK to saveSelectedSubtype and Cancel to a
 * plain dismiss.
 */
package com.quadeno.labankey.settings.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.CompatMultiSelectListPreference;
import com.quadeno.inputmethod.labankey.ImfUtils;
import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LbkeyInputMethodDialogFragment extends PreferenceDialogFragmentCompat
    implements DialogPreference.TargetFragment {

  /**
   * Parallel arrays: a label at index i is the display name for the locale at index i. Subtypes
   * whose locale is "zz" are left out of both.
   */
  private CharSequence[] mSubtypeLabels;
  private CharSequence[] mSubtypeLocales;
  /**
   * Default locale set, passed to the preference as its default values.
   */
  private Set<String> mDefaultSubtypeValues;

  private SubtypeManager mSubtypeManager;

  public static final String DIALOG_FRAGMENT_TAG =
      "android.support.v7.preference.PreferenceFragment" + ".DIALOG";

  /**
   * "key" is the argument name PreferenceDialogFragmentCompat reads to find its preference. init
   * runs eagerly here so the arrays are ready before onCreate.
   */
  public static LbkeyInputMethodDialogFragment newInstance(Context context, String key) {
    LbkeyInputMethodDialogFragment fragment = new LbkeyInputMethodDialogFragment();
    final Bundle bundle = new Bundle(1);
    bundle.putString("key", key);
    fragment.setArguments(bundle);
    fragment.init(context);
    return fragment;
  }

  /**
   * Walks the subtype list once, adding to labels and locales together so their indexes stay
   * aligned.
   */
  public void init(Context context) {
    mSubtypeManager = SubtypeManager.getInstance(context);

    final List<InputMethodSubtype> subtypes;
    subtypes = mSubtypeManager.getSubtypeList();
    final ArrayList<CharSequence> labels = new ArrayList<>();
    final ArrayList<CharSequence> locales = new ArrayList<>();

    for (final InputMethodSubtype subtype : subtypes) {
      if (!subtype.getLocale().equals("zz")) {
        labels.add(
            subtype.getDisplayName(
                context.getApplicationContext(),
                context.getPackageName(),
                context.getApplicationInfo()));
        locales.add(subtype.getLocale());
      }
    }

    mSubtypeLabels = labels.toArray(new CharSequence[labels.size()]);
    mSubtypeLocales = locales.toArray(new CharSequence[locales.size()]);

    mDefaultSubtypeValues = ImfUtils.getDefaultEnabledLocales(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fragment recreated by the system is a new instance without the fields set in newInstance,
    // so they are rebuilt from the activity.
    if (mSubtypeLabels == null) {
      init(getActivity());
    }
  }

  public CompatMultiSelectListPreference getLbkeyPreference() {
    return (CompatMultiSelectListPreference) getPreference();
  }

  /**
   * Returns the same preference for any key.
   */
  @Override
  public Preference findPreference(CharSequence key) {
    return getLbkeyPreference();
  }

  /**
   * The entries, values and defaults must be set before prepareDialogBuilder so the builder lists
   * the current subtypes.
   */
  public void setSubtypeInfoToDialog(
      CompatMultiSelectListPreference preference, AlertDialog.Builder builder) {
    preference.setPersistent(true);

    preference.setEntries(mSubtypeLabels);
    preference.setEntryValues(mSubtypeLocales);
    preference.setDefaultValues(mDefaultSubtypeValues);

    preference.prepareDialogBuilder(builder);
  }

  @Override
  protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    final CompatMultiSelectListPreference preference = getLbkeyPreference();
    setSubtypeInfoToDialog(preference, builder);

    builder.setPositiveButton(
        R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            // Saving runs before dismiss; onDialogClosed is empty, so this handler is the only
            // path that stores a selection.
            saveSelectedSubtype(preference);

            dialog.dismiss();
          }
        });

    builder.setNegativeButton(
        R.string.cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            dialog.dismiss();
          }
        });
  }

  @Override
  protected View onCreateDialogView(Context context) {
    return super.onCreateDialogView(context);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
  }

  private void saveSelectedSubtype(final CompatMultiSelectListPreference preference) {
    // isChange decides whether there is anything to save. The flag is reset below in every case,
    // including a rejected empty selection.
    if (preference.isChange()) {
      final Set<String> newValues = preference.getNewValues();
      // Make sure that at least one subtype is enabled.
      if (newValues == null || newValues.isEmpty()) {
        // An empty selection is not stored; the user only sees a short toast and the previous
        // values remain.
        Toast.makeText(
                getActivity(),
                getResources()
                    .getString(R.string.settings_inputmethod_enable_at_least_one_language),
                Toast.LENGTH_SHORT)
            .show();
      } else {
        // The change listener can veto; values are stored only when it returns true.
        if (preference.callChangeListener(newValues)) {
          preference.setValues(newValues);
        }
      }
    }
    preference.setChange(false);
  }
}
