/*
 * Picks the image cache directory and creates it if absent. It uses a LazyList folder on external
 * storage when that is mounted, or else the app's private cache directory.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;

    public FileCache(Context context) {
        if (Environment.getExternalStorageState().equals("mounted")) {
            this.cacheDir = new File(Environment.getExternalStorageDirectory(), "LazyList");
        } else {
            this.cacheDir = context.getCacheDir();
        }
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
    }

    public File fileFor(String key) {
        // Files are named by the key's hash code, so keys with equal hash codes share one file.
        return new File(this.cacheDir,String.valueOf(key.hashCode()));
    }
}
