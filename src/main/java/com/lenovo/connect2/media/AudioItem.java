/*
 * Media item for an audio track that adds album, duration and artist as text to the base path,
 * size and name. The base checks run first. A null or empty album, duration or artist then throws
 * IllegalArgumentException, so all three getters return non-empty text.
 */
package com.lenovo.connect2.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class AudioItem extends MediaItem {
    private String album;
    private String duration;
    private String artist;
    
    public AudioItem(String id, String fullpath, long size, String name,
            String album, String duration, String artist) {
        super(id, fullpath, size, name);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(album));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(duration));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(artist));

        this.album = album;
        this.duration = duration;
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }
    
    public String getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }
}
