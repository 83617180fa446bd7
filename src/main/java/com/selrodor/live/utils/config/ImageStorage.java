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
import java.io.OutputStream;

public class ImageStorage {
    public static Bitmap rotate(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void save(Context context, int rotation, Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            Log.w("ImageStorage", "Cannot decode " + uri);
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            dir.mkdirs();
            File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                rotate(bitmap, rotation).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException ex) {
            Log.w("ImageStorage", "Cannot save " + uri, ex);
        }
    }
}
