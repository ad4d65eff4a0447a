package compat.micro.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An HTTP exchange in the MIDP manner: the method and request properties are set first, then the
 * body is written to openOutputStream, and getResponseCode performs the exchange. The response
 * members are read after it.
 */
public interface HttpConnection extends Connection
{
    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    /** The Date header in milliseconds since 1970, or 0 when there is none. */
    long getDate() throws IOException;

    /** The named header as an int, or def when it is absent or not a number. */
    int getHeaderFieldInt(String name, int def) throws IOException;

    String getHeaderField(String name) throws IOException;

    InputStream openInputStream() throws IOException;
}
