package com.solsatra.android.GAND.GloftGATP;

import java.util.Locale;

/**
 * Started by UpdateManager.startUpdate: reads the SIM's details, sets the dialogs' language from
 * the SIM's country (else the device's) and offers the download of link (UpdateManager.startDownload).
 */
final class DownloadRequestTask implements Runnable {
    private final String link;

    DownloadRequestTask(String link) {
        this.link = link;
    }

    @Override
    public final void run() {
        UpdateManager.loadSimInfo();
        String country = UpdateManager.simCountryIso;
        if(UpdateManager.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        UpdateManager.setCountry(country);
        UpdateManager.startDownload(this.link);
    }
}
