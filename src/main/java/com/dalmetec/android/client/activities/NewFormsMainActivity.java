/*
 * Lists the forms a user can create through the NewFormListFragment from the layout, and opens the
 * chosen one in NewFormViewerActivity. The base class calls refresh when its service connects. A
 * flag set in onCreate lets the first refresh after the activity is recreated skip reloading the
 * fragment, and the fragment is retained so its instance survives recreation.
 */
package com.dalmetec.android.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.NewFormListFragment;
import com.dalmetec.android.types.OnBaseForm;

/**
 * Presents the NewFormListFragment
 */
public class NewFormsMainActivity extends ServiceFragmentActivity implements NewFormListFragment.NewFormListListener
{
    /** If the configuration has changed, we do not need to refresh the fragment. */
    private boolean _configChanged;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Checked before setContentView: a fragment already in the manager means it was restored
        // from an earlier instance, for example after a rotation.
        _configChanged = this.getSupportFragmentManager().findFragmentById( R.id.fragment_newformlist ) != null;

        setContentView( R.layout.activity_newformlist );

        final ImageButton homeButton = (ImageButton)findViewById( R.id.actionbarbutton_home );
        homeButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                Utility.goHome( getPackageName(), LaunchActivity.class.getName(), NewFormsMainActivity.this );
            }
        } );

        // Show the default Activity title in the titlebar.
        setTitle( getTitle() );

        // Retain the fragment instance so it is not refreshed unnecessarily.
        if( this.getSupportFragmentManager().findFragmentById( R.id.fragment_newformlist ) != null )
        {
            this.getSupportFragmentManager().findFragmentById( R.id.fragment_newformlist ).setRetainInstance( true );
        }
    }

    @Override
    public void onNewformSelect( OnBaseForm form )
    {
        Intent intent = new Intent();
        intent.setClass( NewFormsMainActivity.this, NewFormViewerActivity.class );
        // NewFormViewerActivity.getForm reads the form back under this same key.
        intent.putExtra( "com.dalmetec.android.FORM", form );
        startActivity( intent );
    }

    @Override
    protected void refresh()
    {
        // Only the first refresh after a recreation is skipped; clearing the flag lets every later
        // call reach the fragment.
        if( !_configChanged )
        {
            final NewFormListFragment frag = (NewFormListFragment)this.getSupportFragmentManager()
                    .findFragmentById( R.id.fragment_newformlist );
            frag.refresh();
        }
        _configChanged = false;
    }

    @Override
    public void onNewFormsRequestCancel()
    {
        // The form request was canceled, so close this activity.
        finish();
    }
}
