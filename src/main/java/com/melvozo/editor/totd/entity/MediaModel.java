/*
 * Carries one MediaStore entry between screens: the file's path and name, its size as a number and
 * as text, its MIME type, pixel size, kind flag and duration text. Parcelable writes and reads the
 * fields in one fixed order. Equality and hashing go by path alone, so a copy rebuilt from a
 * parcel still finds its original in lists, sets or maps.
 */
package com.melvozo.editor.totd.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvozo.editor.totd.util.MediaQueryUtils;

import java.util.Objects;

/**
 * One picture, video or audio file from MediaStore. Two models are equal when their paths are, so
 * a selection that went through an intent still matches the loaded list.
 */
public class MediaModel implements Parcelable {
    private String path;
    private String name;
    private long sizeV;
    private String size;
    private String mimeType;
    private int width;
    private int height;
    private int flag; // 0 图片, 1 声音, 2 视频
    private String duration; // mm:ss

    public MediaModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added on one side must go in at the
     * same place on the other, or every later field is read from the wrong bytes.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        sizeV = in.readLong();
        size = in.readString();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        flag = in.readInt();
        duration = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(sizeV);
        dest.writeString(size);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(flag);
        dest.writeString(duration);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two models whose paths are both null count as equal, because Objects.equals treats two
        // nulls as equal.
        return o instanceof MediaModel && Objects.equals(path, ((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null path hashes to 0.
        return Objects.hashCode(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSizeV(long sizeV) {
        this.sizeV = sizeV;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Takes milliseconds and keeps them as "mm:ss" text.
     */
    public void setDuration(long duration) {
        // Only the text form is stored, so getDuration cannot give the milliseconds back.
        this.duration = MediaQueryUtils.formatDuration(duration);
    }
}
