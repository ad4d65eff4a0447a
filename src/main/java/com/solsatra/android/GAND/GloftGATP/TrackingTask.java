package com.solsatra.android.GAND.GloftGATP;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.solsatra.android.GAND.GloftGATP.solsatra.analytics.EventSchemaProvider;
import com.solsatra.android.wrapper.WrapperConfig;

import game.engine.app.GameState;

/**
 * The tracking the wrapper starts at launch, off the UI thread. First this device's global id: it
 * is read from glot_gdid, or else asked from the GDID-URL server, and the id of the answer
 * ({"gdid":"..."}) is kept and saved when isValidGdid passes it. Then the launch event, the
 * schema's "Launch Game" event, is sent to Tracking-URL, tried up to NetworkSettings.maxAttempts
 * times, NetworkSettings.resendInterval ms apart, until the server accepts it.
 */
public class TrackingTask implements Runnable, RetryListener
{
    static final String LAUNCH_EVENT = "Launch Game";

    final GlobalDeviceIdManager manager = new GlobalDeviceIdManager();
    private final Context context;
    private int retryCount;

    public TrackingTask(Context context)
    {
        this.context = context;
    }

    public void run()
    {
        manager.clientId = GameState.getAppProperty(GameState.instance, "GDID-Client-ID");
        manager.baseUrl = GameState.getAppProperty(GameState.instance, "GDID-URL");
        manager.deviceInfo = new DeviceInfo(context);
        try
        {
            if(!manager.loadGlobalDeviceIds())
            {
                manager.requestGlobalId();
                String gdid = null;
                if(await(manager.sender) == 200)
                {
                    gdid = new JSONObject(manager.sender.responseText).optString("gdid", null);
                }
                if(GlobalDeviceIdManager.isValidGdid(gdid))
                {
                    manager.gdid = gdid;
                    manager.saveGlobalDeviceIds();
                }
            }
        }
        catch(Exception e)
        {
            Utils.logException(e);
        }
        try
        {
            String payload = launchPayload();
            StreamSender sender = new StreamSender(this);
            for(retryCount = 0; retryCount < NetworkSettings.maxAttempts; retryCount++)
            {
                if(retryCount > 0)
                {
                    Thread.sleep(NetworkSettings.resendInterval);
                }
                sender.connectWithPayload(GameState.getAppProperty(GameState.instance, "Tracking-URL"), payload);
                if(await(sender) == 200)
                {
                    return;
                }
            }
            Utils.log("Launch event not accepted after " + retryCount + " attempts");
        }
        catch(Exception e)
        {
            Utils.logException(e);
        }
    }

    /** Waits for the end of the request the sender runs and returns its response code. */
    private static int await(StreamSender sender) throws InterruptedException
    {
        Thread worker = sender.worker;
        if(worker != null)
        {
            worker.join();
        }
        // When the worker had already ended, its results were published by closeConnection, which
        // holds the sender's lock.
        synchronized(sender)
        {
            return sender.responseCode;
        }
    }

    /** {"gdid":..., "events":[{"type":event id, "ts":seconds, "data":{param:value...}}]} */
    String launchPayload() throws JSONException
    {
        JSONObject events = new JSONObject(EventSchemaProvider.getEventSchema()).getJSONObject("events");
        JSONObject event = new JSONObject();
        for(Iterator<String> ids = events.keys(); ids.hasNext(); )
        {
            String id = ids.next();
            JSONObject schema = events.getJSONObject(id);
            if(LAUNCH_EVENT.equals(schema.getString("name")))
            {
                JSONObject data = new JSONObject();
                JSONArray params = schema.getJSONArray("params");
                for(int i = 0; i < params.length(); i++)
                {
                    String name = params.getJSONObject(i).optString("p", params.getJSONObject(i).optString("name"));
                    data.put(name, launchValue(name));
                }
                event.put("type", Integer.parseInt(id));
                event.put("ts", (int)(System.currentTimeMillis() / 1000));
                event.put("data", data);
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("gdid", manager.gdid);
        payload.put("events", new JSONArray().put(event));
        return payload.toString();
    }

    /** The value of a launch event param; null leaves the param out. */
    private static Object launchValue(String name)
    {
        if(name.equals("broadcast_id"))
        {
            // the push broadcast that launched the game: none for a launch from the launcher
            return "";
        }
        if(name.equals("game_pid"))
        {
            // the product id, the first field of the client id
            String clientId = GameState.getAppProperty(GameState.instance, "GDID-Client-ID");
            return Integer.valueOf(clientId.substring(0, clientId.indexOf(':')));
        }
        if(name.equals("game_type"))
        {
            return WrapperConfig.platformCode;
        }
        return null;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void onError(int code, String message)
    {
        Utils.log("Launch event, attempt " + (retryCount + 1) + ": error " + code + " " + message);
    }
}
