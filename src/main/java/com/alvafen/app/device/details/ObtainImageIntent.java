package com.alvafen.app.device.details;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the chooser that lets the user pick an item picture: the gallery (a content pick) plus
 * every camera app, which writes its shot to the given output uri.
 */
public final class ObtainImageIntent {

    private ObtainImageIntent() {
    }

    /**
     * @param title     chooser title
     * @param outputUri where a camera app stores the picture (null: camera apps are not offered)
     * @param context   used to list the camera apps
     */
    public static Intent build(String title, Uri outputUri, Context context) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        List<Intent> cameraIntents = new ArrayList<>();
        if (outputUri != null) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo resolveInfo : cameraApps) {
                Intent intent = new Intent(captureIntent);
                intent.setPackage(resolveInfo.activityInfo.packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntents.add(intent);
            }
        }

        Intent chooser = Intent.createChooser(galleryIntent, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        return chooser;
    }
}
