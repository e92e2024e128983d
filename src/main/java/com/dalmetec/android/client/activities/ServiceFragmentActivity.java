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

import androidx.fragment.app.FragmentActivity;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.ServiceDataFragment;
import com.dalmetec.android.receivers.ResetActivityReceiver;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

import java.util.concurrent.Future;

/**
 * Base FragmentActivity that binds and references the service, keeping the request state in a retained fragment.
 */
@SuppressWarnings( "unused" )
public abstract class ServiceFragmentActivity extends FragmentActivity implements
    VisibilityReceiver.Disappearing, ResetActivityReceiver.Resettable
{
    /**
     * These are bundle keys for state saved across recreation.
     */
    private static final String PROGRESS_DIALOG_SHOWING = "progressDialogShowing";
    private static final String VISIBILITY = "visibility";

    private ServiceDataFragment _serviceDataFragment;
    private static final String SERVICE_DATA_FRAGMENT_TAG = "serviceDataFragment";
    private OnBaseService _service = null;
    protected ServiceConnectedCallback _serviceConnectedCallback;
    private boolean _visible = true;
    private boolean _showProgressDialog = false;
    protected boolean refreshOnResume = true;

    /** {@link ServiceConnection} to asynchronously bound the service in the OnCreate event. */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            _service = ((OnBaseService.LocalBinder)binder).getService();
            _service.clockIn();
            // The running task and its request are stored in the retained fragment, so they
            // survive activity recreation.
            RequestManager.Callback callback = new RequestManager.Callback()
            {
                @Override
                public void setRequest( Future<?> task, Request request )
                {
                    if( _serviceDataFragment != null )
                    {
                        _serviceDataFragment.setFutureRequest( task );
                        _serviceDataFragment.setRequest( request );
                    }
                }
            };

            // A retained RequestManager is reused and pointed at this new activity instance,
            // rather than replaced.
            if( (_serviceDataFragment != null) && (_serviceDataFragment.getRequestManager() != null) )
            {
                _requestManager = _serviceDataFragment.getRequestManager();
                _requestManager.updateContext( ServiceFragmentActivity.this, callback );
            }
            else
            {
                _requestManager = new RequestManager( ServiceFragmentActivity.this, callback );
            }

            if( _serviceDataFragment != null )
            {
                _serviceDataFragment.setRequestManager( _requestManager );

                // Register the cancel listener before showing the dialog
                _requestManager.setProgressDialogCancelListener( _serviceDataFragment.getFutureRequest(), _serviceDataFragment.getRequest() );
                
                // This re-shows the dialog that was showing when state was saved. Clearing the
                // flag stops a later reconnect from showing it again.
                if( _showProgressDialog )
                {
                    _requestManager.showDialog();
                    _showProgressDialog = false;
                }
            }

            // The subclass callback runs after the request manager is ready and before refresh.
            if( _serviceConnectedCallback != null )
            {
                _serviceConnectedCallback.onServiceConnected();
            }

            refresh();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            _service = null;
        }
    };

    protected RequestManager _requestManager = null;

    @Override
    public void onBackPressed()
    {
        if( this.getParent() instanceof TabActivity )
        {
            this.getParent().onBackPressed();
        }
        // Back does not change the binding here, because onDestroy always unbinds.
        super.onBackPressed();
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );
        bindService();
        ResetActivityReceiver.register( this );
        VisibilityReceiver.register( this );

        // On recreation the retained fragment is found by tag, together with the saved dialog
        // state.
        if( savedInstanceState != null )
        {
            _showProgressDialog = savedInstanceState.getBoolean( PROGRESS_DIALOG_SHOWING );
            _serviceDataFragment = (ServiceDataFragment)getSupportFragmentManager().findFragmentByTag( SERVICE_DATA_FRAGMENT_TAG );
        }

        if( _serviceDataFragment == null )
        {
            _serviceDataFragment = new ServiceDataFragment();
            // This is a headless fragment with no view. It is found by SERVICE_DATA_FRAGMENT_TAG
            // after recreation.
            getSupportFragmentManager().beginTransaction().add( _serviceDataFragment, SERVICE_DATA_FRAGMENT_TAG ).commit();
            _serviceDataFragment.setRetainInstance( true );
        }

        // prevent the application from capturing screenshots under the apps recents menu
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
    }

    @Override
    protected void onSaveInstanceState( final Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Visibility is saved so a hidden view stays hidden after recreation.
        outState.putBoolean( VISIBILITY, _visible );
        // If there is no manager, the key is absent and getBoolean returns false on restore.
        if( _requestManager != null )
        {
            outState.putBoolean( PROGRESS_DIALOG_SHOWING, _requestManager.isDialogShowing() );
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

        // restore the view visibility saved before the instance state changed
        if( savedInstanceState != null && savedInstanceState.containsKey( VISIBILITY ) )
        {
            boolean showContent = savedInstanceState.getBoolean( VISIBILITY );
            setViewVisibility( showContent );
        }
    }

    /**
     * Update the visibility of the main view for this Activity with the passed in value. Calling this method will
     * hide/show the layout so the user cannot interact with the app while it is hidden.
     * @param visible - Boolean representing the visibility state of the main view to change to
     */
    @Override
    public void setViewVisibility( boolean visible ){
        // The state is kept so onSaveInstanceState can write it.
        _visible = visible;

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
        // Before the service connects there is no manager, so nothing is set up yet.
        if( _requestManager != null && _requestManager.getSpinner() == null )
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
            _requestManager.setSpinner( bar );
            _requestManager.setRefreshButton( btn );
        }
    }

    /**
     * Get the {@link OnBaseService}
     * 
     * @return The {@link OnBaseService} instance
     */
    protected OnBaseService getService()
    {
        return _service;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        bindService();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // The binding is always released here, whatever caused the destroy.
            getApplicationContext().unbindService( connection );
        }
        catch( IllegalArgumentException ex )
        {
        }
        ResetActivityReceiver.unregister( this );
        VisibilityReceiver.unregister( this );

        if( _requestManager != null )
        {
            // onSaveInstanceState has already recorded whether the dialog was showing, so it can
            // be dismissed here without losing that state.
            _requestManager.dismissDialog();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if( _service != null )
        {
            if( Utility.isAppGoingToBackground( this ) )
            {
                _service.handleAppGoingToBackground();
            }
            _service.clockOut();
        }

        if( _requestManager != null )
        {
            if( _requestManager.getSpinner() != null )
            {
                _requestManager.getSpinner().setVisibility( View.GONE );
            }
        }
        if( _requestManager != null )
        {
            if( _requestManager.getRefreshButton() != null )
            {
                _requestManager.getRefreshButton().setEnabled( true );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utility.writeVerbose( "onresume" );
        if( _service != null )
        {
            _service.clockIn();
            if( _service.needsAuth() )
            {
                if( refreshOnResume )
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
     * Execute {@link Request} used to execute common requests
     * 
     * @param r The {@link Request Request} to execute
     */
    protected void runRequest( final Request r )
    {
        setSpinner();
        // A request issued before the service connects is not queued. It is dropped.
        if( _requestManager != null )
        {
            _requestManager.executeRequest( r, getService() );
        }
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

    protected abstract void refresh();

    /**
     * This is called on each service connection, after the request manager is set and before
     * refresh.
     */
    protected interface ServiceConnectedCallback
    {
        public void onServiceConnected();
    }
}
