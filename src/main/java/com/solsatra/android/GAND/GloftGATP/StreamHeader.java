package com.solsatra.android.GAND.GloftGATP;

import game.engine.app.GameState;

/**
 * The values of the map that precedes an upload's compressed payload. The stream is named by the
 * SHA-1 of that payload, so the server can tell a resent stream from a new one.
 */
final class StreamHeader
{
    String sessionId;
    /** 1: a batch of events. */
    int type = 1;
    String sdkName = "JavaGlot_330";
    /** The client id of this game, as the descriptor gives it. */
    String appKey = GameState.getAppProperty(GameState.instance, "GDID-Client-ID");
    String platform = "android";
    /** Bit 0: the payload is zlib-compressed, as StreamSender always does. */
    int flags = 1;

    StreamHeader(String sha1)
    {
        sessionId = sha1;
    }
}
