package com.solsatra.android.GAND.GloftGATP;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsatra.android.GAND.GloftGATP.solsatra.analytics.EventSchemaProvider;

/**
 * This device as the global id request describes it, and the cipher of the values the tracking
 * keeps or sends encrypted. A field Android does not give stays null.
 */
final class DeviceInfo
{
    /** The key of the cipher; the tracking server holds the same. */
    static final String key = "GloftGATP:glot";

    /** The Android release, such as "15". */
    String deviceVersion;
    /** Settings.Secure.ANDROID_ID: one value per device for this app's signer. */
    String vendorId;
    String imei;
    String macAddress;

    DeviceInfo(Context context)
    {
        deviceVersion = Build.VERSION.RELEASE;
        vendorId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = Build.VERSION.SDK_INT >= 26 ? phone.getImei() : phone.getDeviceId();
        }
        catch(Exception e)
        {
            // no permission (from Android 10 on, never given) or no telephony
        }
        try
        {
            WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            macAddress = wifi.getConnectionInfo().getMacAddress();
        }
        catch(Exception e)
        {
            // no permission
        }
        // From Android 6 on every app is told this same address instead of the real one.
        if("02:00:00:00:00:00".equals(macAddress))
        {
            macAddress = null;
        }
    }

    /**
     * Each char's low byte is XORed with the key's chars in turn. The high byte is kept, so a
     * surrogate stays one and the result is valid UTF-16 that survives UTF-8.
     */
    static String encrypt(String s, String key)
    {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            chars[i] ^= key.charAt(i % key.length()) & 0xFF;
        }
        return new String(chars);
    }

    /** The inverse of encrypt, which is encrypt itself. */
    static String decrypt(String s, String key)
    {
        return encrypt(s, key);
    }

    /**
     * Whether an event's data value under this key is sent as it is. A key is not plain when a
     * param of that name is marked "encrypt":"yes" in the event schema in use.
     */
    static boolean isPlainKey(String name)
    {
        try
        {
            JSONObject events = new JSONObject(EventSchemaProvider.getEventSchema()).getJSONObject("events");
            for(Iterator<String> ids = events.keys(); ids.hasNext(); )
            {
                JSONArray params = events.getJSONObject(ids.next()).getJSONArray("params");
                for(int i = 0; i < params.length(); i++)
                {
                    JSONObject param = params.getJSONObject(i);
                    if(name.equals(param.optString("p", param.optString("name"))) && "yes".equals(param.optString("encrypt")))
                    {
                        return false;
                    }
                }
            }
        }
        catch(JSONException e)
        {
            Utils.logException(e);
        }
        return true;
    }
}
