package com.solsatra.android.GAND.GloftGATP;

/**
 * Told by StreamSender when an upload fails: 1403 writing the request, 1402 reaching the server,
 * 1409 reading the answer. Each code is told once per sequence of attempts; a retry count of 0
 * starts a new sequence.
 */
public interface RetryListener
{
    int getRetryCount();

    void onError(int code, String message);
}
