/*
 * Holds a single network-state constant.
 */
package unnamed;

public final class NetworkState {
    public static final int DISCONNECTED = 2;
}
