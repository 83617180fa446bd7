/*
 * Writes bitmaps as rotated JPEG files. write does the core work, and SelfieCamRepository calls it
 * with the cache directory. save decodes an image from any content Uri and writes it into the
 * app's external Pictures directory, logging a failure instead of throwing it.
 */
package com.selrodor.live.utils.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageStorage {
    /** Writes bitmap, turned by rotation degrees, as a new JPEG file in dir. */
    public static File write(Bitmap bitmap, int rotation, File dir) throws IOException {
        Matrix matrix = new Matrix();
        // Rotating about the origin is enough, because createBitmap with a matrix sizes the output
        // to the rotated bounds; a 640x480 bitmap turned 90 degrees becomes 480x640.
        matrix.postRotate(rotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        dir.mkdirs();
        // createTempFile puts a unique part between IMG_ and .jpg, so repeated writes never
        // overwrite each other.
        File file = File.createTempFile("IMG_", ".jpg", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static void save(Context context, int rotation, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data that is not an image; turning that into an
            // IOException sends it to the same log as read errors.
            if (bitmap == null) throw new IOException("not an image");
            write(bitmap, rotation, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException ex) {
            Log.w("ImageStorage", "Cannot save " + uri, ex);
        }
    }
}
