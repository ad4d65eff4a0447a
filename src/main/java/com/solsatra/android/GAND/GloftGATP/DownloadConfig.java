/*
 * Static download settings; UpdateManager.startUpdate overwrites downloadPath with a
 * device-specific folder before each request.
 */
package com.solsatra.android.GAND.GloftGATP;

public final class DownloadConfig
{

    public DownloadConfig()
    {
    }

    public static boolean enabled = false;
    public static String downloadPath = "/Android/data/com.solsatra.android/files/download/";

}
