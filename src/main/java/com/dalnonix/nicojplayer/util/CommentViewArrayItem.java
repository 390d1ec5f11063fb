/*
 * Holds the values one comment row shows. Everything is set in the constructor, and only the text,
 * colour and NG type can change later, so a row can be restyled or re-flagged in place.
 */
package com.dalnonix.nicojplayer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the comment list. The date is in seconds and shown as HH:mm:ss. NG type 0 is a
 * plain comment, 1 an NG word hit and 2 an NG ID hit.
 */
public class CommentViewArrayItem {
    private String text;
    private long date;
    private int color;
    private int size;
    private int pos;
    private String userId;
    private int ngType;

    public CommentViewArrayItem(String text, long date, int color, int size, int pos, String userId, int ngType) {
        this.text = text;
        this.date = date;
        this.color = color;
        this.size = size;
        this.pos = pos;
        this.userId = userId;
        this.ngType = ngType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        // Seconds become milliseconds and are formatted in the device's default time zone, with a
        // new formatter on each call; in UTC, 90061 gives 01:01:01, because whole days drop out.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(date * 1000));
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public int getPos() {
        return pos;
    }

    public String getUserId() {
        return userId;
    }

    public int getNgType() {
        return ngType;
    }

    public void setNgType(int ngType) {
        this.ngType = ngType;
    }
}
