/*
 * Stores a string key with an integer index as a Realm record, with static helpers that find a
 * record by index, fetch all records or count them. Reads and writes pass through the
 * realmGet$/realmSet$ accessors, which a Realm proxy subclass overrides to work on the stored row.
 * Of the two setters, only setSoundCloudKey opens and commits its own write transaction.
 */
package com.jaltavik.musiccloud.entities;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_jaltavik_musiccloud_entities_SoundCloudKeyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import unnamed.PlaylistRepository;

public class SoundCloudKey extends RealmObject implements com_jaltavik_musiccloud_entities_SoundCloudKeyRealmProxyInterface {
    public SoundCloudKey() {
        // Only a proxy instance gets its object context injected; a plain new instance skips this
        // and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public SoundCloudKey(String key, int index) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$soundCloudKey(key);
        realmSet$keyIndex(index);
    }

    /**
     * Queries the default Realm rather than the repository's instance, and returns the first
     * record whose keyIndex equals index, or null when no record matches.
     */
    public static SoundCloudKey FindByIndex(int index) {
        RealmResults<SoundCloudKey> keys = Realm.getDefaultInstance().where(SoundCloudKey.class).equalTo(
                "keyIndex", index).findAll();

        if (keys.size() > 0) {
            return keys.get(0);
        } else {
            return null;
        }
    }

    /**
     * Unlike FindByIndex, this and GetTotal read from the Realm held by the existing
     * PlaylistRepository.
     */
    public static RealmResults<SoundCloudKey> GetAllKeys() {
        Realm realm = PlaylistRepository.getExistingInstance().getRealm();
        return realm.where(SoundCloudKey.class).findAll();
    }

    public static Long GetTotal() {
        Realm realm = PlaylistRepository.getExistingInstance().getRealm();
        return realm.where(SoundCloudKey.class).count();
    }

    /*region GETTERS/SETTERS*/

    public int getKeyIndex() {
        return realmGet$keyIndex();
    }

    /**
     * Opens no transaction, so on a managed object the caller must already be inside a write
     * transaction.
     */
    public void setKeyIndex(int value) {
        realmSet$keyIndex(value);
    }

    public String getSoundCloudKey() {
        return realmGet$soundCloudKey();
    }

    /**
     * Must not be called while a transaction is already open on the repository Realm, since it
     * begins its own.
     */
    public void setSoundCloudKey(String value) {
        Realm realm = PlaylistRepository.getExistingInstance().getRealm();

        // Begin Transaction
        realm.beginTransaction();
        realmSet$soundCloudKey(value);

        // Commit Transaction
        realm.commitTransaction();
    }

    /*endregion*/

    /*region REALM TABLE COLUMNS*/

    private String soundCloudKey;
    private int keyIndex;

    @Override
    public int realmGet$keyIndex() {
        return keyIndex;
    }

    @Override
    public String realmGet$soundCloudKey() {
        return soundCloudKey;
    }

    @Override
    public void realmSet$keyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    @Override
    public void realmSet$soundCloudKey(String soundCloudKey) {
        this.soundCloudKey = soundCloudKey;
    }

    /*end region*/
}
