package com.dalmetec.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtility {
	public static final String UPLOAD_FILENAME_FROM_CAMERA = "/upload.jpg";
	private static final String TEMP_DIRECTORY_NAME = "tmp";
	
	/**
	 * Appends to the end of the file, creating it if missing. "rws" writes content and metadata
	 * synchronously. Returns false on IOException.
	 */
	public static boolean writeBytes(File destFile, byte[] byteBuff, Context context) {
		try (RandomAccessFile f = new RandomAccessFile(destFile, "rws")) {
			f.seek(f.length());
			f.write(byteBuff);
		}
		catch(IOException ioe) {
			Utility.writeError(ioe);
			return false;
		}
		return true;
	}
	
	public static String getInternalFilePath(Context context)
	{
	  //This creates packagename specific directories
	  File dir = context.getFilesDir();
  	 File nomedia = new File(dir, ".nomedia");
  	 try {
  		 dir.mkdirs();
  		 // A .nomedia file stops media scanners from indexing the app's files directory.
  		 if(!nomedia.exists()) nomedia.createNewFile();
  	 }
  	 catch(IOException ioe) {
  		 Utility.writeError(ioe);
  		 return null;
  	 }
	  return dir.getAbsolutePath();
	}
	
	public static String getInternalTempFilePath(Context context) 
	{
		String filePath = getInternalFilePath(context) + '/' + TEMP_DIRECTORY_NAME;
		File dir = new File(filePath);
		dir.mkdirs();
		return filePath;
	}
	
	/** Generates a URI used to represent a file in the current temp file storage. Used by FileProvider. **/
	public static String getTempContentUriPathForFile(Context context, String filePath) {
		return CONTENT_SCHEMA + context.getPackageName() + '/' + TEMP_DIRECTORY_NAME + '/' + filePath;
	}

	public final static String CONTENT_SCHEMA = "content://";
	
	public static void cleanInternalTempFileCache(Context context) 
	{
		File cacheDir = new File(getInternalFilePath(context) + '/' + TEMP_DIRECTORY_NAME);
		// We don't need to do anything if the folder doesn't exist.
		if(cacheDir.exists()) {
			deleteDirectory(cacheDir);
		}
	}

	public static void deleteDirectory(File f)
	{
		File[] files = f.listFiles();
		// Recurses depth-first. .nomedia files are kept, and a directory still holding one is not
		// removed, since delete() only removes empty directories.
		for(File curFile : files) 
		{
			if(curFile.isDirectory()) 
			{
				Utility.writeVerbose("Deleting directory: " + curFile.getName());
				deleteDirectory(curFile);
			}
			else if(!curFile.getName().equals(".nomedia"))
			{
				Utility.writeVerbose("Deleting file: " + curFile.getName());
				curFile.delete();
			}
		}
		f.delete();
	}

	/** Returns the absolute file path for the given MediaStore URI. **/
	public static String getPathFromUri(Context c, Uri contentUri) {
		/*
		 * The column _DATA contains the absolute file path, so the index for that column is
		 * retrieved and used to get the path.
		 */
		String [] proj      = {MediaStore.Images.Media.DATA};

		// Get a cursor on the data, and close it when done to avoid a memory leak
		Cursor cursor = c.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			/*
			 * Get the column index value of the data.
			 */
			int file_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Only the first row is read; the path of any further rows is ignored. No row, no path.
			if (!cursor.moveToFirst()) {
				return null;
			}
			/*
			 * Retrieve the data for the column index. This is the absolute file path of
			 * the attachment.
			 */
			return cursor.getString(file_ColumnIndex);
		}
		catch (NullPointerException e) {
			return null;
		}
		finally {
			if (cursor != null) cursor.close();
		}
	}


}
