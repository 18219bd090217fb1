package com.cylerio.deepselfie.consts;

/**
 * State shared by the screens while the app runs.
 */
public class Session {

    /** Index into AppConst.IMG_MENUS, or -1 for Trending (a random template of any category). */
    public static int CATEGORY_ID = -1;
    /** Set by checkSubscriptions while a stored subscription is running. */
    public static boolean SUB_MONTH_ACTIVE = false;
}
