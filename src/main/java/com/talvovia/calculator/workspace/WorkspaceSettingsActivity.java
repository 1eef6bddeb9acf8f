/*
 * Settings screen for the current workspace's size limit, kept as a string preference in its own
 * preferences file. onCreate seeds the preference from the workspace before the preference screen
 * is built, and the change listener, registered only while the screen is resumed, checks each
 * edit. A value that would remove stored problems is applied only after the user confirms in a
 * dialog, whose buttons either shrink the workspace or put the old value back.
 */
package com.talvovia.calculator.workspace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.PreferenceIds;
import com.talvovia.calculator.StringIds;

public class WorkspaceSettingsActivity extends SherlockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The preferences file and key are also used by ResetSizeListener.
     */
    static String PREFS_NAME = "workspace_prefs";
    static String SIZE_KEY = "workspace_max_size";

    /**
     * Bounds that onSharedPreferenceChanged enforces on the size entry.
     */
    private static int MIN_SIZE = 20;
    private static int MAX_SIZE = 500;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before the listener is registered in onResume, because every branch of the
        // handler reads it.
        workspace = WorkspaceManageActivity.getCurrentWorkspace( this );
        getPreferenceManager().setSharedPreferencesName( PREFS_NAME );
        SharedPreferences prefs = this.getSharedPreferences( PREFS_NAME,
                Context.MODE_PRIVATE );
        // This commit happens before onResume registers the listener, so seeding the value does
        // not trigger a size change.
        SharedPreferences.Editor prefE = prefs.edit();
        prefE.putString( SIZE_KEY, Integer.toString( workspace.getMaxSize() ) );
        prefE.commit();
        String name = workspace.getName();
        ActionBar ab = this.getSupportActionBar();
        if ( ab != null )
        {
            ab.setDisplayHomeAsUpEnabled( true );
            ab.setTitle( name );
        }
        addPreferencesFromResource( PreferenceIds.workspace_preferences );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME,
                Context.MODE_PRIVATE );
        prefs.registerOnSharedPreferenceChangeListener( this );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME,
                Context.MODE_PRIVATE );
        prefs.unregisterOnSharedPreferenceChangeListener( this );
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        // The action bar's home button closes the screen.
        if ( item.getItemId() == android.R.id.home )
        {
            this.finish();
            return true;
        }
        return super.onMenuItemSelected( featureId, item );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key )
    {
        if ( key.equals( SIZE_KEY ) )
        {
            // The value is clamped to 20..500 and written back, which fires this listener again
            // with the clamped value; that call applies it. A cleared or non-numeric entry puts
            // back the workspace's limit the same way.
            String valueS = prefs.getString( key, "20" );
            int value;
            try
            {
                value = Integer.parseInt( valueS );
            }
            catch ( NumberFormatException e )
            {
                SharedPreferences.Editor prefE = prefs.edit();
                prefE.putString( key, Integer.toString( workspace.getMaxSize() ) );
                prefE.commit();
                return;
            }
            if ( value < MIN_SIZE )
            {
                SharedPreferences.Editor prefE = prefs.edit();
                prefE.putString( key, Integer.toString( MIN_SIZE ) );
                prefE.commit();
                return;
            }
            else if ( value > MAX_SIZE )
            {
                SharedPreferences.Editor prefE = prefs.edit();
                prefE.putString( key, Integer.toString( MAX_SIZE ) );
                prefE.commit();
                return;
            }
            // Shrinking below the number of stored problems deletes them, so it waits for
            // confirmation; otherwise the new limit is applied at once.
            if ( workspace.getCurrentSize() > value )
            {
                new AlertDialog.Builder( this )
                        .setTitle( StringIds.Confirm )
                        .setMessage( StringIds.workspace_size_delete_confirm )
                        .setPositiveButton( StringIds.ok,
                                new ConfirmShrinkListener( this, value ) )
                        .setNegativeButton( StringIds.cancel,
                                new ResetSizeListener( this ) ).create()
                        .show();
            }
            else
            {
                workspace.setMaxSize( value );
            }
        }
    }

    /**
     * Set in onCreate and read by the two dialog listeners.
     */
    WorkspaceIO workspace;
}
