package com.obsanix.squared.connected.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the picker that offers the gallery and the camera, and turns its answer into a Bitmap.
 */
public class ImagePicker {

    private static final String TEMP_IMAGE_NAME = "pickImageResult.jpg";

    /**
     * A chooser for the gallery with the camera offered beside it. The camera writes to a file URI
     * in the app's cache, which is why the callers relax the VM policy first.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.setType("image/*");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));

        Intent chooser = Intent.createChooser(gallery, "Select a picture");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        return chooser;
    }

    /**
     * The gallery answers with the picture's URI; the camera answers with no data and leaves the
     * picture in the temporary file. Returns null when nothing can be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        if (resultCode != Activity.RESULT_OK) return null;
        boolean fromCamera = imageReturnedIntent == null || imageReturnedIntent.getData() == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(imageReturnedIntent.getAction());
        Uri image = fromCamera ? Uri.fromFile(getTempFile(context)) : imageReturnedIntent.getData();
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File getTempFile(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, TEMP_IMAGE_NAME);
    }
}
