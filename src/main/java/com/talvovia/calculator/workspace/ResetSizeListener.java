/*
 * Runs when the user cancels shrinking the workspace, and writes the workspace's unchanged maximum
 * size back into the settings preference so that the shown value matches the limit still in force.
 */
package com.talvovia.calculator.workspace;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class ResetSizeListener implements DialogInterface.OnClickListener
{
    ResetSizeListener( WorkspaceSettingsActivity owner )
    {
        this.owner = owner;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        SharedPreferences.Editor prefE = owner.getSharedPreferences(
                WorkspaceSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE )
                .edit();
        // The value is stored as a string, because the settings screen stores and parses the size
        // that way.
        prefE.putString( WorkspaceSettingsActivity.SIZE_KEY,
                Integer.toString( owner.workspace.getMaxSize() ) );
        prefE.commit();
    }

    final WorkspaceSettingsActivity owner;
}
