// Stand-in for the accessor interface that Realm's annotation processor generates for SoundCloudKey.
package io.realm;

public interface com_jaltavik_musiccloud_entities_SoundCloudKeyRealmProxyInterface {
    int realmGet$keyIndex();

    String realmGet$soundCloudKey();

    void realmSet$keyIndex(int value);

    void realmSet$soundCloudKey(String value);
}
