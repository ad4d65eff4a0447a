/*
 * Lazily created singleton holding name bytes and key bytes. On its first call, init changes three
 * key bytes and hands this object to a KeyInitTask on a new thread.
 */
package com.solsatra.android.GAND.GloftGATP;

public class Pt
{

public static Pt getInstance()
{
    if(instance == null)
    {
        instance = new Pt();
    }
    return instance;
}

public final String getName()
{
    // Builds a new String from the bytes on each call, using the platform default charset.
    return new String(nameData);
}

public void init()
{
    if(!initialized)
    {
        // The flag is set before the thread starts, so any later call to init does nothing.
        initialized = true;
        // Patch bytes 1, 3 and 5 before the data is handed to the background task
        keyData[1] = 69;
        keyData[3] = 73;
        keyData[5] = 73;
        // The background task receives this instance, with the key bytes already changed.
        KeyInitTask keyinittask = new KeyInitTask(this);
        (new Thread(keyinittask)).start();
    }
}

private Pt()
{
    initialized = false;
    nameData = (new byte[] {
        114, 101, 115, 53, 49, 50, 51
    });
    timeout = 1000;
}

private static Pt instance = null;
private boolean initialized;
private byte nameData[];
byte keyData[] = {
    82, 30, 86, 55, 83, 24, 79, 78, 45, 50, 
    52, 48, 56
};
int timeout;

}
