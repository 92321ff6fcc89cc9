/*
 * Callback for the key/value pairs that IcyInputStream parses.
 */
package unnamed;

/**
 * Receives each key/value pair of an ICY metadata block, e.g. StreamTitle.
 */
public interface MetadataListener {
    /**
     * Called inside IcyInputStream.read on the reading thread, once per pair in block order; the
     * value may be empty.
     */
    void onMetadata(String key, String value);
}
