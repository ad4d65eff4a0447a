/*
 * Static helpers for the auto-update flow that store the update status and download link in
 * AUTOUPDATE preferences keyed by the app's MIDlet-Version, so each version reads only its own
 * values. startUpdate picks a download folder and removes an old package file. At most once every
 * 20 seconds it also starts a DownloadRequestTask thread, while startDownload runs a
 * LinkDownloadTask on its own thread. The class also caches SIM and network operator details and
 * maps country codes to dialog languages.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import game.engine.app.GameState;
import com.solsatra.android.wrapper.WrapperRuntime;

public class UpdateManager
{

    public UpdateManager()
    {
    }

    /**
     * Reads the whole stream as UTF-8 and joins lines with no separator, so line breaks are lost;
     * a null stream gives an empty string.
     */
    static String readStream(InputStream inputstream)
        throws IOException
    {
        String text = "";
        if(inputstream != null)
        {
            StringBuilder stringbuilder = new StringBuilder();
            BufferedReader bufferedreader;
            String line;
            try
            {
                bufferedreader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
                do
                {
                    if((line = bufferedreader.readLine()) == null)
                        break;
                    stringbuilder.append(line);
                } while(true);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // The exception is printed and rethrown, and the finally block still closes the
                // stream.
                throw exception;
            }
            finally
            {
                inputstream.close();
            }
            text = stringbuilder.toString();
        }
        return text;
    }

    // Stores the update status, clamping negative values to 0
    static void setStatusNonNegative(int status)
    {
        // Uses the same per-version key as setStatus and getStatus; for example status -2 is
        // stored as 0 and 4 as 4.
        String version = GameState.getAppProperty(GameState.instance, "MIDlet-Version");
        int clampedStatus = status < 0 ? 0 : status;
        WrapperRuntime.setPreference("PREFERENCE_UPATE_STATUS_" + version, Integer.valueOf(clampedStatus), "AUTOUPDATE");
    }

    /**
     * Returns at once; the link is resolved and downloaded on the new thread.
     */
    public static void startDownload(String link)
    {
        LinkDownloadTask linkdownloadtask = new LinkDownloadTask(link);
        Thread thread = new Thread(linkdownloadtask);
        thread.start();
    }

    /**
     * Case-insensitively maps CN to ZH and ES_LATAM to EC, passing other codes through unchanged;
     * a null country throws NullPointerException.
     */
    public static void setCountry(String country)
    {
        if(country.equalsIgnoreCase("CN"))
            DownloadDialog.language = "ZH";
        else
        if(country.equalsIgnoreCase("ES_LATAM"))
            DownloadDialog.language = "EC";
        else
            DownloadDialog.language = country;
    }

    public static void startUpdate(String link)
    {
        // The name has spaces removed, .apk added, other characters outside letters, digits, dot
        // and hyphen replaced, then .apk turned into .bin; for example My Game! becomes
        // MyGame!.apk, then MyGame_.apk, then MyGame_.bin.
        String fileName = (GameState.getAppProperty(GameState.instance, "MIDlet-Name").replaceAll(" ", "") + ".apk").replaceAll("[^a-zA-Z0-9.-]", "_").replaceAll(".apk", ".bin");
        // Without mounted external storage, a fixed /storage/sdcard0 root is assumed.
        File sdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : null;
        if(sdCard != null)
            DownloadConfig.downloadPath = sdCard.getPath();
        else
            DownloadConfig.downloadPath = "/storage/sdcard0";
        // For example root /storage/emulated/0 and package com.example give
        // /storage/emulated/0/Android/data/com.example/files/download/.
        DownloadConfig.downloadPath = (new StringBuilder()).append(DownloadConfig.downloadPath).append("/Android/data/").append(WrapperRuntime.getActivity().getApplicationContext().getPackageName()).append("/files/download/").toString();
        File externalFiles = WrapperRuntime.getContext().getExternalFilesDir(null);
        // Above API 22, the app's external files directory, when available, replaces the built
        // path with its download subfolder.
        if(Build.VERSION.SDK_INT > 22 && externalFiles != null) {
            DownloadConfig.downloadPath = externalFiles+"/download/";
        }
        // Deletes a package file left by an earlier download before any new request starts.
        File oldDownload = new File(DownloadConfig.downloadPath + fileName);
        if(oldDownload.exists())
            oldDownload.delete();
        // Only start a new request if the previous one is at least 20 seconds old
        if(System.currentTimeMillis() - lastRequestTime >= 20000L)
        {
            // The timestamp is recorded before the thread starts, so a call within 20000 ms is
            // skipped even if the first request then fails.
            lastRequestTime = System.currentTimeMillis();
            DownloadRequestTask downloadrequesttask = new DownloadRequestTask(link);
            (new Thread(downloadrequesttask)).start();
        }
    }

    /**
     * Also treats the literal text null and whitespace-only strings as empty; for example a string
     * of two spaces returns true.
     */
    static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0 || s.equals("null") || s.trim().length() == 0;
    }

    public static void saveDownloadLink(String link)
    {
        WrapperRuntime.setPreference("PREFERENCE_DOWNLOAD_LINK" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), link, "AUTOUPDATE");
    }

    /**
     * Returns 3 when this version's force-to-update preference equals 3, otherwise the stored
     * status, which defaults to 0.
     */
    public static int getStatus()
    {
        int status = 3;
        String version = GameState.getAppProperty(GameState.instance, "MIDlet-Version");
        if(WrapperRuntime.getIntPreference("PREFERENCE_VERSION_BLOCKING_FORCE_TO_UPDATE_" + version, 0, "AUTOUPDATE") != 3)
        {
            status = WrapperRuntime.getIntPreference("PREFERENCE_UPATE_STATUS_" + version, 0, "AUTOUPDATE");
        }
        return status;
    }

    /**
     * The public forced field is also written directly, for example by
     * UpdatePreconditions.onCancel.
     */
    public static boolean isForced()
    {
        return forced;
    }

    public static String getDownloadLink()
    {
        return WrapperRuntime.getStringPreference("PREFERENCE_DOWNLOAD_LINK" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), null, "AUTOUPDATE");
    }

    /**
     * Each operator field is read only while it is still null, and a blank value is replaced by
     * the SIM state name, so an absent SIM gives SIM_ABSENT. The country codes are cached without
     * that fallback, and roaming is refreshed on every call.
     */
    public static void loadSimInfo()
    {
        TelephonyManager telephonymanager = (TelephonyManager)WrapperRuntime.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simStateName;
        switch(telephonymanager.getSimState())
        {
        case TelephonyManager.SIM_STATE_ABSENT:
            simStateName = "SIM_ABSENT";
            break;

        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            simStateName = "SIM_PIN_REQUIRED";
            break;

        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            simStateName = "SIM_PUK_REQUIRED";
            break;

        // Ready and all other states map to SIM_ERROR_UNKNOWN, so a working SIM with a blank
        // operator name shows this text.
        default:
            simStateName = "SIM_ERROR_UNKNOWN";
            break;
        }
        if(networkOperator == null)
            networkOperator = telephonymanager.getNetworkOperator();
        if(networkOperator.trim().length() == 0)
            networkOperator = simStateName;
        if(networkOperatorName == null)
            networkOperatorName = telephonymanager.getNetworkOperatorName();
        if(networkOperatorName.trim().length() == 0)
            networkOperatorName = simStateName;
        if(simOperator == null)
            simOperator = telephonymanager.getSimOperator();
        if(simOperator.trim().length() == 0)
            simOperator = simStateName;
        if(simOperatorName == null)
            simOperatorName = telephonymanager.getSimOperatorName();
        if(simOperatorName.trim().length() == 0)
            simOperatorName = simStateName;
        if(networkCountryIso == null)
            networkCountryIso = telephonymanager.getNetworkCountryIso();
        if(simCountryIso == null)
            simCountryIso = telephonymanager.getSimCountryIso();
        roaming = telephonymanager.isNetworkRoaming();
    }

    public static void setStatus(int status)
    {
        WrapperRuntime.setPreference("PREFERENCE_UPATE_STATUS_" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), Integer.valueOf(status), "AUTOUPDATE");
    }

    /**
     * Cached across calls; null means the value has not been read yet.
     */
    static String networkOperator = null;
    static String networkOperatorName = null;
    static String simOperator = null;
    static String simOperatorName = null;
    static String networkCountryIso = null;
    static String simCountryIso = null;
    static boolean roaming;
    static int statusCode;
    static String defaultText;
    public static boolean forced = false;
    /**
     * Time in milliseconds of the last accepted startUpdate request; the initial 0 lets the first
     * call through.
     */
    private static long lastRequestTime = 0L;

    static 
    {
        statusCode = -6;
        defaultText = "";
    }
}
