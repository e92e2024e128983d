/*
 * Lets the user take a camera photo or pick a gallery image, then passes the result to keyword
 * entry. onViewCreated prepares an upload.jpg file in internal storage, plus the two intents. The
 * camera button hands that file to camera apps through a FileProvider URI with read and write
 * grants. onActivityResult chooses the image URI, runs RotatePhotoTask behind a progress dialog,
 * revokes the grants and starts UploadKeywordEntryActivity with the output URI. onDetach and
 * onAttach carry a showing progress dialog across reattachment through _showProgressDialog.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.dalmetec.android.FileUtility;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.RotatePhotoTask;
import com.dalmetec.android.client.activities.UploadKeywordEntryActivity;
import com.dalmetec.android.services.OnBaseService;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UploadSourceSelectionFragment extends ServiceFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_uploadsourceselection, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		String path = FileUtility.getInternalFilePath(getActivity());

		// With no internal path, cameraImageUri stays null and the camera button does nothing.
		if (path != null)
		{
			cameraImageUri = null;
			try
			{
				// createNewFile leaves an existing file in place, so every view creation points at
				// the same upload.jpg.
				_cameraPhotoFile = new File(path, "/upload.jpg");
				_cameraPhotoFile.createNewFile();
				cameraImageUri = Uri.fromFile(_cameraPhotoFile);
			}
			catch (IOException e)
			{
				Utility.writeError(e);
			}
		}

        _cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        _photoIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        _photoIntent.setType( "image/*" );

		View button = view.findViewById(R.id.upload_camera);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (cameraImageUri == null || _cameraIntent == null)
				{
					return;
				}

				// The package name is used as the authority, so a FileProvider must be declared
				// under that authority, or getUriForFile throws.
				Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(),_cameraPhotoFile);
				_cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				// Enable the camera to access the photo. This is done by looping
				// through all of the activities that can handle the camera intent
				// and granting each of them access to the file.

				List<ResolveInfo> resInfoList =
						getActivity().getPackageManager()
								.queryIntentActivities(_cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

				// Each activity that can handle the capture intent gets the grant, since the user
				// may choose any of them.
				for (ResolveInfo resolveInfo : resInfoList)
				{
					String packageName = resolveInfo.activityInfo.packageName;
					getActivity().grantUriPermission(packageName, fileUri,
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				startActivityForResult(_cameraIntent, CAMERA_REQUEST);
			}
		});
		
		button = view.findViewById(R.id.upload_photo);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (_photoIntent == null)
				{
					return;
				}

				_photoIntent.setType("image/*");
				startActivityForResult(_photoIntent, PICK_REQUEST);
			}
		});
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Set by onDetach when a dialog was showing, so that a new dialog is built here for the
		// new activity.
		if (_showProgressDialog)
		{
			_showProgressDialog = false;
			showProgressDialog();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (_progressDialog != null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
			// The dialog's window belongs to the activity being left, so it is dismissed here and
			// the flag asks the next onAttach to show a fresh one.
			_showProgressDialog = true;
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		Uri imageUri = null;
		// A camera result uses the fragment's own file URI, because the camera wrote into that
		// file, while a gallery pick uses the URI the picker returned. Any other result, including
		// a cancel, leaves imageUri null and does nothing.
		if (reqCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && cameraImageUri != null)
		{
			imageUri = cameraImageUri;
		}
		else if (reqCode == PICK_REQUEST && resultCode == Activity.RESULT_OK && data != null)
		{
			imageUri = data.getData();
		}

		if (imageUri != null)
		{
			showProgressDialog();
			new RotatePhotoTask(_cameraPhotoFile, getActivity().getContentResolver(), new RotatePhotoTask.RotatePhotoListener()
			{
				@Override
				public void onPhotoRotated(Uri outUri)
				{
					// Dismisses whichever dialog is current, which may be one rebuilt by onAttach
					// after a reattach.
					_progressDialog.dismiss();
					_progressDialog = null;

					if (_cameraPhotoFile != null)
					{
						// Remove permission to access the photo.
						if (getActivity() != null)
						{
							// Built the same way as on click, so the revoke matches the URI that
							// was granted.
							Uri fileUri = FileProvider.getUriForFile(getActivity(),
									getActivity().getPackageName(), _cameraPhotoFile);
							getActivity().revokeUriPermission(fileUri,
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}

					// A fragment detached while the photo was processed, for example when the user
					// left the screen, has no activity to start keyword entry from.
					if (outUri != null && getActivity() != null)
					{
						Intent intent = new Intent();
						intent.setClass(getActivity(), UploadKeywordEntryActivity.class);
						intent.putExtra("com.dalmetec.android.FILE_URI", outUri.toString());
						// The pending flag is copied from this activity's intent, so the keyword
						// entry screen receives the same value.
						intent.putExtra("com.dalmetec.android.MP_PENDING_ACTION",
								getActivity().getIntent().getBooleanExtra(
										"com.dalmetec.android.MP_PENDING_ACTION", false));
						startActivity(intent);
					}
				}
			}).execute(imageUri);
		}

	}

	@Override
	protected void onServiceConnected()
	{
		refresh();
	}

	public void refresh()
	{
		runRequest(new RefreshRequest());
	}

	private final class RefreshRequest extends Request
	{
		@Override
		protected boolean getShowProgressInTitle()
		{
			return false;
		}

		@Override
		protected Object run(OnBaseService service)
		{
			// Refreshing only makes the service connect. There is no result to show, so onResponse
			// does nothing.
			service.connect();
			return null;
		}

		@Override
		protected void onResponse(Object data) { }
	}

	private void showProgressDialog()
	{
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setMessage(getString(R.string.str_mob_pleasewait));
		_progressDialog.setIndeterminate(true);
		// Touches outside the dialog do not dismiss it while the photo is processed.
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.show();
	}

	/**
	 * onActivityResult tells the camera and gallery results apart by these two request codes.
	 */
	private static final int CAMERA_REQUEST = 4;
	private static final int PICK_REQUEST = 3;
	private Intent _cameraIntent;
	private Intent _photoIntent;
    private Uri cameraImageUri;
    private ProgressDialog _progressDialog;
    private File _cameraPhotoFile;
    private boolean _showProgressDialog = false;
}
