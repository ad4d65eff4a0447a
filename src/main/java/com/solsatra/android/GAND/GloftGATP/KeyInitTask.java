/*
 * Sleeps pt.timeout ms, then writes pt.keyData to KeyProvider's key URI through the content
 * resolver.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.solsatra.android.wrapper.WrapperRuntime;

/** Started once by Pt.init(): after Pt.timeout ms it keeps Pt.keyData in KeyProvider's key table. */
final class KeyInitTask implements Runnable {
    private final Pt pt;

    KeyInitTask(Pt pt) {
        this.pt = pt;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(pt.timeout);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the task without storing the key.
            return;
        }
        Uri uri = Uri.parse("content://com.solsatra.android.GAND.GloftGATP.KeyProvider/key");
        ContentResolver resolver = WrapperRuntime.getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("key", pt.keyData);
        // Update comes first, and insert happens only when the provider reports no row updated, as
        // with an empty table.
        if (resolver.update(uri, values, null, null) == 0) {
            resolver.insert(uri, values);
        }
    }
}
