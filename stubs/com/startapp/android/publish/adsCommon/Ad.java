// Stand-in for StartApp's Ad.
package com.startapp.android.publish.adsCommon;

public class Ad {
    String errorMessage;

    Ad() {
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
