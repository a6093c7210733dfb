/*
 * Media item for a video that adds an album name, a duration and a resolution as text. Only the
 * album is checked to be non-empty; duration and resolution are stored as given and may be null.
 */
package com.lenovo.connect2.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class VideoItem extends MediaItem {

    private String album;
    private String duration;
    private String resolution;    

    public VideoItem(String id, String fullpath, long size, String name,
            String album, String duration, String resolution) {
        super(id, fullpath, size, name);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(album));
        
        this.album = album;
        this.duration = duration;
        this.resolution = resolution;
    }

    public String getAlbumName(){
        return album;
    }
    
    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
    
    
}
