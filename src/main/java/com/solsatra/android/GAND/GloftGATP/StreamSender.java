/*
 * Sends one request at a time on a new worker thread and leaves the results in public fields for
 * the caller to poll. connect and connectWithPayload share a busy check: while a request runs, a
 * call waits at most 50 ms and returns without sending. Once reconnectTimeout has passed since the
 * first such call, a busy call forces closeConnection so a later call can start. run picks a
 * Connection by URL scheme. For POST it turns the JSON payload into a tagged binary stream,
 * compresses it and puts a header in front. It then reads the status and, for 200 or 304, the
 * body. Failures go to an optional RetryListener, each error code at most once per retry cycle.
 */
package com.solsatra.android.GAND.GloftGATP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

import com.solsatra.android.wrapper.WrapperRuntime;

import compat.micro.io.Connection;
import compat.micro.io.HttpConnection;
import compat.micro.io.HttpConnectionImpl;
import compat.micro.io.HttpsConnectionImpl;
import compat.micro.io.SocketConnectionImpl;
import compat.micro.sensor.AccelerationSensorConnection;
import compat.wireless.messaging.SmsConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request at a time on its own worker thread. connect sends a GET to url + path, and
 * connectWithPayload POSTs the payload as a compressed binary stream to url + "/binary". Results
 * are left in responseCode, responseDate, serverDelay and responseText.
 */
public final class StreamSender implements Runnable
{

    /**
     * For POST, run appends "/binary" to this field itself, so later checks in run see the
     * extended URL.
     */
    String url;
    String payload;
    Thread worker = null;
    private HttpConnection connection = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * Set by whichever connect method started the request; run uses it to choose between the
     * binary POST and a plain GET.
     */
    boolean postMode = false;
    /**
     * True from the start of a request until closeConnection or an early return in run. While it
     * is true, every new connect call is dropped.
     */
    boolean running = false;
    /**
     * Set by closeConnection and cleared by the connect methods. run checks it between steps and
     * inside the read loop, so a close from another thread makes the worker stop.
     */
    boolean closed = false;
    /**
     * responseDate comes from the Date header. serverDelay comes from X-ETS-delay and defaults to
     * 0 when that header is absent.
     */
    public long responseDate;
    public int responseCode;
    public int serverDelay;
    public String responseText;
    private static String userAgent = "GLOTv3/";
    /**
     * When set, its retry count decides when the static once-only error flags reset, and it
     * receives the 1402, 1403 and 1409 error codes.
     */
    private RetryListener listener = null;

    public StreamSender()
    {
    }

    public StreamSender(RetryListener listener)
    {
        this.listener = listener;
    }

    /**
     * An Integer becomes a varint. A Float gets a header of type 5 and size 4 before the value,
     * and a Double gets type 16 and size 8. Anything else is converted with toString. Such text
     * goes through the type-17 path only when encrypt is set and the prefix is absent; otherwise
     * it is written with writeString. The Float, Double and type-17 paths write through
     * StreamWriter's static methods and StreamWriter.output rather than through writer.
     */
    private static void writeValue(Object param, StreamWriter writer, boolean encrypt)
    {
        String str;
        boolean simple = true;
        if(param instanceof Integer)
        {
            writer.writeVarInt(((Integer)param).intValue(), false);
            return;
        } else
        {
            if(param instanceof Float)
            {
                float f = ((Float)param).floatValue();
                FieldHeader header = new FieldHeader();
                header.type = 5;
                header.size = 4;
                StreamWriter.writeHeader(StreamWriter.encodeHeader(header));
                StreamWriter.writeFloat(f, StreamWriter.output);
                return;
            }
            if(param instanceof Double)
            {
                double d = ((Double)param).doubleValue();
                FieldHeader header = new FieldHeader();
                header.type = 16;
                header.size = 8;
                StreamWriter.writeHeader(StreamWriter.encodeHeader(header));
                StreamWriter.writeDouble(d, StreamWriter.output);
                return;
            }
            str = param.toString();
            // values with this prefix are already encrypted and are written as plain strings
            if(str.startsWith("JavaGLOTv3Encrypted"))
            {
                simple = false;
                // 19 is the exact length of the "JavaGLOTv3Encrypted" prefix, so only the text
                // after it is written.
                str = str.substring(19);
            }
            if(encrypt && simple)
            {
                FieldHeader header = new FieldHeader();
                header.type = 17;
                header.size = 4;
                StreamWriter.writeHeader(StreamWriter.encodeHeader(header));
                byte bytes[] = Utils.decrypt(str).getBytes(Charset.forName("UTF-8"));
                // The length prefix is the byte count of the UTF-8 encoding, not the character
                // count, so a two-byte character adds 2.
                StreamWriter.writeInt(bytes.length, StreamWriter.output);
                try
                {
                    StreamWriter.output.write(bytes);
                }
                catch(IOException e)
                {
                    // The header and length are already written at this point, so the exception is
                    // only logged and the value's bytes are missing from the stream.
                    Utils.log("NetworkByteOrderStream:ToBinary<string>: Exception when write bytes array!");
                    e.printStackTrace();
                }
                return;
            }
        }
        writer.writeString(str);
        return;
    }

    /**
     * Writes tag 19, then a map made of tag 18, the key count and key/value pairs. The "events"
     * value becomes tag 18, the event count, and for each event tag 2 followed by a map. Only
     * values inside an event's "data" map can take the encrypt path, chosen per key by
     * DeviceInfo.isPlainKey. Counts are written before their entries, from the JSON sizes. The
     * rootgroup argument is not read.
     */
    private void writePayload(StreamWriter writer, String rootgroup)
    {
        writer.writeTag(19);
        writer.writeTag(18);
        try
        {
            JSONObject json = new JSONObject(payload);
            writer.writeVarInt(json.length(), true);
            Iterator<String> keys = json.keys();
            // The hasNext check with break makes this loop run like while(keys.hasNext()), so an
            // empty object writes only its zero count.
            do
            {
                if(!keys.hasNext())
                {
                    break;
                }
                String s = keys.next();
                writer.writeString(s);
                if(s.equals("events"))
                {
                    try
                    {
                        JSONArray array = json.getJSONArray("events");
                        int size = array.length();
                        writer.writeTag(18);
                        writer.writeVarInt(size, true);
                        for(int i = 0; i < size; i++)
                        {
                            JSONObject evt = array.getJSONObject(i);
                            writer.writeTag(2);
                            writer.writeTag(18);
                            writer.writeVarInt(evt.length(), true);
                            Iterator<String> evtkeys = evt.keys();
                            while(evtkeys.hasNext())
                            {
                                String evtkey = evtkeys.next();
                                writer.writeString(evtkey);
                                if(evtkey.equals("data"))
                                {
                                    JSONObject dataobj = evt.getJSONObject("data");
                                    writer.writeTag(18);
                                    writer.writeVarInt(dataobj.length(), true);
                                    Iterator<String> datakeys = dataobj.keys();
                                    while(datakeys.hasNext())
                                    {
                                        String datakey = datakeys.next();
                                        writer.writeString(datakey);
                                        writeValue(dataobj.get(datakey), writer, !DeviceInfo.isPlainKey(datakey));
                                    }
                                } else
                                {
                                    // Event fields other than data are never marked for
                                    // encryption.
                                    writeValue(evt.get(evtkey), writer, false);
                                }
                            }
                        }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    try
                    {
                        // Top-level values other than events are never marked for encryption.
                        writeValue(json.get(s), writer, false);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            } while(true);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clearing responseText means a new request never reports the previous response body or
     * Location.
     */
    public final void reset()
    {
        closeConnection();
        responseText = null;
    }

    /**
     * It is synchronized, and the closed flag makes it run once per request: repeat calls return
     * at once until a connect clears closed. Each close sits in its own try, so a null or failing
     * stream, such as is before the body is opened, does not skip the others.
     */
    public final synchronized void closeConnection()
    {
        if(closed)
        {
            return;
        }
        closed = true;
        if(connection != null)
        {
            try
            {
                synchronized(connection)
                {
                    is.close();
                }
            }
            catch(Exception e) { }
            try
            {
                synchronized(connection)
                {
                    connection.close();
                }
            }
            catch(Exception e) { }
            try
            {
                synchronized(os)
                {
                    os.close();
                }
            }
            catch(Exception e) { }
            os = null;
        }
        is = null;
        connection = null;
        running = false;
        // A close from another thread, such as a timed-out connect, keeps the worker, so the
        // next connect can join it.
        if(Thread.currentThread() == worker)
        {
            worker = null;
        }
        // Runs on every real close, including those triggered by reset inside the connect methods.
        WrapperRuntime.onConnectionStateChanged();

        return;
    }

    long connectStartTime;
    /**
     * This static final copy is taken once when the class initializes, so later changes to
     * NetworkSettings.reconnectTimeout have no effect here.
     */
    final static long maxWaitMillis = NetworkSettings.reconnectTimeout;

    /**
     * A busy call does not queue the request. For example, the first busy call at t=1000 records
     * the start time, and a busy call at t=6001 sees 5001 > 5000 and closes the connection. That
     * call still returns without sending; the next call then starts the request.
     */
    public final void connect(String url, String path)
    {
        if(this.connectStartTime == 0)
        {
            this.connectStartTime = System.currentTimeMillis();
        }

        if(running)
        {
            try
            {
                if((System.currentTimeMillis() - this.connectStartTime) > maxWaitMillis)
                {
                    this.connectStartTime = 0;

                    closeConnection();
                }

                // wait releases this object's monitor, which closeConnection also locks, and
                // returns after at most 50 ms or on a notify.
                synchronized(this)
                {
                    wait(50);
                }
            }
            catch(Exception e)
            {
            }
            return;
        }

        // Clearing the start time here makes the next busy period measure from its own first call.
        this.connectStartTime = 0;

        Utils.log("CONNECT TO SERVER: " + url + path);
        // worker is non-null here only when closeConnection ran on another thread, such as a
        // timed-out connect. join lets that thread finish, while closed still stops it, before
        // this request resets the results and a new one starts.
        if(worker != null)
        {
            try
            {
                worker.join();
            }
            catch(Exception e) { }
        }
        // reset calls closeConnection, which sets closed and clears running. running and closed
        // must therefore be set after reset, or the new worker would start as already closed.
        postMode = false;
        reset();
        running = true;
        closed = false;
        // path is appended directly with no separator, so the caller supplies the "?" or "/".
        this.url = url + path;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Works like connect, except that url is stored as given for run to extend, payload is kept
     * for serialization, and exceptions from the busy wait are printed.
     */
    public final void connectWithPayload(String url, String payload)
    {
        if(this.connectStartTime == 0)
        {
            this.connectStartTime = System.currentTimeMillis();
        }

        if(running)
        {
            try
            {
                if((System.currentTimeMillis() - this.connectStartTime) > maxWaitMillis)
                {
                    this.connectStartTime = 0;

                    closeConnection();
                }

                synchronized(this)
                {
                    wait(50);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        this.connectStartTime = 0;
        Utils.log("CONNECT TO SERVER: " + url + "\t" + payload);
        if(worker != null)
        {
            try
            {
                worker.join();
            }
            catch(Exception e) { }
        }
        postMode = true;
        // Listeners are notified here before reset, and reset may notify them again through
        // closeConnection.
        WrapperRuntime.onConnectionStateChanged();
        reset();
        running = true;
        closed = false;
        this.url = url;
        this.payload = payload;

        worker = new Thread(this);
        worker.start();

        return;
    }

    /**
     * These flags are static, so they are shared by every instance. Each error code is reported at
     * most once until some listener's retry count is 0.
     */
    private static boolean writeErrorReported = false;
    private static boolean connectErrorReported = false;
    private static boolean readErrorReported = false;

    @Override
    public final void run()
    {
        // Without a URL, or without a payload for POST, the worker closes and exits before opening
        // anything.
        if(url == null)
        {
            closeConnection();
            running = false;
            return;
        }
        if(postMode && payload == null)
        {
            closeConnection();
            running = false;
            return;
        }
        try
        {
            // Covers a close that happened between starting the thread and this point.
            if(closed)
            {
                running = false;
                return;
            }
            if(postMode)
            {
                url += "/binary";
            }
            String connectUrl = url;
            Connection opened;
            if("android://sensorinfo_JSR256_acceleration".equals(connectUrl))
            {
                if(AccelerationSensorConnection.instance == null)
                {
                    AccelerationSensorConnection.instance = new AccelerationSensorConnection();
                }
                opened = AccelerationSensorConnection.instance;
            }
            else if(connectUrl.startsWith("sms:") || connectUrl.startsWith("sms:".toUpperCase()))
            {
                opened = new SmsConnection(connectUrl);
            }
            else if(connectUrl.startsWith("http://"))
            {
                opened = new HttpConnectionImpl(connectUrl, 3);
            }
            else if(connectUrl.startsWith("https://"))
            {
                opened = new HttpsConnectionImpl(connectUrl, 3);
            }
            else if(connectUrl.startsWith("socket://"))
            {
                opened = new SocketConnectionImpl(connectUrl);
            }
            else
            {
                opened = null;
            }
            // The chosen connection is used below as an HttpConnection. An unknown scheme leaves
            // it null, so the first request property below throws and the run ends through the
            // write error path.
            connection = (HttpConnection)opened;
        }
        catch(Exception e)
        {
            running = false;
            Utils.log("[Network]: (!) Failed on open HTTP connection!");
            Utils.log(Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            return;
        }

        if(this.listener != null)
        {
            Utils.log("[Retries]: " + this.listener.getRetryCount());

            // A retry count of 0 marks a new cycle, so each error code can be reported once again.
            if(this.listener.getRetryCount() == 0)
            {
                writeErrorReported = false;
                connectErrorReported = false;
                readErrorReported = false;
            }
        }

        try
        {
            // Every request asks the server to close the connection after the response.
            connection.setRequestProperty("Connection", "close");
            if(!postMode)
            {
                if(userAgent != null)
                {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // The JSON mimetype header goes only on GET requests whose URL contains the
                // assign_global_id path.
                if(url.contains("/assign_global_id/?"))
                {
                    connection.setRequestProperty("X-GL-mimetype", "json");
                }
            }
            if(postMode)
            {
                connection.setRequestMethod("POST");

                ByteArrayOutputStream binaryPayload = new ByteArrayOutputStream();
                // The events payload is serialized in full into memory, then compressed into a
                // second buffer.
                writePayload(new StreamWriter(binaryPayload), null);
                ByteArrayOutputStream payloadZip = new ByteArrayOutputStream();
                Utils.compress(binaryPayload, payloadZip);

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                StreamWriter writer = new StreamWriter(output);
                // The stream header is built from the SHA-1 of the compressed payload only.
                StreamHeader header = new StreamHeader(WrapperRuntime.sha1(payloadZip.toByteArray()));

                writer.writeTag(20);
                writer.writeTag(18);

                // A map of 7 entries keyed by the varints 0 to 6, each key followed by its value;
                // key 2 always carries the value 2.
                writer.writeVarInt(7, true);
                writer.writeVarInt(0, true);
                writer.writeString(header.sessionId);
                writer.writeVarInt(1, true);
                writer.writeVarInt(header.type, true);
                writer.writeVarInt(3, true);
                writer.writeString(header.sdkName);
                writer.writeVarInt(2, true);
                writer.writeVarInt(2, true);
                writer.writeVarInt(4, true);
                writer.writeString(header.appKey);
                writer.writeVarInt(5, true);
                writer.writeString(header.platform);
                writer.writeVarInt(6, true);
                writer.writeVarInt(header.flags, true);

                // The compressed payload follows the header directly, with no length prefix of its
                // own.
                output.write(payloadZip.toByteArray());

                byte[] data = output.toByteArray();

                // This SHA-1 covers the whole body, header plus compressed payload, unlike the
                // hash given to StreamHeader.
                connection.setRequestProperty("X-ETS-sha1", WrapperRuntime.sha1(data));
                connection.setRequestProperty("Content-Type", "application/gl-stream");
                int dataLen = data.length;
                connection.setRequestProperty("Content-Length", String.valueOf(dataLen));
                os = connection.openOutputStream();
                os.write(data, 0, dataLen);
                os.flush();
            }
            else
            {
                connection.setRequestMethod("GET");
            }
        }
        catch(Exception e)
        {
            running = false;
            Utils.log("[Network]: (!) Failed on writing outputstream!");
            e.printStackTrace();

            // Code 1403 covers every failure from setting headers through writing the body,
            // including a connection that could not be used.
            if(this.listener != null && !writeErrorReported)
            {
                writeErrorReported = true;
                this.listener.onError(1403, "[Network]: (!) Failed on writing outputstream!");
            }
            closeConnection();
            return;
        }

        //Read answer from server
        try
        {
            // Reading the status is where the request is actually sent and answered, so failures
            // here are reported as 1402, a connect error.
            responseCode = connection.getResponseCode();

            this.responseDate = connection.getDate();
            this.serverDelay = connection.getHeaderFieldInt("X-ETS-delay", 0);
        }
        catch(Exception e)
        {
            running = false;
            Utils.log("[Network]: (!) Failed on connecting to endpoint!");
            e.printStackTrace();
            Utils.log(Arrays.toString(e.getStackTrace()));

            if(this.listener != null && !connectErrorReported)
            {
                connectErrorReported = true;
                this.listener.onError(1402, "[Network]: (!) Failed on connecting to endpoint!");
            }
            closeConnection();
            return;
        }

        // Only 200 and 304 read a body, and the whole body text ends up in responseText.
        if(responseCode == 200 || responseCode == 304)
        {
            // A close while the status was being read ends the worker without reading the body.
            if(closed)
            {
                running = false;
                return;
            }

            try
            {
                synchronized(connection)
                {
                    is = connection.openInputStream();
                }
                Thread.yield();

                ByteArrayOutputStream answer_bos = new ByteArrayOutputStream();
                // The body is read in 16-byte chunks until end of stream, checking closed before
                // each read.
                byte answer_buf[] = new byte[16];
                int bytesRead = 0;
                while(bytesRead != -1)
                {
                    if(closed)
                    {
                        running = false;
                        return;
                    }
                    bytesRead = is.read(answer_buf, 0, 16);
                    //cant read more, everything already stored into byte array
                    if(bytesRead == -1)
                    {
                        break;
                    }

                    //write the stored data
                    answer_bos.write(answer_buf, 0, bytesRead);
                }
                // ByteArrayOutputStream.toString() decodes with the platform default charset.
                responseText = answer_bos.toString();
            }
            catch(Exception e)
            {
                running = false;
                Utils.log("[Network]: (!) Failed on reading content body!");
                e.printStackTrace();

                // After a read failure, responseText stays null unless the body was complete, and
                // responseCode still holds 200 or 304.
                if(this.listener != null && !readErrorReported)
                {
                    readErrorReported = true;
                    this.listener.onError(1409, "[Network]: (!) Failed on reading content body!");
                }
            }
            finally
            {
                // Runs on success as well, and it is what clears running after a good read.
                closeConnection();
            }
        }
        else
        {
            // Here responseText stays null, as cleared by reset, except for a GET 302, which stores
            // the Location header. responseCode still holds the status.
            if(!postMode)
            {
                if(responseCode == 302)
                {
                    try
                    {
                        responseText = connection.getHeaderField("Location");
                    }
                    catch(Exception e)
                    {
                        Utils.log("Cannot get redirect url");
                    }
                }
            }
            closeConnection();
            running = false;
            return;
        }

    }

}
