package com.solsatra.android.GAND.GloftGATP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

import android.content.Context;
import android.util.Log;

import com.solsatra.android.wrapper.WrapperRuntime;

/** Logging, the app's private files and the text and compression steps of the uploads. */
final class Utils
{
    private static final String TAG = "GLOT";

    /** Logs when NetworkSettings.DEBUG is on. */
    static void log(String message)
    {
        if(NetworkSettings.DEBUG)
        {
            Log.d(TAG, message);
        }
    }

    static void logException(Exception e)
    {
        Log.w(TAG, e);
    }

    /** The content of the app's private file name, or null when it cannot be read. */
    static byte[] readFile(String name)
    {
        try
        {
            InputStream in = WrapperRuntime.getContext().openFileInput(name);
            try
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                for(int n; (n = in.read(buf)) != -1; )
                {
                    data.write(buf, 0, n);
                }
                return data.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /** Replaces the app's private file name with data; false when it cannot be written. */
    static boolean writeFile(String name, byte[] data)
    {
        try
        {
            OutputStream os = WrapperRuntime.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            try
            {
                os.write(data);
            }
            finally
            {
                os.close();
            }
            return true;
        }
        catch(IOException e)
        {
            logException(e);
            return false;
        }
    }

    /** The UTF-8 text of data from offset on. */
    static String bytesToString(byte[] data, int offset)
    {
        return new String(data, offset, data.length - offset, Charset.forName("UTF-8"));
    }

    /**
     * DeviceInfo's cipher with DeviceInfo.key. The cipher is its own inverse, so a plain value
     * comes out in the form the server decrypts, and a stored encrypted one comes out plain.
     */
    static String decrypt(String s)
    {
        return DeviceInfo.decrypt(s, DeviceInfo.key);
    }

    /** Writes the zlib-compressed bytes of src to dst. */
    static void compress(ByteArrayOutputStream src, ByteArrayOutputStream dst)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(src.toByteArray());
        deflater.finish();
        byte[] buf = new byte[512];
        while(!deflater.finished())
        {
            dst.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
    }
}
