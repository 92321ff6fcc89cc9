/*
 * Wraps one private shared-preferences file holding integer permission and ad settings plus two
 * string placement ids, with a getter and a setter per key. Each setter writes with commit, so it
 * blocks until the write finishes. A getter returns a fixed default when its key was never
 * written: 0 for permission and countSearchClicked, 2 for adsSearchClicked, and 3 for
 * bannerAdsShow and admobEnable.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private SharedPreferences prefs;

    /**
     * Every instance opens the same file name, so a value written through one instance can be read
     * through any other.
     */
    public Preferences(Context context){
       prefs = context.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE);
    }
    public void setPermission(int permission) {
        prefs.edit().putInt("permission", permission).commit();
    }
    public int getPermission() {
        return prefs.getInt("permission", 0);
    }

    public void setAdsSearchClicked(int adsSearchClicked) {
        prefs.edit().putInt("adsSearchClicked", adsSearchClicked).commit();
    }
    public int getAdsSearchClicked() {
        return prefs.getInt("adsSearchClicked", 2);
    }

    public void setCountSearchClicked(int countSearchClicked) {
        prefs.edit().putInt("countSearchClicked", countSearchClicked).commit();
    }
    public int getCountSearchClicked() {
        return prefs.getInt("countSearchClicked", 0);
    }

    public void setBannerAdsShow(int banner) {
        prefs.edit().putInt("bannerAdsShow", banner).commit();
    }
    public int getBannerAdsShow() {
        return prefs.getInt("bannerAdsShow", 3);
    }

    public void setAdmobEnable(int admobEnable) {
        prefs.edit().putInt("admobEnable", admobEnable).commit();
    }
    public int getAdmobEnable() {
        return prefs.getInt("admobEnable", 3);
    }

    public void setFbint(String fbint) {
        prefs.edit().putString("fbint", fbint).commit();
    }
    public String getFbint() {
        return prefs.getString("fbint", "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
    }

    public void setFbban(String fbban) {
        prefs.edit().putString("fbban", fbban).commit();
    }
    public String getFbban() {
        return prefs.getString("fbban", "YOUR_FB_BANNER_PLACEMENT_ID");
    }

}
