package com.talvovia;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.workspace.WorkspaceManageActivity;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.prefs.SettingsActivity;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * For tests that change a setting. The process caches the settings, the chosen workspace and the
 * chosen keyboard in statics, so each test leaves the defaults behind for the next one.
 */
public abstract class LeavesDefaultSettings {

    @After
    public void resetSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes before it returns, so the next line reads empty preferences, that is, the
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The cached statics are refreshed from the cleared preferences.
        SettingsActivity.applyPreferences(app);
        // the main screen sets the engine's base, the settings don't
        CalcEngIface.setBase(10);
        // These private statics are cleared by reflection, so the next test sees no workspace or
        // keyboard chosen by this one.
        ReflectionHelpers.setStaticField(WorkspaceManageActivity.class, "currentWorkspace", null);
        ReflectionHelpers.setStaticField(KeyboardManageActivity.class, "currentKeyboard", null);
        // Runs after the keyboard is cleared, so the key maps are rebuilt without it.
        KeyboardManageActivity.resetKeyMaps();
    }
}
