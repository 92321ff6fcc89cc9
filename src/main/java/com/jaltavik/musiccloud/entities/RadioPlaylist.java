/*
 * Holds one radio playlist entry as a Realm row: eight text fields, each with a getter and setter,
 * and no other logic.
 */
package com.jaltavik.musiccloud.entities;

import io.realm.RealmObject;

public class RadioPlaylist extends RealmObject {
    private String title;
    private String uid;
    private String artworkUrl;
    private String createAt;
    private String detailLink;
    private String webLink;
    /**
     * The count is stored as text, like every other field here.
     */
    private String count;
    private String subTitle;

    /**
     * Realm needs this no-argument constructor to create instances when reading rows.
     */
    public RadioPlaylist() {
    }

    /**
     * The arguments follow the alphabetical order of the field names, not the order in which the
     * fields are declared, so callers pass artworkUrl first and webLink last.
     */
    public RadioPlaylist(String artworkUrl, String count, String createAt, String detailLink, String subTitle, String title, String uid, String webLink) {
        this.artworkUrl = artworkUrl;
        this.count = count;
        this.createAt = createAt;
        this.detailLink = detailLink;
        this.subTitle = subTitle;
        this.title = title;
        this.uid = uid;
        this.webLink = webLink;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getDetailLink() {
        return detailLink;
    }

    public void setDetailLink(String detailLink) {
        this.detailLink = detailLink;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }
}
