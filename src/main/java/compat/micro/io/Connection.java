package compat.micro.io;

import java.io.IOException;

/** A connection opened by URL in the MIDP manner; StreamSender keeps whichever kind it opened. */
public interface Connection
{
    void close() throws IOException;
}
