/*
 * Calls GameCore.launchUpdate only when GameCore allows launching and OnlineManager is not busy;
 * otherwise it does nothing.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import com.solsatra.online.core.OnlineManager;

final class UpdateCheckTask implements Runnable {
    @Override
    public final void run() {
        if(!GameCore.canLaunch() || OnlineManager.isBusy()) {
            return;
        }

        GameCore.launchUpdate();
    }
}
