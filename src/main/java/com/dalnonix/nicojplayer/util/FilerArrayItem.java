/*
 * One row of the file list. It has getters only, so a row is built once with all its lines and the
 * File it stands for.
 */
package com.dalnonix.nicojplayer.util;

import java.io.File;

/**
 * One row of the file list: icon resource (0 for none), name, comment and info lines, and the
 * file itself.
 */
public class FilerArrayItem {
    private int iconResource;
    private String text;
    private String comment;
    private String info;
    private File file;

    /**
     * The values are kept exactly as passed; nothing is checked or copied here.
     */
    public FilerArrayItem(int iconResource, String text, String comment, String info, File file) {
        this.iconResource = iconResource;
        this.text = text;
        this.comment = comment;
        this.info = info;
        this.file = file;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getText() {
        return text;
    }

    public String getComment() {
        return comment;
    }

    public String getInfo() {
        return info;
    }

    public File getFile() {
        return file;
    }
}
