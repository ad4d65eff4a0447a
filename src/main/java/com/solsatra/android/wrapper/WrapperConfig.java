package com.solsatra.android.wrapper;

/** The wrapper's settings, written by Start before the wrapper is initialised. */
public final class WrapperConfig {
    public static String screenOrientation;
    public static boolean singleAxisAutoAlign, multipleAxisAutoAlign;
    public static boolean useHardwareKeys, useDebugLog, useSplash, useLoadingScreen, useCustomFont, useLowMemoryMode;
    public static boolean sensorLandscape;
    public static String platformCode;
    public static boolean useTestServer, useGamepad, useExternalStorage, useCloudSave, keepScreenOn, kitKatOrHigher,
            useExtraParams;
    public static int orientationMode, startDelay, viewportX, viewportY;
    public static String extraParams, extraConfig;
}
