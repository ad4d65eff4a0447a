package compat.micro.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.solsatra.android.GAND.GloftGATP.NetworkSettings;

/**
 * HttpConnection over the platform's HttpURLConnection. The body written to openOutputStream is
 * kept until getResponseCode, which sends it with its length and reads the status, so a server
 * that cannot be reached fails there and not while the body is written. Redirects are not
 * followed: the caller gets the 302 and its Location, as in MIDP.
 */
public class HttpConnectionImpl implements HttpConnection
{
    private final HttpURLConnection connection;
    private ByteArrayOutputStream body = null;

    /** mode is the MIDP access mode; this connection both writes and reads whatever it is. */
    public HttpConnectionImpl(String url, int mode) throws IOException
    {
        connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(NetworkSettings.socketTimeout);
        connection.setReadTimeout(NetworkSettings.readTimeout);
    }

    public void setRequestProperty(String key, String value)
    {
        connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws IOException
    {
        connection.setRequestMethod(method);
    }

    public OutputStream openOutputStream()
    {
        connection.setDoOutput(true);
        body = new ByteArrayOutputStream();
        return body;
    }

    public int getResponseCode() throws IOException
    {
        if(body != null)
        {
            byte[] data = body.toByteArray();
            body = null;
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.close();
        }
        return connection.getResponseCode();
    }

    public long getDate()
    {
        return connection.getDate();
    }

    public int getHeaderFieldInt(String name, int def)
    {
        return connection.getHeaderFieldInt(name, def);
    }

    public String getHeaderField(String name)
    {
        return connection.getHeaderField(name);
    }

    public InputStream openInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    public void close()
    {
        connection.disconnect();
    }
}
