package com.dalmetec.android.client.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.ResetActivityReceiver;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

/**
 * Base Activity that binds and reference the service.
 */
@SuppressWarnings( "unused" )
public abstract class ServiceActivity extends Activity implements VisibilityReceiver.Disappearing,
        ResetActivityReceiver.Resettable
{
    private OnBaseService service = null;
    private RequestManager requestManager = null;
    protected boolean refreshOnResume = true;
    private boolean backButtonSaveState = false;

    /** {@link ServiceConnection} to asynchronously bound the service in the OnCreate event. */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The cast only works for a LocalBinder, which means the service runs in this process.
            ServiceActivity.this.service = ((OnBaseService.LocalBinder)binder).getService();
            // Each clockIn is paired with clockOut in onPause or onDestroy.
            ServiceActivity.this.service.clockIn();
            // runRequest and forceClosePasswordChangeDialog use this manager, so they must not be
            // called before the service connects.
            ServiceActivity.this.requestManager = new RequestManager( ServiceActivity.this );
            // This runs on every connection, including rebinds made from onActivityResult.
            ServiceActivity.this.refresh();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            ServiceActivity.this.service = null;
        }
    };

    @Override
    public void onBackPressed()
    {
        // A TabActivity parent (always a subclass of it) handles back as well.
        // super.onBackPressed runs in both branches.
        if( this.getParent() instanceof TabActivity )
        {
            this.getParent().onBackPressed();
        }
        else
        {
            // since android.app.Activity.finish will call the onDestroy method upon back press
            // this boolean is to prevent the state from clearing when an activity is resumed
            backButtonSaveState = true;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Window features must be requested before content is set, hence this runs before
        // super.onCreate.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );
        // Binding goes through the application context, so unbindService must use the same
        // context.
        bindService();
        ResetActivityReceiver.register( this );
        VisibilityReceiver.register( this );

        // prevent the application from capturing screenshots under the apps recents menu
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
    }

    /**
     * Update the visibility of the main view for this Activity with the passed in value. Calling this method will
     * hide/show the layout so the user cannot interact with the app while it is hidden.
     * @param visible - Boolean representing the visibility state of the main view to change to
     */
    @Override
    public void setViewVisibility( boolean visible ){
        // look for the typical content view
        View mainContentView = findViewById( android.R.id.content );
        if( mainContentView != null ){
            mainContentView.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
        }
    }

    /**
     * Set the Activity's title and change the default titlebar text. Only should be used for those Activities that
     * share the same titlebar.
     * 
     * @param title The title string to display
     */
    @Override
    public void setTitle( CharSequence title )
    {
        // The layout must contain titlebar_txtvTitle, or this throws a NullPointerException.
        TextView txtvTitle = (TextView)findViewById( R.id.titlebar_txtvTitle );
        txtvTitle.setText( title );
        super.setTitle( title );
    }

    /**
     * Set the Activity's title and change the default titlebar text. Only should be used for those Activities that
     * share the same titlebar.
     * 
     * @param title The title string to display
     */
    @Override
    public void setTitle( int title )
    {
        TextView txtvTitle = (TextView)findViewById( R.id.titlebar_txtvTitle );
        txtvTitle.setText( title );
        super.setTitle( title );
    }

    /**
     * Method to initialize the state of the {@link RequestManager} spinner and refresh button. This uses the Activity
     * parent to grab the View from the layout. This is due to the ActivityGroup holding the tabs.
     */
    private void setSpinner()
    {
        // The views are looked up only once. When hosted in a tab, the titlebar belongs to the
        // parent activity.
        if( this.requestManager.getSpinner() == null )
        {
            ProgressBar bar;
            ImageButton btn;
            if( this.getParent() != null )
            {
                bar = (ProgressBar)this.getParent().findViewById( R.id.titlebar_progress );
                btn = (ImageButton)this.getParent().findViewById( R.id.actionbarbutton_refresh );
            }
            else
            {
                bar = (ProgressBar)this.findViewById( R.id.titlebar_progress );
                btn = (ImageButton)this.findViewById( R.id.actionbarbutton_refresh );
            }
            this.requestManager.setSpinner( bar );
            this.requestManager.setRefreshButton( btn );
        }
    }

    /**
     * Get the {@link OnBaseService}
     * 
     * @return The {@link OnBaseService} instance
     */
    protected OnBaseService getService()
    {
        return service;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        bindService();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // After a back press the binding is kept, and the service is only told the app is
            // backgrounding and clocked out. Otherwise the binding is released.
            if( !backButtonSaveState )
            {
                getApplicationContext().unbindService( connection );
            }
            else if( service != null )
            {
                service.handleAppGoingToBackground();
                service.clockOut();
            }
        }
        catch( IllegalArgumentException ex )
        {
            // nothing to do here, avoid crashes
        }
        ResetActivityReceiver.unregister( this );
        VisibilityReceiver.unregister( this );
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if( service != null )
        {
            // Background handling runs only when the whole app leaves the foreground, not on every
            // switch between activities.
            if( Utility.isAppGoingToBackground( this ) )
            {
                service.handleAppGoingToBackground();
            }
            service.clockOut();
        }

        if( requestManager != null )
        {
            if( requestManager.getSpinner() != null )
            {
                requestManager.getSpinner().setVisibility( View.GONE );
            }
        }
        if( requestManager != null )
        {
            if( requestManager.getRefreshButton() != null )
            {
                requestManager.getRefreshButton().setEnabled( true );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utility.writeVerbose( "onresume" );
        if( service != null )
        {
            service.clockIn();
            if( service.needsAuth() )
            {
                // Setting refreshOnResume to false skips exactly one refresh, and the flag is then
                // reset.
                if( this.refreshOnResume )
                {
                    refresh();
                }
                else
                {
                    this.refreshOnResume = true;
                }
            }
        }
    }

    /**
     * Closes the {@link RequestManager} password change confirmation dialog
     */
    protected void forceClosePasswordChangeDialog()
    {
        this.requestManager.forceClosePasswordChangeDialog();
    }

    /**
     * Return to the launch activity
     */
    protected final void openLauncher()
    {
        Utility.goHome( getPackageName(), LaunchActivity.class.getName(), this );
    }

    protected abstract void refresh();

    /**
     * Execute {@link Request} used to execute common requests
     * 
     * @param r The {@link Request Request} to execute
     */
    protected void runRequest( final Request r )
    {
        setSpinner();
        this.requestManager.executeRequest( r, getService() );
    }

    /**
     * Set the titlebar to its default state, showing the Activity's current title.
     */
    protected void setupTitleBar()
    {
        setTitle( getTitle() );
    }

    /**
     * Bind the service to the activity
     */
    private void bindService()
    {
        Intent i = new Intent();
        i.setClass( this, OnBaseService.class );
        getApplicationContext().bindService( i, this.connection, Activity.BIND_AUTO_CREATE );
    }

    @Override
    public void onReset()
    {
        Utility.goHome( getPackageName(), LaunchActivity.class.getName(), this );
    }
}
