/*
 * Picks the page size from the build's app name: 100 items when the app_name string resource
 * equals "UxraPre", otherwise 20.
 */
package unnamed;

import android.content.Context;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.music.mp3cloud.R;

public class AppConfig {

    public static int getPageSize() {
        return isUxraBuild() ? 100 : 20;
    }

    public static boolean isUxraBuild() {
        boolean isUxraBuild = false;

        Context context = DataHolder.getAppContext();

        // With no app context yet, the build counts as not Uxra, so the page size is 20.
        if (context != null) {
            String appName = context.getString(R.string.app_name);
            isUxraBuild = appName.equals("UxraPre");
        }

        return isUxraBuild;
    }
}
