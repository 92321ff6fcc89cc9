/*
 * Stores one search query in Realm with the time it was last searched, and orders items by that
 * time, oldest first.
 */
package com.jaltavik.musiccloud.entities;

import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("unused")
public class SearchHistoryItem extends RealmObject implements Comparable<SearchHistoryItem> {

    private Long id;
    private String text;
    private Date date;

    /**
     * Realm needs a public no-argument constructor to create instances; it leaves the date null.
     */
    @SuppressWarnings("unused")
    public SearchHistoryItem() {
    }

    @SuppressWarnings("unused")
    public SearchHistoryItem(String text) {
        this.text = text;
        date = Calendar.getInstance().getTime();
    }

    @Override
    public int compareTo(SearchHistoryItem another) {
        // Both items need a non-null date, so one from the no-argument constructor must call
        // updateDate first.
        return getDate().compareTo(another.getDate());
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    /**
     * Resets the time to now, so a repeated search sorts as the newest.
     */
    public void updateDate() {
        this.date = Calendar.getInstance().getTime();
    }
}
