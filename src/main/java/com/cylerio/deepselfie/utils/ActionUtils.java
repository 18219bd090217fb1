package com.cylerio.deepselfie.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.cylerio.deepselfie.consts.AppConst;

import java.io.File;

public class ActionUtils {

    /** Opens the gallery picker for an image; the result's data is the picked image's Uri. */
    public static void startImageContentAction(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the camera, which writes its photo to AppConst.CAMERA_TMP_IMAGE_PATH. */
    public static void startCamera(Activity activity, int requestCode) {
        File file = new File(AppConst.CAMERA_TMP_IMAGE_PATH);
        file.getParentFile().mkdirs();
        // A file Uri in an intent is refused from API 24 on unless the VM policy allows it.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }
}
