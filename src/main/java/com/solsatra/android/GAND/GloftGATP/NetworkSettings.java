/*
 * Holds process-wide tuning values as mutable public statics. StreamSender copies reconnectTimeout
 * into its own constant when that class initializes.
 */
package com.solsatra.android.GAND.GloftGATP;

public class NetworkSettings
{

public static int maxBatch = 99;
public static int socketTimeout = 5000;
public static int maxQueueSize = 20;
public static int maxAttempts = 3;
public static int resendInterval = 30000;
public static int readTimeout = 3000;
public static boolean DEBUG = false;
public static boolean useBinary = true;
public static int reconnectTimeout = 5000;
public static boolean verboseLogging = false;
public static int keepAliveSeconds = 60;

}
