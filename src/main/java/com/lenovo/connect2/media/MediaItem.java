/*
 * Base record for a media file: an optional id, its full path, its size in bytes and its display
 * name. Both constructors throw IllegalArgumentException unless the path and name are non-empty
 * and the size is zero or more. Only the id may be null, and the three-argument constructor always
 * passes null for it.
 */
package com.lenovo.connect2.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class MediaItem {
    private String id;
    private String fullpath;
    private long size;
    private String name;

    public MediaItem(String fullpath, long size, String name) {
        this(null, fullpath, size, name);
    }

    public MediaItem(String id, String fullpath, long size, String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fullpath));
        Preconditions.checkArgument(size >= 0);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        this.id = id;
        this.fullpath = fullpath;
        this.size = size;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getFullpath() {
        return fullpath;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

}
