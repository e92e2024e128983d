/*
 * Shows a local image in a WebView, with zoom and fit-to-width enabled, using a path the host
 * activity supplies through UploadImageFragmentListener. The listener is checked in onAttach and
 * asked for the path in onViewCreated, so the activity must be able to answer getFilePath by the
 * time the view is built.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalmetec.android.client.R;

public class UploadImageViewerFragment extends ServiceFragment
{
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// verify the activity implements the listener
		try
		{
			_listener = (UploadImageFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement UploadImageFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_uploadimageviewer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		_imageView = (WebView)view.findViewById(R.id.image);
        WebSettings settings = _imageView.getSettings();
        settings.setJavaScriptEnabled( false );
        // Overview mode together with the wide viewport opens the image scaled to the view's
        // width.
        settings.setLoadWithOverviewMode( true );
        settings.setBuiltInZoomControls( true );
        settings.setUseWideViewPort( true );
        settings.setSavePassword( false );
        settings.setSaveFormData( false );

        // Pinch zoom stays enabled through setBuiltInZoomControls while the on-screen zoom buttons
        // are hidden.
        disableZoomControls(settings);

        //the image is loaded from a file path
        settings.setAllowFileAccess( true );

        _imageView.loadUrl(_listener.getFilePath());
	}

	private void disableZoomControls(WebSettings settings)
	{
		settings.setDisplayZoomControls(false);
	}

	@Override
	protected void onServiceConnected() { }

	private UploadImageFragmentListener _listener;
	private WebView _imageView;

    public interface UploadImageFragmentListener
    {
        public String getFilePath();
    }
}
