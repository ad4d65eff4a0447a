/*
 * Tests the device id and the event uploads against a local HTTP server started for each test,
 * through DeviceEndpoints' counters and last received body. The first run of TrackingTask asks for
 * an id, stores it in glot_gdid and uploads a launch event; the next run reads the id back without
 * asking. With the server down, the task retries and reports an error once. Further tests check id
 * validation, the id file, the byte encoding of StreamWriter and StreamSender, and closing a
 * hanging request. payloadOf checks the SHA-1 carried in the body's header map and inflates the
 * rest, so the asserts see the encoded events.
 */
package com.solsatra.android.GAND.GloftGATP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsatra.android.wrapper.WrapperRuntime;

import game.engine.app.GameState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.DeviceEndpoints;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its lifecycle so getFilesDir works;
        // GameState.activity points game code at the same activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameState.activity = activity;
        StubServer.start();
    }

    @Test
    public void firstStartGetsIdAndSendsLaunchNextStartReadsIdBack() throws Exception {
        // The counters are static and outlive each test, so the asserts compare differences.
        int asked = DeviceEndpoints.idRequests.get();
        int uploads = DeviceEndpoints.uploads.get();
        TrackingTask first = new TrackingTask(activity);
        first.run();
        assertTrue(GlobalDeviceIdManager.isValidGdid(first.manager.gdid));
        assertTrue(new File(activity.getFilesDir(), "glot_gdid").exists());
        // Exactly one id request; the second run makes none and reads the same id from the file.
        assertEquals(asked + 1, DeviceEndpoints.idRequests.get());
        // the stub accepts an upload only when X-ETS-sha1 matches its body
        assertEquals(uploads + 1, DeviceEndpoints.uploads.get());
        assertTrue(new String(payloadOf(DeviceEndpoints.lastUpload), StandardCharsets.UTF_8).contains("game_pid"));

        TrackingTask next = new TrackingTask(activity);
        next.run();
        assertEquals(first.manager.gdid, next.manager.gdid);
        assertEquals(asked + 1, DeviceEndpoints.idRequests.get());
    }

    @Test
    public void stubDownRetriesAndHearsConnectErrorOnce() throws Exception {
        StubServer.stop();
        int interval = NetworkSettings.resendInterval;
        // A zero interval keeps the retries from waiting; the finally restores it for other tests.
        NetworkSettings.resendInterval = 0;
        final List<Integer> codes = new ArrayList<Integer>();
        TrackingTask task = new TrackingTask(activity) {
            @Override
            public void onError(int code, String message) {
                codes.add(code);
            }
        };
        try {
            task.run();
        } finally {
            NetworkSettings.resendInterval = interval;
        }
        // The error code 1402 is heard once, even though the task tries maxAttempts times.
        assertEquals(Arrays.asList(1402), codes);
        assertEquals(NetworkSettings.maxAttempts, task.getRetryCount());
        assertEquals("", task.manager.gdid);
        assertFalse(new File(activity.getFilesDir(), "glot_gdid").exists());
    }

    @Test
    public void gdidCheckAndFileRoundTrip() throws Exception {
        // 20 digits pass; 21 digits, a letter, an empty string and null fail.
        assertTrue(GlobalDeviceIdManager.isValidGdid("12345678901234567890"));
        assertFalse(GlobalDeviceIdManager.isValidGdid("123456789012345678901"));
        assertFalse(GlobalDeviceIdManager.isValidGdid("12a4"));
        assertFalse(GlobalDeviceIdManager.isValidGdid(""));
        assertFalse(GlobalDeviceIdManager.isValidGdid(null));

        GlobalDeviceIdManager saved = new GlobalDeviceIdManager();
        saved.gdid = "9876543210";
        saved.saveGlobalDeviceIds();
        byte[] file = Files.readAllBytes(new File(activity.getFilesDir(), "glot_gdid").toPath());
        // The file does not hold the id as plain text, yet loading gives it back.
        assertNotEquals("9876543210", new String(file, StandardCharsets.UTF_8));
        GlobalDeviceIdManager loaded = new GlobalDeviceIdManager();
        assertTrue(loaded.loadGlobalDeviceIds());
        assertEquals("9876543210", loaded.gdid);
    }

    @Test
    public void floatAndDoubleInNetworkByteOrder() {
        // The constructor sets the static StreamWriter.output that the writes below use.
        new StreamWriter(new ByteArrayOutputStream());
        ByteArrayOutputStream out = (ByteArrayOutputStream) StreamWriter.output;
        FieldHeader header = new FieldHeader();
        header.type = 5;
        header.size = 4;
        StreamWriter.writeHeader(StreamWriter.encodeHeader(header));
        StreamWriter.writeFloat(1.5f, StreamWriter.output);
        StreamWriter.writeDouble(-2.0, StreamWriter.output);
        // After the header byte come 1.5f as IEEE 754 bits 3F C0 00 00 and -2.0 as C0 00 00 00 00
        // 00 00 00, both big-endian.
        assertArrayEquals(bytes(0x65, 0x3F, 0xC0, 0, 0, 0xC0, 0, 0, 0, 0, 0, 0, 0), out.toByteArray());
    }

    @Test
    public void nestedEventsWithDoubleAndEncryptedField() throws Exception {
        StreamSender sender = new StreamSender();
        sender.connectWithPayload("http://localhost:18080",
                "{\"events\":[{\"type\":7,\"data\":{\"screen_to\":\"menu\",\"rate\":0.25,\"dim_info\":\"ab\"}}]}");
        Thread worker = sender.worker;
        // The upload runs on a worker thread if one was started; joining it makes the response
        // fields final.
        if (worker != null) {
            worker.join();
        }
        assertEquals(200, sender.responseCode);
        assertTrue(sender.responseDate > 0);
        // The field rate, 0.25, appears as the double bits 3F D0 followed by six zero bytes.
        byte[] expected = bytes(0x13, 0x12, 1, 3, 6, "events", 0x12, 1,
                2, 0x12, 2, 3, 4, "type", 1, 14, 3, 4, "data", 0x12, 3,
                3, 9, "screen_to", 3, 4, "menu",
                3, 4, "rate", 0x90, 0x3F, 0xD0, 0, 0, 0, 0, 0, 0,
                // "ab" XORed with the key's "Gl"
                3, 8, "dim_info", 0x71, 0, 0, 0, 2, 'a' ^ 'G', 'b' ^ 'l');
        assertArrayEquals(expected, payloadOf(DeviceEndpoints.lastUpload));
    }

    @Test
    public void aRequestClosedWhileItHangsEndsBeforeTheNextOneStarts() throws Exception {
        // The latch tells the test that the first request has reached getRetryCount, where it
        // sleeps for a second.
        final CountDownLatch asked = new CountDownLatch(1);
        StreamSender sender = new StreamSender(new RetryListener() {
            public int getRetryCount() {
                // The first request hangs here for a second.
                if (asked.getCount() > 0) {
                    asked.countDown();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return 1;
            }

            public void onError(int code, String message) {
            }
        });
        sender.connect("http://localhost:18080", "/marketing?game=A&lang=en");
        Thread first = sender.worker;
        asked.await();
        // As connect does once a request has run too long.
        sender.closeConnection();
        sender.connect("http://localhost:18080", "/marketing?game=B&lang=en");
        // By the time the second connect returns, the first worker has ended.
        assertFalse(first.isAlive());
        Thread second = sender.worker;
        if (second != null) {
            second.join();
        }
        assertEquals(200, sender.responseCode);
        // The answer is for game B, so it came from the second request and not the first.
        assertTrue(sender.responseText, sender.responseText.endsWith("/site/B/en\"}"));
    }

    /** Skips the stream header map (its key 0 is the SHA-1 of the rest) and inflates the rest. */
    private static byte[] payloadOf(byte[] body) throws Exception {
        // Three leading bytes are skipped, then the seven header keys are read: for keys 0, 3, 4
        // and 5 the length sits one byte past the key and the value follows it; any other key
        // takes one byte.
        int p = 3;
        String sha1 = null;
        for (int key = 0; key < 7; key++) {
            int k = body[p++];
            if (k == 0 || k == 3 || k == 4 || k == 5) {
                int length = body[p + 1];
                if (k == 0) {
                    sha1 = new String(body, p + 2, length, StandardCharsets.US_ASCII);
                }
                p += 2 + length;
            } else {
                p++;
            }
        }
        byte[] zip = Arrays.copyOfRange(body, p, body.length);
        // Key 0's value must be the SHA-1 of the compressed rest of the body.
        assertEquals(WrapperRuntime.sha1(zip), sha1);
        Inflater inflater = new Inflater();
        inflater.setInput(zip);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!inflater.finished()) {
            out.write(buf, 0, inflater.inflate(buf));
        }
        return out.toByteArray();
    }

    /**
     * Strings go in as their UTF-8 bytes and ints as one byte each; write keeps only the low 8
     * bits, so 0xC0 stays one byte.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
