package com.solsatra.online.core;

/** Receives the answer of a request sent by OnlineManager, on OnlineManager's worker thread. */
public interface RequestListener {
    /**
     * requestType is the type the request was sent with; response the body (null when nothing
     * was read); httpCode the HTTP status (-1 when no answer came); details the status message or
     * the failure; error the exception that ended the request, or null.
     */
    void onRequestComplete(int requestType, String response, int httpCode, String details, Exception error);
}
