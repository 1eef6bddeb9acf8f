/*
 * Preference fragment that shows one settings category, chosen by the "pref" argument. It keeps
 * the summaries of list preferences and of "table_start" and "table_step" in step with their
 * stored values. Summaries are filled in onResume and then updated by the shared-preference
 * listener, which is registered in onResume and removed in onPause, so it only runs between the
 * two. onStart and onStop report the hosting activity to ActivityTracker.
 */
package com.talvovia.prefs;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.talvovia.calculator.PreferenceIds;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.ActivityTracker;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFrag extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // A missing "pref" argument makes category null and equals throw; any value not matched
        // below, including "general", loads the general screen.
        String category = getArguments().getString( "pref" );
        ActionBar actionBar = getActivity().getActionBar();
        int categoryTitle, preferenceId;
        boolean general = false;

        if ( category.equals( "calculator" ) ) {
            categoryTitle = StringIds.calculator_settings;
            preferenceId = PreferenceIds.calc_preferences;
        } else if ( category.equals( "var_domains" ) ) {
            categoryTitle = StringIds.variable_domain_settings;
            preferenceId = PreferenceIds.var_domain_preferences;
        } else if ( category.equals( "graph" ) ) {
            categoryTitle = StringIds.graph_settings;
            preferenceId = PreferenceIds.graph_preferences;
        } else if ( category.equals( "table" ) ) {
            categoryTitle = StringIds.Table_Settings;
            preferenceId = PreferenceIds.table_preferences;
        } else {
            categoryTitle = StringIds.general_settings;
            preferenceId = PreferenceIds.general_preferences;
            general = true;
        }

        // The host activity may have no action bar, in which case the title is skipped.
        if ( actionBar != null ) {
            actionBar.setTitle( categoryTitle );
        }

        addPreferencesFromResource( preferenceId );

        // The number format dialog is wired up only on the general screen, where findPreference
        // must find the "number_format" key.
        if ( general ) {
            findPreference( "number_format" ).setOnPreferenceClickListener( new NumberFormatDialog( getActivity() ) );
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ActivityTracker.activityStart( getActivity() );
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int count = preferenceScreen.getPreferenceCount();

        // Only direct children of the screen are visited, so preferences nested inside categories
        // get no summary here.
        for ( int i = 0; i < count; ++i ) {
            Preference preference = preferenceScreen.getPreference(i);
            if ( preference instanceof ListPreference ) {
                preference.setSummary( ( (ListPreference) preference ).getEntry() );
            } else if ( preference instanceof EditTextPreference ) {
                EditTextPreference editPreference = (EditTextPreference) preference;
                String key = preference.getKey();
                if ( key.equals( "table_start" ) || key.equals( "table_step" ) ) {
                    preference.setSummary( editPreference.getText() );
                }
            }
        }

        // Registered after the summaries are filled so that later changes keep them current;
        // paired with the unregister in onPause.
        PreferenceManager.getDefaultSharedPreferences( getActivity() ).registerOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences( getActivity() ).unregisterOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onStop() {
        super.onStop();

        ActivityTracker.activityStop( getActivity() );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // findPreference returns null for keys not on this screen, and null fails both instanceof
        // checks, so changes to other settings are ignored.
        Preference preference = findPreference( key );

        if ( preference instanceof ListPreference ) {
            preference.setSummary( ( (ListPreference) preference ).getEntry() );
        } else if ( preference instanceof EditTextPreference ) {
            EditTextPreference editPreference = (EditTextPreference) preference;
            if ( key.equals( "table_start" ) || key.equals( "table_step" ) ) {
                preference.setSummary( editPreference.getText() );
            }
        }
    }

}
