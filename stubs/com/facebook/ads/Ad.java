// Stand-in for Facebook Audience Network's Ad (com.facebook.ads, FAN 5.1.0 signatures).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
