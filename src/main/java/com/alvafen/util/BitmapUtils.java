package com.alvafen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.alvafen.app.AviOnApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Encodes item pictures for upload.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The picture at the given path (a file path, or a file:/content: URI) as base64 JPEG, or null
     * when it cannot be read.
     */
    public static String encodeImageFromPath(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        Bitmap bitmap;
        try {
            if (path.startsWith("file:") || path.startsWith("content:")) {
                Context context = AviOnApplication.getInstance();
                try (InputStream is = context.getContentResolver().openInputStream(Uri.parse(path))) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
