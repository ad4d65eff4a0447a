package compat.micro.io;

import java.io.IOException;

/** HttpConnection for https:// URLs: the platform opens them with its HttpsURLConnection. */
public class HttpsConnectionImpl extends HttpConnectionImpl
{
    public HttpsConnectionImpl(String url, int mode) throws IOException
    {
        super(url, mode);
    }
}
