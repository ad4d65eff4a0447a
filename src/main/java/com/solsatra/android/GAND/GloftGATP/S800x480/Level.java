package com.solsatra.android.GAND.GloftGATP.S800x480;

/** The world and its rules: the map, the actors' tables, the camera, input and the player's goods. */
class Level {
}
