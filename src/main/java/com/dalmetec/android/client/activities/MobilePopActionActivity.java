package com.dalmetec.android.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;

/**
 * Activity to intercept MobilePop action from Intents. Parses the OBMP URL and performs the necessary action for the
 * URL.
 */
public class MobilePopActionActivity extends ServiceActivity
{
    /**
     * Starting point for an OBMP link. A client lock, if one is set, is checked before the link is
     * parsed.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The base class binds the service and registers the receivers here, before any dialog is
        // shown.
        super.onCreate( savedInstanceState );
        // If custom mobile pop action lock exists, then do not allow this action
        if( OnBaseMobilePopManager.lock != OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE )
        {
            // No link is parsed while a lock is set. For a lock other than TASK, UPLOAD or FORM,
            // this shows no dialog and does not finish.
            finishWithNoActionAllowed();
        }
        else
        {
            parseAction();
        }
    }

    /**
     * Parses the incoming intent to extract the action type and the accompanying parameters from an OBMP URL. When
     * the {@link OnBaseMobilePopManager#processViewAction processViewAction},
     * {@link OnBaseMobilePopManager#processWorkflowAction processWorkflowAction},
     * {@link OnBaseMobilePopManager#processNewFormAction processNewFormAction} or
     * {@link OnBaseMobilePopManager#processUploadAction processUploadAction} method accepts the URL, it starts the
     * LaunchActivity to handle the action.
     * 
     * @see OnBaseMobilePopManager
     */
    private void parseAction()
    {
        Intent intent = getIntent();

        // Clearing first means an action left by an earlier link is never carried into this one.
        OnBaseMobilePopManager.clearMobilePopAction();

        if( intent.getAction() == Intent.ACTION_VIEW )
        {
            Uri uri = intent.getData();

            // The action type comes only from the URI host. The process methods read the rest of
            // the URI.
            OnBaseMobilePopManager.mobilePopAction = OnBaseMobilePopManager.MobilePopAction.actionFromString( uri.getHost() );
            switch( OnBaseMobilePopManager.mobilePopAction )
            {
                case MOBILE_POP_ACTION_VIEW:
                    // A rejected URI clears the action again, so LaunchActivity is never started
                    // with a half-filled action.
                    if( !OnBaseMobilePopManager.processViewAction( uri ) )
                    {
                        OnBaseMobilePopManager.clearMobilePopAction();
                        finishWithInvalidAction();
                        return;
                    }
                    break;

                case MOBILE_POP_ACTION_WORKFLOW:
                    if( !OnBaseMobilePopManager.processWorkflowAction( uri ) )
                    {
                        OnBaseMobilePopManager.clearMobilePopAction();
                        finishWithInvalidAction();
                        return;
                    }
                    break;

                case MOBILE_POP_ACTION_NEWFORM:
                    if( !OnBaseMobilePopManager.processNewFormAction( uri ) )
                    {
                        OnBaseMobilePopManager.clearMobilePopAction();
                        finishWithInvalidAction();
                        return;
                    }
                    break;

                case MOBILE_POP_ACTION_UPLOAD:
                    if( !OnBaseMobilePopManager.processUploadAction( uri ) )
                    {
                        OnBaseMobilePopManager.clearMobilePopAction();
                        finishWithInvalidAction();
                        return;
                    }
                    break;

                // A NONE or unrecognised host never starts LaunchActivity.
                case MOBILE_POP_ACTION_NONE:
                default:
                    finishWithInvalidAction();
                    return;
            }

            // Open the LaunchActivity, which will perform the requests and handle the mobilepop actions.
            final Intent i = new Intent();
            // The target is named explicitly by class within this package.
            i.setClassName( getPackageName(), LaunchActivity.class.getName() );
            // Do not load any existing instances of LaunchActivity.
            i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // Start the LaunchActivity as a new task.
            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            // Flag to LaunchActivity to handle the MobilePopAction.
            i.putExtra( "com.dalmetec.android.MP_PENDING_ACTION", true );

            startActivity( i );
        }
        else
        {
            // Don't support anything but Intents with uris in them
            finish();
        }
    }

    /**
     * Displays a message to the user indicating that the action requested cannot be executed, or may optionally be
     * executed, due to an existing lock set by the client.
     */
    private void finishWithNoActionAllowed()
    {
        // A TASK lock blocks the link outright. OK and cancel both finish, so the activity never
        // stays open behind a dismissed dialog.
        if( OnBaseMobilePopManager.lock == OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK )
        {
            AlertDialog.Builder alert = new AlertDialog.Builder( this );

            alert.setMessage( R.string.str_mob_mobilepop_cannot_open );
            alert.setPositiveButton( R.string.str_mob_ok, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    MobilePopActionActivity.this.finish();
                }
            } );
            alert.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    MobilePopActionActivity.this.finish();
                }
            } );

            alert.create().show();
        }
        else if( (OnBaseMobilePopManager.lock == OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_UPLOAD)
                || (OnBaseMobilePopManager.lock == OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_FORM) )
        {
            // An UPLOAD or FORM lock lets the user choose. "Open link" calls parseAction directly
            // and skips the lock check in onCreate.
            AlertDialog.Builder alert = new AlertDialog.Builder( this );

            alert.setMessage( R.string.str_mob_mobilepop_optional_open );
            alert.setPositiveButton( R.string.str_mob_mobilepop_open_link, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    parseAction();
                }
            } );
            alert.setNegativeButton( R.string.str_mob_cancel, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    MobilePopActionActivity.this.finish();
                }
            } );
            alert.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    MobilePopActionActivity.this.finish();
                }
            } );

            alert.create().show();
        }
    }

    /**
     * The base class calls this when the service connects and on resume when auth is needed. This
     * activity has nothing to reload.
     */
    @Override
    protected void refresh()
    {
        // no-op
    }

    /**
     * Displays an error to the user indicating the action URL passed in is invalid. Instructs the user to contact their
     * system administrator for further assistance.
     */
    private void finishWithInvalidAction()
    {
        // The app name is passed for both format arguments of the message.
        String message = String.format( getResources().getString( R.string.str_mob_mobilepop_invalidaction ),
                                        getResources().getString( R.string.appname ), getResources()
                                                .getString( R.string.appname ) );
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( message );
        builder.setTitle( R.string.str_mob_error );
        builder.setPositiveButton( R.string.str_mob_ok, new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                MobilePopActionActivity.this.finish();
            }
        } );
        // The dialog cannot be cancelled, so OK is the only way out, and OK always finishes.
        builder.setCancelable( false );
        builder.create().show();
    }
}
