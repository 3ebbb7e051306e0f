/*
 * Keeps item pictures as JPEG files in a "pictures" folder inside the app's private files
 * directory. Pictures that are picked, taken or downloaded are decoded, scaled so that their
 * longer side is at most 512 pixels, and written through write. setImage chooses how to show a
 * picture from the form of its string: empty gives the placeholder for the tag, an "http" prefix
 * loads it with Glide, and anything else is decoded locally. All file and resolver access goes
 * through the application instance, so the application must exist before any call.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.Item;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Item pictures: where they are stored, how a picked or taken photo is prepared, and how a picture
 * (a local file, a content URI or a server URL) is shown in an ImageView.
 */
public final class PictureMapper {

    private static final String PICTURES_DIR = "pictures";
    private static final int MAX_PICTURE_SIDE = 512;

    private PictureMapper() {
    }

    private static Context context() {
        return AviOnApplication.getInstance();
    }

    /** The file that holds the picture of the item with the given identifier. */
    public static File allocatePictureFile(String identifier) {
        // The folder is created the first time a picture file is allocated.
        File dir = new File(context().getFilesDir(), PICTURES_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, sanitize(identifier) + ".jpg");
    }

    public static Uri getOutputPictureFileUri(String identifier) {
        return Uri.fromFile(allocatePictureFile(identifier));
    }

    /** Copies the picked picture at source into target, scaled down to the stored size. */
    public static void preparePicture(Uri source, Uri target) throws FileNotFoundException {
        // If either URI is null, nothing is read or written and nothing is thrown.
        if (source == null || target == null) {
            return;
        }
        Bitmap bitmap;
        // A missing source reaches the caller as FileNotFoundException. Any other IO error,
        // including one on close, counts as an undecodable picture and leaves the target
        // untouched.
        try (InputStream is = context().getContentResolver().openInputStream(source)) {
            bitmap = is == null ? null : BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap != null) {
            write(scale(bitmap), target);
        }
    }

    /** Scales down, in place, the photo the camera wrote to target. */
    public static void preparePicture(Uri target) throws FileNotFoundException {
        // Working in place is possible because the source is fully decoded and its stream closed
        // before write opens the same URI.
        preparePicture(target, target);
    }

    /** Downloads the picture at the given URL into the local cache of pictures. */
    public static void saveBitmap(String pictureID) throws IOException {
        // Only strings starting with "http" are downloaded, which covers both http and https.
        if (StringUtils.isNullOrEmpty(pictureID) || !pictureID.startsWith("http")) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(pictureID).openConnection();
        try (InputStream is = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) {
                // The cached file is named after the URL's decimal hashCode. For example, hashCode
                // -42 gives "-42.jpg", because sanitize keeps the minus sign.
                write(scale(bitmap), Uri.fromFile(allocatePictureFile(String.valueOf(pictureID.hashCode()))));
            }
        } finally {
            // Runs even when decoding or writing throws, so the connection is always released.
            connection.disconnect();
        }
    }

    public static void setImage(Item.Tag tag, ImageView imageView, String picture, String lastUpdate) {
        setImage(tag, imageView, null, picture, lastUpdate, false);
    }

    public static void setImage(Item.Tag tag, ImageView imageView, ProgressBar progressBar, String picture,
            String lastUpdate) {
        setImage(tag, imageView, progressBar, picture, lastUpdate, false);
    }

    /**
     * Shows the picture in the view: a server URL is loaded (cached per lastUpdate), a local
     * file or content URI is decoded, anything else shows the default picture of the item's kind.
     * With greyed true the picture is drawn without colour (an item that is off).
     */
    public static void setImage(Item.Tag tag, ImageView imageView, ProgressBar progressBar, String picture,
            String lastUpdate, boolean greyed) {
        if (imageView == null) {
            return;
        }
        if (progressBar != null) {
            // The bar is hidden on every path, including Glide loads that are still in progress.
            progressBar.setVisibility(View.GONE);
        }
        if (greyed) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            // Clearing the filter means a grey filter from an earlier greyed call on the same view
            // does not carry over.
            imageView.clearColorFilter();
        }
        int placeholder = defaultPicture(tag);
        if (StringUtils.isNullOrEmpty(picture)) {
            imageView.setImageResource(placeholder);
        } else if (picture.startsWith("http")) {
            // lastUpdate is part of the cache key, so a new value makes Glide fetch the picture
            // again instead of reusing the cached copy. A null lastUpdate becomes the key "". The
            // placeholder shows while loading and on error.
            Glide.with(imageView.getContext())
                    .load(picture)
                    .signature(new ObjectKey(lastUpdate == null ? "" : lastUpdate))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        } else {
            // Strings starting with "file:" or "content:" are parsed as URIs, and any other string
            // is treated as a plain path, for example "/x/y.jpg" becomes a file URI. Decoding runs
            // on the calling thread.
            Bitmap bitmap = decode(picture.startsWith("file:") || picture.startsWith("content:")
                    ? Uri.parse(picture) : Uri.fromFile(new File(picture)));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(placeholder);
            }
        }
    }

    /**
     * A null tag and any kind not listed fall back to the device picture; CONTROLLER and RAB share
     * the controller picture.
     */
    private static int defaultPicture(Item.Tag tag) {
        if (tag == null) {
            return R.drawable.default_device_picture;
        }
        switch (tag) {
            case GROUP:
                return R.drawable.default_group_picture;
            case SCENE:
                return R.drawable.default_scene_picture;
            case CONTROLLER:
            case RAB:
                return R.drawable.default_controller_picture;
            default:
                return R.drawable.default_device_picture;
        }
    }

    /**
     * Any exception (missing file, bad URI, refused access) yields null, so setImage shows the
     * placeholder.
     */
    private static Bitmap decode(Uri uri) {
        try (InputStream is = context().getContentResolver().openInputStream(uri)) {
            return is == null ? null : BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example, 2048x1536 has max 2048, so ratio = 0.25 and the result is 512x384. A picture
     * whose sides are both 512 or less is returned as the same object.
     */
    private static Bitmap scale(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max <= MAX_PICTURE_SIDE) {
            return bitmap;
        }
        float ratio = (float) MAX_PICTURE_SIDE / max;
        return Bitmap.createScaledBitmap(bitmap, Math.round(w * ratio), Math.round(h * ratio), true);
    }

    private static void write(Bitmap bitmap, Uri target) throws FileNotFoundException {
        // File URIs are written directly with FileOutputStream; other schemes, such as content, go
        // through the ContentResolver.
        try (OutputStream os = "file".equals(target.getScheme())
                ? new FileOutputStream(new File(target.getPath()))
                : context().getContentResolver().openOutputStream(target)) {
            // openOutputStream can return null; that case is reported as FileNotFoundException
            // naming the target.
            if (os == null) {
                throw new FileNotFoundException(String.valueOf(target));
            }
            // Always writes JPEG at quality 85, whatever format the source had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Other IO errors are rewrapped with their cause, so callers handle a single checked
            // exception type.
            FileNotFoundException failure = new FileNotFoundException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    private static String sanitize(String identifier) {
        // Characters outside letters, digits, dot, underscore and hyphen become "_". For example,
        // "lamp 1/a" becomes "lamp_1_a", and null becomes "picture".
        return identifier == null ? "picture" : identifier.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
