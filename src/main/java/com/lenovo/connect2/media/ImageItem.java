/*
 * Media item for an image that adds an album name plus height and width as text. Only the album
 * must be non-empty; height and width are stored as given and may be null or empty.
 */
package com.lenovo.connect2.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class ImageItem extends MediaItem {

    private String album;
    private String height;
    private String width;

    public ImageItem(String id, String fullpath, long size, String name,
            String album, String height, String width) {
        super(id, fullpath, size, name);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(album));

        this.album = album;
        this.height = height;
        this.width = width;
    }

    public String getAlbumName() {
        return album;
    }

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }
}
