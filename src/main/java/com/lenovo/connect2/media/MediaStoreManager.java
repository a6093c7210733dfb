/*
 * Reads audio, image and video rows from the Android media store into item objects, and lists the
 * entries below a configured default directory. Each getAll method queries external content with a
 * fixed column projection and reads the columns by position. It skips rows whose path is not an
 * existing regular file, and it returns null instead of a list when the query gives no cursor or
 * anything throws. getMediaItemById and getThumbnailById choose the media kind by a type byte and
 * build on these queries or on media store thumbnails. getAllItemsByPath refuses client paths that
 * resolve outside the default directory.
 */
package com.lenovo.connect2.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.DirectoryItem;
import com.lenovo.connect2.core.FileItem;
import com.lenovo.connect2.core.Item;
import com.lenovo.connect2.util.DirectoryHelper;
import com.lenovo.connect2.util.FileNameHelper;
import com.lenovo.connect2.util.HandleFileFilter;
import com.lenovo.connect2.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class MediaStoreManager {
    @Pref
    Config_ config;

    /**
     * getAllAudios reads these by index: 0 id, 1 path, 3 title as name, 4 album, 5 duration, 6
     * artist. The item size comes from the file on disk, so reordering this array breaks the
     * mapping.
     */
    private static final String[] audioProjection = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST };


    /**
     * getAllImages reads by index: 0 id, 1 path, 3 title, 4 bucket display name as album, 5
     * height, 6 width.
     */
    private static final String[] imageProjection = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH };

    /**
     * getAllVideos reads by index: 0 id, 1 path, 3 title, 4 bucket display name as album, 5
     * duration, 6 resolution.
     */
    private static final String[] videoProjection = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION };

    private static final String TAG = "MediaStoreManager";
    private ContentResolver resolver;
    private Context context;

    /**
     * A null context throws NullPointerException. The resolver is fetched once here and reused for
     * every query.
     */
    public MediaStoreManager(Context context) {
        resolver = Preconditions.checkNotNull(context).getContentResolver();
        this.context = context;
    }

    /**
     * Returns only rows flagged as music. No sort order is requested, so the list keeps the
     * provider's order.
     */
    public List<AudioItem> getAllAudios() {
        Cursor audioCursor = null;
        List<AudioItem> list =null;
        try {
            audioCursor = resolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    audioProjection, MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                    null, null);

            if(audioCursor != null){
                list = new LinkedList<AudioItem>();
                while (audioCursor.moveToNext()) {
                    String id = audioCursor.getString(0);
                    String path = audioCursor.getString(1);
                    File file = new File(path);
                    // Rows whose path is missing, or that name a directory, are left out; the size
                    // passed on is the file's current length.
                    if(file != null && file.isFile()){
                        String name = audioCursor.getString(3);
                        String album = audioCursor.getString(4);
                        String duration = audioCursor.getString(5);
                        String artist = audioCursor.getString(6);
                        
                        AudioItem item = new AudioItem(id, path, file.length(), name,
                                album, duration, artist);
                        
                        list.add(item);
                    }
                }
        }
        } catch (Exception e) {
            // Any exception discards the rows already read, including an AudioItem constructor
            // rejecting an empty album, duration or artist in a single row. The caller then gets
            // null, not a partial list.
            e.printStackTrace();
            list = null;
        }finally{
            // The cursor is closed on success, on failure and on an empty result alike.
            if (audioCursor != null)
            audioCursor.close();
        }

        return list;
    }

    /**
     * Follows the same flow as getAllAudios, but with no selection, so every image row is
     * considered. A failure while closing the cursor is swallowed.
     */
    public List<ImageItem> getAllImages() {
        Cursor imageCursor = null;
        List<ImageItem> list = null;
        try {
            imageCursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection, null, null, null);

            if(imageCursor != null){
                list = new LinkedList<ImageItem>();
            while (imageCursor.moveToNext()) {
                String id = imageCursor.getString(0);
                String path = imageCursor.getString(1);
                File file = new File(path);
                if(file != null && file.isFile()){
                    String name = imageCursor.getString(3);
                    String album = imageCursor.getString(4);
                    String height = imageCursor.getString(5);
                    String width = imageCursor.getString(6);
                    
                ImageItem item = new ImageItem(id, path, file.length(), name, album,
                        height, width);
                
                list.add(item);
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
            // One row with an empty bucket name makes ImageItem throw, and the whole result
            // becomes null.
            list = null;
        }finally{
            if (imageCursor != null) {
                try {
                    imageCursor.close();
                } catch (Exception e) {
                }
            }
        }

        return list;
    }

    /**
     * Follows the same flow as getAllImages over all video rows. A failure while closing the
     * cursor is swallowed here too.
     */
    public List<VideoItem> getAllVideos() {
        Cursor videoCursor = null;
        List<VideoItem> list = null;
        try {
            videoCursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoProjection, null, null, null);

            if(videoCursor != null){
                list= new LinkedList<VideoItem>();
            while (videoCursor.moveToNext()) {
                String id = videoCursor.getString(0);
                String path = videoCursor.getString(1);
                File file = new File(path);
                if(file != null && file.isFile()){
                    String name = videoCursor.getString(3);
                    String album = videoCursor.getString(4);
                    String duration = videoCursor.getString(5);
                    String resolution = videoCursor.getString(6);  
                    
                    VideoItem item = new VideoItem(id, path, file.length(), name, album,
                        duration, resolution);
                    list.add(item);
                }
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
        // One row with an empty bucket name makes VideoItem throw, and the whole result becomes
        // null.
        list = null;
    }finally{
        if (videoCursor != null) {
            try {
                videoCursor.close();
            } catch (Exception e) {
            }
        }
        }

        return list;
    }

    

    /**
     * Lists the direct subdirectories first and the files after them, either of the default
     * directory or of the given path joined onto it. A null or empty path lists the default
     * directory itself.
     */
    public List<Item> getAllItemsByPath(String path) {
        String baseDir = config.defaultDirectory().get();
        String defaultDir = baseDir;
        if (path != null && path.length() > 0) {
            defaultDir = Path.combine(defaultDir,
                    FileNameHelper.TransferWindowsSeparatorToJavaSeparator(path));
        }

        List<Item> list = new LinkedList<Item>();

        File curRootDirectory = new File(defaultDir);
        // Containment is checked only when a path was given. For example, a path such as ../other
        // that resolves outside the base returns an empty list rather than that directory's
        // contents.
        if (path != null && path.length() > 0
                && !isInsideDirectory(new File(baseDir), curRootDirectory)) {
            return list;
        }

        // listFiles returns null when the directory does not exist or is not a directory. Each
        // loop below is then skipped, and the list stays empty.
        File[] subFiles = curRootDirectory.listFiles(new HandleFileFilter(false));
        File[] subDirs = curRootDirectory.listFiles(new HandleFileFilter(true));
        DirectoryItem diritem = null;
        if (subDirs != null) {
            for (File f : subDirs) {
                diritem = new DirectoryItem(context, f.getAbsolutePath());
                diritem.setLength(DirectoryHelper.Length(f));

                list.add(diritem);
            }
        }
        FileItem fileitem = null;
        if (subFiles != null) {
            for (File f : subFiles) {
                fileitem = new FileItem(context, f.getAbsolutePath());
                fileitem.setLength(f.length());

                list.add(fileitem);
            }
        }

        return list;
    }
    
    /**
     * Canonical paths resolve dot segments and symbolic links before the comparison. The trailing
     * separator keeps sibling names from matching: with base /data/a the prefix is /data/a/, so
     * /data/ab gives false, while /data/a and /data/a/x give true. An IOException while resolving
     * gives false.
     */
    public static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Type 1 loads audio, 2 images and 3 videos, and any other value leaves the list empty. The
     * chosen library is loaded in full, and each item whose id equals an entry in ids is kept. A
     * failed query that returns null gives an empty result. A duplicate id in ids adds the same
     * item twice, so the result may hold repeats.
     */
    public List<MediaItem> getMediaItemById(List<String> ids, byte type) {

        List<MediaItem> retList=new LinkedList<MediaItem>();
        List<? extends MediaItem> list=new LinkedList<MediaItem>();
        // type: 1 = audio, 2 = image, 3 = video
        switch (type) {
        case 1:
            list = getAllAudios();
            break;
        case 2:
            list = getAllImages();
            break;
        case 3:
            list =  getAllVideos();            
            break;
        }
        
        if(list != null){
            
            for (MediaItem mediaItem : list) {
                for(String id : ids){
                    if(mediaItem.getId().equals(id)){                    
                        retList.add(mediaItem);                 
                    }
                }
            }
        }
        
        return retList;
    }

    /**
     * Returns the micro-size thumbnail compressed to JPEG at quality 90, or null when the store
     * yields no bitmap. Any type other than 2 (image) or 3 (video) throws IllegalArgumentException
     * before the store is queried.
     */
    public byte[] getThumbnailById(long id, byte type) {
        // type: 2 = image, 3 = video
        Preconditions.checkArgument(type == 2
                || type == 3);

        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
        Bitmap thumbnail = null;

        switch (type) {
        case 2:
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
            break;
        case 3:
            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
            break;
        }

        byte[] bytes = null;
        if (thumbnail != null) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
            bytes = thumbnailStream.toByteArray();
        }

        return bytes;
    }
}
