/*
 * Shows one form, passed in the starting intent, inside the NewFormViewerFragment declared in the
 * layout, and closes itself on each fragment callback that ends the session. The title bar shows
 * the form's name. Both the home button and the back key hand their navigation to the fragment's
 * performFormModifyCheck as a Runnable, so leaving happens only when the fragment runs it.
 * Progress for the fragment's work is shown through setActivityIndicatorVisibility on the title
 * bar's spinner and refresh button.
 */
package com.dalmetec.android.client.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.NewFormViewerFragment;
import com.dalmetec.android.types.OnBaseForm;

/**
 * Presents the NewFormViewerFragment
 */
public class NewFormViewerActivity extends ServiceFragmentActivity implements NewFormViewerFragment.NewFormViewerListener
{
    private NewFormViewerFragment _frag;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_newformviewer );
        // Looked up after setContentView, since the fragment comes from that layout; the home and
        // back handlers rely on this field.
        _frag = (NewFormViewerFragment)getSupportFragmentManager().findFragmentById( R.id.fragment_newformviewer );

        createActionBar();
    }

    @Override
    protected void refresh()
    {
        // Looks the fragment up again by id instead of using _frag; the base class calls refresh
        // when its service connects, and on resume when the service needs auth.
        final NewFormViewerFragment frag = (NewFormViewerFragment)getSupportFragmentManager().findFragmentById( R.id.fragment_newformviewer );
        frag.refresh();
    }

    /**
     * Creates the titlebar to display the form name and home button.
     */
    private void createActionBar()
    {
        final TextView title = (TextView)findViewById( R.id.titlebar_txtvTitle );
        title.setEllipsize( TextUtils.TruncateAt.END );
        // getForm reads the intent extra, so this activity must be started with a form under that
        // key.
        title.setText( getForm().getName() );
        final ImageButton homeButton = (ImageButton)findViewById( R.id.actionbarbutton_home );
        homeButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                _frag.performFormModifyCheck( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utility.goHome( getPackageName(), LaunchActivity.class.getName(), NewFormViewerActivity.this );
                    }
                } );

            }
        } );
    }

    @Override
    public void onBackPressed()
    {
        _frag.performFormModifyCheck( new Runnable()
        {
            @Override
            public void run()
            {
                confirmBackWithoutSavingFormChanges();
            }
        } );

    }

    /**
     * Lets the fragment handle the back press, then performs the default back navigation.
     */
    private void confirmBackWithoutSavingFormChanges()
    {
        // The fragment gets the back press first; the base class then forwards it to a TabActivity
        // parent if there is one and performs the default back navigation.
        _frag.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void setActivityIndicatorVisibility( boolean flag )
    {
        final ProgressBar progress = (ProgressBar)findViewById( R.id.titlebar_progress );
        final ImageButton button = (ImageButton)findViewById( R.id.actionbarbutton_refresh );

        if( flag )
        {
            progress.setVisibility( View.VISIBLE );
            button.setVisibility( View.VISIBLE );
            // While busy, the refresh button stays visible but disabled; the hide branch below
            // does not re-enable it.
            button.setEnabled( false );
        }
        else
        {
            progress.setVisibility( View.GONE );
            button.setVisibility( View.GONE );
        }
    }

    @Override
    public void onWebConfigWaitDialogCancel()
    {
        finish();

    }

    @Override
    public void onNewFormNegativeButtonClick()
    {
        finish();

    }

    @Override
    public void onNewFormSaved()
    {
        finish();
    }

    @Override
    public void onNewFormCancel()
    {
        finish();
    }

    @Override
    public void onResumeNullDocManager()
    {
        finish();
    }

    @Override
    public void onResumeNeedsAuth()
    {
        finish();
    }

    @Override
    public OnBaseForm getForm()
    {
        // Same key that NewFormsMainActivity.onNewformSelect writes the selected form under.
        return (OnBaseForm)getIntent().getExtras().get( "com.dalmetec.android.FORM" );
    }

}
