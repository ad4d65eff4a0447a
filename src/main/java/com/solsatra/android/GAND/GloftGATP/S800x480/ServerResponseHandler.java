/*
 * Handles replies to online requests by updating GameCore's shared static flags and the
 * UpdateManager status. Any non-200 code or exception clears checkPending and sets networkError,
 * and a 403 on any request type moves the game to upgrade-required. The request type then selects
 * the handling. Type 0 stores the datacenter name and id, type 1 the marketing site, type 3 reads
 * the version check result, and type 4 passes on an asset URL. Type 4 also sets awaitingAnim, so
 * the next type 5 reply, which caches an asset URL, also starts the animation.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import com.solsatra.android.wrapper.WrapperRuntime;
import com.solsatra.android.GAND.GloftGATP.UpdateManager;
import com.solsatra.online.core.OnlineManager;
import com.solsatra.online.core.RequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerResponseHandler implements RequestListener {
    @Override
    public final void onRequestComplete(int requestType, String response, int httpCode, String details, Exception error) {
        // A 200 reply that still carries an exception is treated as an error as well.
        if(httpCode != 200 || error != null) {
            GameCore.checkPending = false;
            GameCore.networkError = true;
        }

        // Status 5 is used when the update info needs wifi, otherwise 2. This is set only while
        // upgradeRequired is false, but statusChanged is raised on every 403.
        if(httpCode == 403) {
            UpdateManager.saveDownloadLink(GLLib.properties.getValue("URL-UPDATE"));
            if(!GameCore.upgradeRequired) {
                if(WrapperRuntime.requiresWifi(OnlineManager.getUpdateInfo())) {
                    UpdateManager.setStatus(5);
                    GameCore.updateStatus = 5;
                }
                else {
                    UpdateManager.setStatus(2);
                    GameCore.updateStatus = 2;
                }

                GameCore.upgradeRequired = true;
            }

            GameCore.statusChanged = true;
        }

        switch(requestType) {
            case 0: {
                // Datacenter replies are ignored once an upgrade is required.
                if(!GameCore.upgradeRequired) {
                    String name = null;
                    String datacenterId = null;
                    try {
                        // Any parse failure leaves name or id null, so nothing is stored.
                        JSONObject entry = new JSONArray(response).getJSONObject(0);
                        name = entry.getString("name");
                        datacenterId = entry.getString("_datacenter_id");
                    }
                    catch(Exception ignored) {
                    }

                    // Both values must be non-empty before they are set and saved.
                    if(name != null && !name.equals("") && datacenterId != null && !datacenterId.equals("")) {
                        OnlineManager.setDatacenterName(name);
                        OnlineManager.setDatacenterId(datacenterId);
                        OnlineManager.saveDatacenter();
                    }
                }

                break;
            }
            case 1: {
                try {
                    // A reply that fails to parse is ignored, leaving the marketing URL unchanged.
                    String marketingSite = new JSONObject(response).getString("marketing_site");
                    WrapperRuntime.setMarketingUrl(marketingSite);
                }
                catch(Exception ignored) {
                }

                break;
            }
            case 3: {
                // The pending check is cleared whatever the reply code.
                GameCore.checkPending = false;
                if(httpCode == 200) {
                    UpdateManager.saveDownloadLink(GLLib.properties.getValue("URL-UPDATE"));
                    // NVS.JSON is loaded before the update status is read.
                    OnlineManager.loadFile("NVS.JSON");
                    // A null or unknown status leaves UpdateManager at 0, while
                    // GameCore.updateStatus keeps its previous value.
                    if(GameCore.pendingVersionCheck) {
                        GameCore.upgradeRequired = false;
                        UpdateManager.setStatus(0);
                        String status = OnlineManager.getUpdateStatus();
                        if(status != null) {
                            // The plain values are compared case-sensitively, but the wifi values
                            // are lowercased first, so only the wifi variants match in any case.
                            if(status.equals("optional")) {
                                UpdateManager.setStatus(1);
                                GameCore.updateStatus = 1;
                            }
                            else if(status.toLowerCase().equals("optional_with_wifi")) {
                                UpdateManager.setStatus(4);
                                GameCore.updateStatus = 4;
                            }
                            else if(status.equals("upgrade_required")) {
                                UpdateManager.setStatus(2);
                                GameCore.updateStatus = 2;
                                GameCore.upgradeRequired = true;
                            }
                            else if(status.toLowerCase().equals("upgrade_required_with_wifi")) {
                                UpdateManager.setStatus(5);
                                GameCore.updateStatus = 5;
                                GameCore.upgradeRequired = true;
                            }

                            // NVS.JSON is deleted unless a URL is cached or the status is
                            // upgrade_required_with_wifi, and any delete failure is ignored.
                            if(!GameCore.urlCached && !status.toLowerCase().equals("upgrade_required_with_wifi")) {
                                try {
                                    OnlineManager.deleteFile("NVS.JSON");
                                }
                                catch(Exception ignored) {
                                }
                            }
                        }

                        GameCore.pendingVersionCheck = false;
                        GameCore.statusChanged = true;
                    }
                }
                else if(httpCode == 403) {
                    // The 403 step before the switch has already set upgradeRequired, so here only
                    // the link save and statusChanged take effect again.
                    UpdateManager.saveDownloadLink(GLLib.properties.getValue("URL-UPDATE"));
                    if(!GameCore.upgradeRequired) {
                        if(WrapperRuntime.requiresWifi(OnlineManager.getUpdateInfo())) {
                            UpdateManager.setStatus(5);
                            GameCore.updateStatus = 5;
                        }
                        else {
                            UpdateManager.setStatus(2);
                            GameCore.updateStatus = 2;
                        }

                        GameCore.upgradeRequired = true;
                    }

                    GameCore.statusChanged = true;
                }

                // Loaded for every type 3 reply, whatever its code.
                OnlineManager.loadFile("igp_launch_value.json");
                break;
            }
            case 4: {
                // networkError is only ever set in this handler, so after any error no later type
                // 4 reply is handled.
                if(!GameCore.networkError) {
                    OnlineManager.handleAssetUrl(response);
                }

                // Set even after an error, so the next type 5 reply still starts the animation.
                GameCore.awaitingAnim = true;
                break;
            }
            case 5: {
                if(response != null && !response.equals("")) {
                    // assetUrl keeps the first non-empty reply; later ones only reach
                    // WrapperRuntime.
                    if(GameCore.assetUrl.equals("")) {
                        GameCore.assetUrl = response;
                    }

                    WrapperRuntime.setAssetUrl(response);
                    GameCore.urlCached = true;
                    if(GameCore.currentAssetUrl() != null && !GameCore.currentAssetUrl().equals("")) {
                        GameCore.launchUrl = GameCore.currentAssetUrl();
                    }
                }

                // The animation starts once per awaitingAnim, even when the reply is null or
                // empty.
                if(GameCore.awaitingAnim) {
                    GameCore.awaitingAnim = false;
                    GameCore.startAnimation(response);
                }

                break;
            }
            default: {
                break;
            }
        }
    }
}
