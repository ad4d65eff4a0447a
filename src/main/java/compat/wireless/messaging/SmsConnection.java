package compat.wireless.messaging;

import compat.micro.io.Connection;

/**
 * A JSR-120 style client connection to an "sms:" address. Like there, it holds nothing open
 * until a message is sent, and nothing here sends one, so closing has nothing to release.
 */
public class SmsConnection implements Connection
{
    final String url;

    public SmsConnection(String url)
    {
        this.url = url;
    }

    public void close()
    {
    }
}
