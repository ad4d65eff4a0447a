package android.support.v4.content;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's storage-folders class (outside code, not part of this
 * project): the device's storage folders by name; "sdCard" is the external storage, absent when
 * it is not mounted.
 */
public final class b {
    public static Map<String, File> a() {
        Map<String, File> folders = new HashMap<String, File>();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            folders.put("sdCard", Environment.getExternalStorageDirectory());
        }
        return folders;
    }
}
