package com.lenovo.connect2.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * TEST FIXTURE, not part of the app: the device's media store under Robolectric, a provider for
 * MediaStore's authority over one in-memory table of media rows whose _data are real files. It
 * answers queries of the audio, image and video collections as given (projection, selection, sort).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, _size INTEGER,"
                + " title TEXT, album TEXT, artist TEXT, duration TEXT, is_music INTEGER, bucket_display_name TEXT,"
                + " height TEXT, width TEXT, resolution TEXT, poster TEXT)");
        return true;
    }

    /** Adds the file to a collection as the media scanner would; columns (name, value) override. Returns its _id. */
    public String scan(Uri collection, File file, String... columns) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.Audio.AudioColumns.ALBUM, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, "<unknown>");
        values.put(MediaStore.MediaColumns.DURATION, "1000");
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        for (int i = 0; i < columns.length; i += 2) {
            values.put(columns[i], columns[i + 1]);
        }
        return insert(collection, values).getLastPathSegment();
    }

    /**
     * Makes the 96x96 micro thumbnail of a row's image (a video's: of its "poster" frame), which
     * Robolectric's MediaStore.Images/Video.Thumbnails.getThumbnail hand out from then on.
     */
    public void makeThumbnail(String id) {
        String image = DatabaseUtils.stringForQuery(db, "SELECT ifnull(poster, _data) FROM files WHERE _id = ?", new String[] {id});
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image), 96, 96, true));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = DatabaseUtils.concatenateWhere("media_type = ?", selection);
        String[] args = DatabaseUtils.appendSelectionArgs(new String[] {mediaType(uri)},
                selectionArgs != null ? selectionArgs : new String[0]);
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    /** MediaStore's media type of content://media/external/{images,audio,video}/...: 1, 2, 3. */
    private static String mediaType(Uri uri) {
        return String.valueOf(Arrays.asList("images", "audio", "video").indexOf(uri.getPathSegments().get(1)) + 1);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
