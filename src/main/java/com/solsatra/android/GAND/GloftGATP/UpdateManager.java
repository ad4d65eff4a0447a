package com.solsatra.android.GAND.GloftGATP;

import android.os.Build;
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

    static String readStream(InputStream inputstream)
        throws IOException
    {
        Object obj = "";
        if(inputstream != null)
        {
            StringBuilder stringbuilder = new StringBuilder();
            BufferedReader bufferedreader;
            String s;
            try
            {
                bufferedreader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
                do
                {
                    if((s = bufferedreader.readLine()) == null)
                        break;
                    stringbuilder.append(s);
                } while(true);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                throw exception;
            }
            finally
            {
                inputstream.close();
            }
            obj = stringbuilder.toString();
        }
        return ((String) (obj));
    }

    // Stores the update status, clamping negative values to 0
    static void setStatusNonNegative(int i)
    {
        String s = GameState.getAppProperty(GameState.instance, "MIDlet-Version");
        int i1 = i < 0 ? 0 : i;
        WrapperRuntime.setPreference("PREFERENCE_UPATE_STATUS_" + s, Integer.valueOf(i1), "AUTOUPDATE");
    }

    public static void startDownload(String s)
    {
        LinkDownloadTask linkdownloadtask = new LinkDownloadTask(s);
        Thread thread = new Thread(linkdownloadtask);
        thread.start();
    }

    public static void setCountry(String s)
    {
        if(s.equalsIgnoreCase("CN"))
            DownloadDialog.language = "ZH";
        else
        if(s.equalsIgnoreCase("ES_LATAM"))
            DownloadDialog.language = "EC";
        else
            DownloadDialog.language = s;
    }

    public static void startUpdate(String s)
    {
        String s1 = (GameState.getAppProperty(GameState.instance, "MIDlet-Name").replaceAll(" ", "") + ".apk").replaceAll("[^a-zA-Z0-9.-]", "_").replaceAll(".apk", ".bin");
        File file = (File)android.support.v4.content.b.a().get("sdCard");
        if(file != null)
            DownloadConfig.downloadPath = file.getPath();
        else
            DownloadConfig.downloadPath = "/storage/sdcard0";
        DownloadConfig.downloadPath = (new StringBuilder()).append(DownloadConfig.downloadPath).append("/Android/data/").append(WrapperRuntime.getActivity().getApplicationContext().getPackageName()).append("/files/download/").toString();
        File externalFiles = WrapperRuntime.getContext().getExternalFilesDir(null);
        if(Build.VERSION.SDK_INT > 22 && externalFiles != null) {
            String downloadPath = externalFiles+"";
            DownloadConfig.downloadPath = downloadPath+"/download/";
        }
        File file1 = new File(DownloadConfig.downloadPath + s1);
        if(file1.exists())
            file1.delete();
        WrapperRuntime.getIntPreference("PREFERENCE_KEY_GAME_LAUNCHES", 0, "AUTOUPDATE");
        // Only start a new request if the previous one is at least 20 seconds old
        if(System.currentTimeMillis() - lastRequestTime >= 20000L)
        {
            lastRequestTime = System.currentTimeMillis();
            DownloadRequestTask downloadrequesttask = new DownloadRequestTask(s);
            (new Thread(downloadrequesttask)).start();
        }
    }

    static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0 || s.equals("null") || s.trim().length() == 0;
    }

    public static void saveDownloadLink(String s)
    {
        WrapperRuntime.setPreference("PREFERENCE_DOWNLOAD_LINK" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), s, "AUTOUPDATE");
    }

    public static int getStatus()
    {
        int i = 3;
        String s = GameState.getAppProperty(GameState.instance, "MIDlet-Version");
        if(WrapperRuntime.getIntPreference("PREFERENCE_VERSION_BLOCKING_FORCE_TO_UPDATE_" + s, 0, "AUTOUPDATE") != 3)
        {
            i = WrapperRuntime.getIntPreference("PREFERENCE_UPATE_STATUS_" + s, 0, "AUTOUPDATE");
            WrapperRuntime.getIntPreference("PREFERENCE_KEY_GAME_LAUNCHES", 0, "AUTOUPDATE");
        }
        return i;
    }

    public static boolean isForced()
    {
        return forced;
    }

    public static String getDownloadLink()
    {
        return WrapperRuntime.getStringPreference("PREFERENCE_DOWNLOAD_LINK" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), null, "AUTOUPDATE");
    }

    public static void loadSimInfo()
    {
        TelephonyManager telephonymanager = (TelephonyManager)WrapperRuntime.getContext().getSystemService("phone");
        String s2;
        switch(telephonymanager.getSimState())
        {
        case 1:
            s2 = "SIM_ABSENT";
            break;

        case 2:
            s2 = "SIM_PIN_REQUIRED";
            break;

        case 3:
            s2 = "SIM_PUK_REQUIRED";
            break;

        default:
            s2 = "SIM_ERROR_UNKNOWN";
            break;
        }
        if(networkOperator == null)
            networkOperator = telephonymanager.getNetworkOperator();
        if(networkOperator.trim().length() == 0)
            networkOperator = s2;
        if(networkOperatorName == null)
            networkOperatorName = telephonymanager.getNetworkOperatorName();
        if(networkOperatorName.trim().length() == 0)
            networkOperatorName = s2;
        if(simOperator == null)
            simOperator = telephonymanager.getSimOperator();
        if(simOperator.trim().length() == 0)
            simOperator = s2;
        if(simOperatorName == null)
            simOperatorName = telephonymanager.getSimOperatorName();
        if(simOperatorName.trim().length() == 0)
            simOperatorName = s2;
        if(networkCountryIso == null)
            networkCountryIso = telephonymanager.getNetworkCountryIso();
        if(simCountryIso == null)
            simCountryIso = telephonymanager.getSimCountryIso();
        roaming = telephonymanager.isNetworkRoaming();
    }

    public static void setStatus(int i)
    {
        WrapperRuntime.setPreference("PREFERENCE_UPATE_STATUS_" + GameState.getAppProperty(GameState.instance, "MIDlet-Version"), Integer.valueOf(i), "AUTOUPDATE");
    }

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
    private static long lastRequestTime = 0L;

    static 
    {
        statusCode = -6;
        defaultText = "";
    }
}
