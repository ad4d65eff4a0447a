package com.solsatra.android.GAND.GloftGATP;

/** Type of Start's platformController field, which nothing in the game sets or reads. */
public class PlatformController {
}
