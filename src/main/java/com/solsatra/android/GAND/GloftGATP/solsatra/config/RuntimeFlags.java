package com.solsatra.android.GAND.GloftGATP.solsatra.config;

/** Switches read while the game runs. */
public final class RuntimeFlags
{
    /**
     * False: events follow the server's schema, whose event ids the tracking server knows. The
     * local schema is for a build without that server.
     */
    public static boolean useLocalEventSchema()
    {
        return false;
    }
}
