/*
 * Applies a confirmed smaller workspace limit: when the dialog button is clicked, it passes the
 * stored size to the owner's workspace, which deletes the problems beyond that size.
 */
package com.talvovia.calculator.workspace;

import android.content.DialogInterface;

class ConfirmShrinkListener implements DialogInterface.OnClickListener
{

    ConfirmShrinkListener( WorkspaceSettingsActivity owner, int value )
    {
        this.owner = owner;
        this.size = value;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        this.owner.workspace.setMaxSize( size );
    }

    private final int size;
    final WorkspaceSettingsActivity owner;
}
