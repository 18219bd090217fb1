package com.cylerio.deepselfie.consts;

import android.os.Environment;

import java.io.File;

/**
 * Paths of the app's files on external storage and the template categories.
 */
public class AppConst {

    public static final String MAIN_DIR = Environment.getExternalStorageDirectory() + File.separator + "DeepSelfie" + File.separator;
    /** The selfie with a detected face, reused on the next visit. */
    public static final String DEFAULT_IMAGE_PATH = MAIN_DIR + "selfie.png";
    /** Where the camera app writes the photo it takes. */
    public static final String CAMERA_TMP_IMAGE_PATH = MAIN_DIR + "camera.jpg";
    public static final String TMP_IMAGE_PATH = MAIN_DIR + "deepselfie.png";
    public static final String GIF_TMP_IMAGE_PATH = MAIN_DIR + "deepselfie.gif";
    public static final String MP4_TMP_IMAGE_PATH = MAIN_DIR + "deepselfie.mp4";
    /** A folder: recorded frames are TMP_FRAME_REC_PATH + i + ".png". */
    public static final String TMP_FRAME_REC_PATH = MAIN_DIR + "frames" + File.separator;
    /** "folder,count": the templates are assets img/folder/0.png to img/folder/(count - 1).png. */
    public static final String[] IMG_MENUS = {"people,2", "art,2"};
}
