package com.dalmetec.android.client.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dalmetec.android.FileUtility;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.RotatePhotoTask;
import com.dalmetec.android.client.fragments.UploadSourceSelectionFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Activity that is used to display the UploadSourceSelectionFragment.
 */
public class UploadSourceSelectionActivity extends ServiceFragmentActivity
{
	// request codes for the started activities
	private static final int REQUEST_CODE_USE_FROM_ALBUM  = 3;
	/**
	 * Distinct codes let onActivityResult tell the camera result from the album result.
	 */
	private static final int REQUEST_CODE_USE_FROM_CAMERA = 4;

	private File      _cameraPhotoFile;	//the camera photo that will be sent to the UploadKeywordEntryActivity

	private Intent    _cameraIntent;	//intent used to get images from the camera
	private Intent	  _photoIntent;		//intent used to get images from the photo gallery

	private boolean   _cameraAccess;	//true if user has capabilities to get images from the camera
	private boolean   _photoAccess;		//true if user has capabilities to get images from the phone gallery
	
	private Uri 	  cameraImageUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// lookup the file path where we should place our photo from the camera intent
		String photoFolder = FileUtility.getInternalFilePath(this);

		// Create the captured photo file that will be passed to the keyword entry activity
		try
		{
			if (photoFolder != null)
			{
				// Cleared before the file is created so it stays null if creation throws. Both the
				// camera-only path and the camera result depend on it.
				cameraImageUri = null;
				_cameraPhotoFile = new File(photoFolder, "upload.jpg");
				// The name is fixed, so every capture reuses the same file; createNewFile() leaves
				// an existing file in place.
				_cameraPhotoFile.createNewFile();
				cameraImageUri = Uri.fromFile(_cameraPhotoFile);
			}
		}
		catch (IOException e)
		{
			Utility.writeError(e);
		}

		// Create the "from camera" intent
		_cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Create the "from album" intent
		_photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		_photoIntent.setType("image/*");
		
		// store a reference to the resolved intent (if one exists)
		ComponentName resolvedCamera = _cameraIntent.resolveActivity(getPackageManager());
		
		// resolveActivity() returns null when no installed app handles the intent.
		_cameraAccess = resolvedCamera != null; // can build intent to support this?
		_photoAccess = _photoIntent.resolveActivity(getPackageManager()) != null;	// can build intent to support this?

		// If we don't have camera access, go straight to photos!
		if (!_cameraAccess && _photoAccess)
		{
			// do not show our layout and just go right into the desired operation
			startActivityForResult(_photoIntent, REQUEST_CODE_USE_FROM_ALBUM);
		}
		// if we don't have photo access, go straight to camera
		// (and hope we resolved!)
		else if (!_photoAccess && _cameraAccess)
		{
			if ( cameraImageUri != null ) { 
				// The camera app gets a FileProvider content URI under the package-name authority,
				// not the file URI kept in cameraImageUri.
				Uri photoURI = FileProvider.getUriForFile(this, this.getPackageName(), _cameraPhotoFile);
				_cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				List<ResolveInfo> resolvedIntentActivities = this.getPackageManager().queryIntentActivities(_cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
				{
					String packageName = resolvedIntentInfo.activityInfo.packageName;
					// Write and read access goes to every activity that can handle the capture,
					// because which one runs is not known here. The grant is revoked after the
					// rotate task finishes.
					this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivityForResult(_cameraIntent, REQUEST_CODE_USE_FROM_CAMERA);
		    }
		}
		// Case where both or neither photo access and camera access exist
		else
		{
			// set our main layout and set the title
			setContentView(R.layout.activity_uploadsourceselection);
			((TextView) findViewById(R.id.titlebar_txtvTitle)).setText(R.string.str_mob_upload);

			// set up the home button to return to the home screen
			findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Utility.goHome(getPackageName(), LaunchActivity.class.getName(), UploadSourceSelectionActivity.this);
				}
			});

			// Get the content fragment reference as to make sure the instance of that fragment lives through the life of this activity
			// (for pause/resume events for example)
			Fragment sourceSelectionFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_uploadsourceselection);
			if (sourceSelectionFragment != null)
			{
				sourceSelectionFragment.setRetainInstance(true);
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Build Intent
		Uri selectedImageUri = null;
		// A camera result carries the image in the output file, not in data, so the stored URI is
		// used.
		if (requestCode == REQUEST_CODE_USE_FROM_CAMERA && resultCode == Activity.RESULT_OK ) {
			selectedImageUri = cameraImageUri;
		}
		else if ( requestCode == REQUEST_CODE_USE_FROM_ALBUM && resultCode == Activity.RESULT_OK && data != null ) {
			selectedImageUri = data.getData();
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// Only a cancel finishes here. Other non-OK codes leave the activity open with nothing
			// started.
			finish();
		}
		
		//if we are not null, then move onto the doc type and keyword entry activity
		if (selectedImageUri != null) {
			//run the photo through the rotate task
			new RotatePhotoTask(_cameraPhotoFile, getContentResolver(), new RotatePhotoTask.RotatePhotoListener() {
				@Override
				public void onPhotoRotated(Uri photoUri) {
					// Revoked whenever the photo file exists, including after an album pick where
					// no grant was made.
					if ( _cameraPhotoFile != null ) {
						Uri photoURI = FileProvider.getUriForFile(UploadSourceSelectionActivity.this, UploadSourceSelectionActivity.this.getPackageName(), _cameraPhotoFile);
						UploadSourceSelectionActivity.this.revokeUriPermission(photoURI , Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					if (photoUri != null) {
						// build the intent and add in the selected photo and additional upload parameters
						Intent intent = new Intent();
						intent.setClass(UploadSourceSelectionActivity.this, UploadKeywordEntryActivity.class);
						intent.putExtra("com.dalmetec.android.FILE_URI", photoUri.toString());
						intent.putExtra("com.dalmetec.android.MP_PENDING_ACTION", getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false));

						// finish this activity to remove it from the activity stack
						// then start the upload keyword entry activity
						finish();
						// finish() only schedules the close, so startActivity() still runs. This
						// screen is then off the back stack.
						startActivity(intent);
						
					}
				}
			}).execute(selectedImageUri);
		}
	}



	@Override
	protected void refresh()
	{
		// The fragment exists only when the selection layout was set; the direct-launch paths skip
		// that layout.
		UploadSourceSelectionFragment fragment = (UploadSourceSelectionFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_uploadsourceselection);
		if (fragment != null)
		{
			fragment.refresh();
		}
	}
}
