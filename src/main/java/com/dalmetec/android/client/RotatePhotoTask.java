package com.dalmetec.android.client;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes an input Uri of a photo, decodes it and saves it as a JPEG to the output file.
 * Calls back to a listener with the new Uri.
 */
public class RotatePhotoTask extends AsyncTask<Uri, Void, Uri> {

    public interface RotatePhotoListener {
        // Called when the photo rotation is complete. Will be called on the
        // main thread.
        void onPhotoRotated(Uri rotatedUri);
    }

    private RotatePhotoListener _listener;
    private File _outputFile;
    private ContentResolver _contentResolver;

    /**
     * Creates a RotatePhotoTask object.
     *
     * @param outputFile the file to put the rotated image
     * @param contentResolver needed for getting an input stream for the bitmap
     * @param listener called when the rotation is complete
     */
    public RotatePhotoTask(final File outputFile, final ContentResolver contentResolver, final RotatePhotoListener listener) {
        _outputFile = outputFile;
        _contentResolver = contentResolver;
        _listener = listener;
    }

    @Override
    protected Uri doInBackground(final Uri... params) {
        // Only a single Uri is handled; any other count yields a null result for the listener.
        if (params.length != 1) {
            return null;
        }

        Uri photoUri = params[0];
        try {
            return rotateImage(photoUri);
        } catch (Exception exception) {
            exception.printStackTrace();
            return photoUri;
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            // Large decodes can exhaust memory; this asks the runtime to reclaim what the failed
            // decode allocated.
            System.gc();
            return photoUri;
        }
    }

    /**
     * The listener will be called on the main thread.
     */
    @Override
    protected void onPostExecute(final Uri rotatedUri) {
        if (_listener != null) {
            _listener.onPhotoRotated(rotatedUri);
            // Cleared so the callback fires at most once and the task stops holding the listener.
            _listener = null;
        }
    }

    /**
     * Decodes the image at the given Uri and writes it to the output file.
     */
    private Uri rotateImage(final Uri imageUri) throws IOException {
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(_contentResolver, imageUri),
                new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        // Requests a software bitmap rather than a hardware one, so its pixels are
                        // held in ordinary memory.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }
                });

        FileOutputStream outputStream = new FileOutputStream(_outputFile);

        try {
            // JPEG quality on the 0 to 100 scale. The output file is overwritten, not appended to.
            // A failed compression is handled like the other failures in doInBackground.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)) {
                throw new IOException("JPEG compression failed");
            }
        } finally {
            outputStream.close();
        }
        bitmap.recycle();

        return Uri.fromFile(_outputFile);
    }
}
