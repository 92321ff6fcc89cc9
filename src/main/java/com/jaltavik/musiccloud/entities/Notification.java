/*
 * Stores app notifications as Realm objects and looks them up by uid, or by type together with the
 * running app's version name. The static helpers all query the Realm from
 * PlaylistRepository.getExistingInstance(). Instances hold the notification text, link, type, a
 * used flag and an optional song.
 */
package com.jaltavik.musiccloud.entities;

import com.jaltavik.musiccloud.appdata.DataHolder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.List;

import unnamed.PlaylistRepository;

public class Notification extends RealmObject {

    public Notification() {
    }

    public Notification(String title, String message, String url, String actionButtonName, String type, String version,
                        String uid, String lastModified) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.actionButtonName = actionButtonName;
        this.type = type;
        this.version = version;
        this.uid = uid;
        this.lastModified = lastModified;
        // New notifications start unused; setIsUsed changes that.
        this.isUsed = false;
    }


    /**
     * Deletes every stored notification whose uid appears in the given list; the list entries only
     * supply the uids. Realm allows deleteAllFromRealm only inside a write transaction, so the
     * caller must already have one open.
     */
    public static void DeleteRemovedNotifications(List<Notification> listNotification) {
        String[] uids = new String[listNotification.size()];
        for (int i = 0; i < listNotification.size(); i++) {
            uids[i] = listNotification.get(i).getUid();
        }
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        RealmResults<Notification> notificationList = db.where(Notification.class).in("uid", uids).findAll();
        notificationList.deleteAllFromRealm();
    }

    /**
     * Returns the first stored notification with this uid, or null if there is none.
     */
    public static Notification FindNotificationByUid(String uid) {
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        RealmResults<Notification> foundNotifications = db.where(Notification.class).equalTo("uid", uid).findAll();
        return foundNotifications.size() > 0 ? foundNotifications.get(0) : null;
    }

    /**
     * Only a Block notification whose version equals the running app's exact version name matches,
     * so entries for other versions are ignored. Returns the first match or null.
     */
    public static Notification GetBlockNotification() {
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        RealmResults<Notification> foundNotifications = db.where(Notification.class).equalTo("type", "Block").equalTo("version", DataHolder.getAppVersionName(DataHolder.getAppContext())).findAll();
        return foundNotifications.size() > 0 ? foundNotifications.get(0) : null;
    }

    /**
     * Same lookup as GetBlockNotification, but for type Update.
     */
    public static Notification GetUpdateNotification() {
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        RealmResults<Notification> foundNotifications = db.where(Notification.class).equalTo("type", "Update").equalTo("version", DataHolder.getAppVersionName(DataHolder.getAppContext())).findAll();
        return foundNotifications.size() > 0 ? foundNotifications.get(0) : null;
    }

    public String getActionButtonName() {
        return actionButtonName;
    }

    /**
     * Removes each run of characters other than digits, '-' and '?', so "v1.2-3" becomes "12-3".
     */
    public String getLastModified() {
        return lastModified.replaceAll("[^-?0-9]+", "");
    }

    public String getMessage() {
        return message;
    }

    public Song getSong() {
        return song;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    private String uid;
    private String title;
    private String message;
    private String actionButtonName;
    private String url;
    private String type;
    private String version;
    private String lastModified;
    private boolean isUsed;

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setActionButtonName(String actionButtonName) {
        this.actionButtonName = actionButtonName;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }


    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Package-private, unlike the other fields; getSong and setSong give public access to it.
     */
    Song song;

}
