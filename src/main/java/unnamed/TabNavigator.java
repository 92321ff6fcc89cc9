/*
 * Shows one tab fragment at a time in R.id.content and adds each swap to the back stack under its
 * tag.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.music.mp3cloud.R;

public class TabNavigator {

    private final FragmentManager fragmentHost;
    private Fragment currentFragment;

    public TabNavigator(FragmentManager fragmentHost) {
        this.fragmentHost = fragmentHost;
    }

    public void navigateTo(Fragment fragment, String fragmentTag) {
        // Fragments are compared by identity, so a new instance of the same tab still triggers a
        // replace.
        if (currentFragment != fragment) {
            Log.d("NavigationManager", "Navigating to tab fragment: " + fragment);
            fragmentHost
                    .beginTransaction()
                    .replace(R.id.content, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
            currentFragment = fragment;
        }
    }
}
