/*
 * Exercises KeyProvider through a ContentResolver under Robolectric, with setUp registering it
 * under AUTHORITY and making a built activity GameState.activity. The tests check several things:
 * that Pt's init leaves exactly one key row equal to keyData, that insert, update and delete by
 * _id each touch one row, that KeyInitTask overwrites an existing row instead of adding one, and
 * that any path other than /key is refused. The rows helper reads the key column in _id order.
 */
package com.solsatra.android.GAND.GloftGATP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.engine.app.GameState;

@RunWith(RobolectricTestRunner.class)
public class KeyProviderTest {
    private static final String AUTHORITY = "com.solsatra.android.GAND.GloftGATP.KeyProvider";
    private static final Uri KEY = Uri.parse("content://" + AUTHORITY + "/key");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(KeyProvider.class, AUTHORITY);
        GameState.activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = GameState.activity.getContentResolver();
    }

    @Test
    public void startStoresTheKeyAndTheProviderAnswersOnIt() throws Exception {
        Field instance = Pt.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh process: init() runs once per Pt
        Pt.getInstance().init();
        // The stored row may appear only after init returns, so the test polls every 100 ms for up
        // to 10 seconds before requiring exactly one row.
        long deadline = System.currentTimeMillis() + 10000;
        while (rows(null, null).length == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        byte[][] rows = rows(null, null);
        assertEquals(1, rows.length);
        assertArrayEquals(Pt.getInstance().keyData, rows[0]);
        assertEquals("vnd.android.cursor.dir/mt-key", resolver.getType(KEY));

        // insert returns the new row's URI, and its last segment is the _id used as the selection
        // argument for the update, the query and the delete.
        String[] id = {resolver.insert(KEY, values(new byte[] {1})).getLastPathSegment()};
        assertEquals(1, resolver.update(KEY, values(new byte[] {2}), "_id=?", id));
        assertArrayEquals(new byte[] {2}, rows("_id=?", id)[0]);
        assertEquals(1, resolver.delete(KEY, "_id=?", id));
        // Once the inserted row is deleted, only the row stored by init remains.
        assertEquals(1, rows(null, null).length);
    }

    @Test
    public void keyInitUpdatesTheRowThatIsThere() {
        resolver.insert(KEY, values(new byte[] {7}));
        // One row with the bytes {7} is present first; one row holding keyData afterwards shows
        // the task updated it rather than inserting another.
        new KeyInitTask(Pt.getInstance()).run();
        byte[][] rows = rows(null, null);
        assertEquals(1, rows.length);
        assertArrayEquals(Pt.getInstance().keyData, rows[0]);
    }

    @Test
    public void unknownUriIsRefused() {
        Uri other = Uri.parse("content://" + AUTHORITY + "/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, values(new byte[] {1})));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, values(new byte[] {1}), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
        // getType answers null for an unknown path rather than throwing, unlike the four data
        // calls above.
        assertEquals(null, resolver.getType(other));
    }

    private static ContentValues values(byte[] key) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        return values;
    }

    private byte[][] rows(String selection, String[] args) {
        // Only the key column is projected, so getBlob(0) reads it; try-with-resources closes the
        // cursor even when an assertion later fails.
        try (Cursor cursor = resolver.query(KEY, new String[] {"key"}, selection, args, "_id")) {
            byte[][] rows = new byte[cursor.getCount()][];
            // An empty cursor gives a zero-length array, which the polling loop treats as the key
            // not yet stored.
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = cursor.getBlob(0);
            }
            return rows;
        }
    }
}
