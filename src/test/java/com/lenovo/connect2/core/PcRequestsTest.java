/*
 * Drives a paired session from the PC side to check how the phone answers PC requests. Each test
 * first puts files on the Robolectric phone's storage or media store. It then has the pc send a
 * request, or has the phone's core send items, and waits for the reply message or for the bytes to
 * land in pc.getFolder(). The helpers count, items and phoneInfo each pair one request with a take
 * of its reply type, and take fails the test if no reply arrives within WAIT. pair runs before
 * every test and close after it, so each test starts with a newly registered media store and a new
 * pairing.
 */
package com.lenovo.connect2.core;

import static com.lenovo.connect2.PairedSession.await;
import static com.lenovo.connect2.message.impl.BrowseMessage.TYPE_AUDIO;
import static com.lenovo.connect2.message.impl.BrowseMessage.TYPE_FILES;
import static com.lenovo.connect2.message.impl.BrowseMessage.TYPE_IMAGE;
import static com.lenovo.connect2.message.impl.BrowseMessage.TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lenovo.connect2.PairedSession;
import com.lenovo.connect2.media.MediaStoreProvider;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.message.impl.AutoSyncMessage;
import com.lenovo.connect2.message.impl.BrowseCountResultMessage;
import com.lenovo.connect2.message.impl.BrowseItemResultMessage;
import com.lenovo.connect2.message.impl.FileDataMessage;
import com.lenovo.connect2.message.impl.FileListMessage;
import com.lenovo.connect2.message.impl.PhoneInfoMessage;
import com.lenovo.connect2.message.impl.ThumbnailMessage;
import com.lenovo.connect2.message.impl.TransferErrorMessage;
import com.lenovo.connect2.stub.PcStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The PC's requests on a paired phone, answered from the phone's files and media store (jobs 10
 * to 15): browse, pull and thumbnails, auto sync, phone info, remove, and CoreContext.send.
 */
@RunWith(RobolectricTestRunner.class)
public class PcRequestsTest {
    /**
     * Wait handed to pc.take for each reply; if it returns null, take fails the test and names the
     * message type it was waiting for.
     */
    private static final long WAIT = 15000;
    /**
     * Content URIs that pick the media table each scan writes to; they line up with the
     * TYPE_AUDIO, TYPE_IMAGE and TYPE_VIDEO browses.
     */
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private MediaStoreProvider media;
    private PairedSession session;
    private PcStandIn pc;
    /**
     * The phone's default folder from the session config; browses of TYPE_FILES list it, pulled
     * paths such as "\\a.bin" start from it, and removes act on files in it.
     */
    private File download;
    /**
     * Public media directories where media files are written before they are scanned into the
     * media store.
     */
    private File music;
    private File pictures;
    private File movies;

    @Before
    public void pair() throws Exception {
        // Registered before pairing and shut down in close after the session, so setup and
        // teardown run in reverse order of each other.
        media = MediaStoreProvider.register();
        session = new PairedSession("Desk PC", null).pair();
        pc = session.pc;
        download = new File(session.config.defaultDirectory().get());
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    @After
    public void close() {
        session.close();
        media.shutdown();
    }

    @Test
    public void browseCountsAndPagesMediaAndTheDefaultFolder() throws Exception {
        // scan returns the media id that list prints after "#". The next two scans add a row with
        // IS_MUSIC set to "0" and a row for a file that was never written, and the audio count of
        // 1 below expects the phone to leave out both.
        String song = media.scan(AUDIO, file(music, "song.mp3", 3000));
        media.scan(AUDIO, file(music, "ring.ogg", 100), MediaStore.Audio.Media.IS_MUSIC, "0");
        media.scan(AUDIO, new File(music, "deleted.mp3"));
        String photo = media.scan(IMAGES, file(pictures, "photo.jpg", 2000));
        String clip = media.scan(VIDEO, file(movies, "clip.mp4", 5000));
        file(download, "a.bin", 1000);
        // The default folder then holds one file and one sub-folder, so the files count is 2, and
        // the sub-folder's entry shows length 700, the size of x.bin, its only file.
        file(new File(download, "sub"), "x.bin", 700);

        assertEquals(1, count(TYPE_AUDIO, "\\"));
        assertEquals(1, count(TYPE_IMAGE, "\\"));
        assertEquals(1, count(TYPE_VIDEO, "\\"));
        assertEquals(2, count(TYPE_FILES, "\\"));
        // Each browse result is rendered as "name length #id"; paging from offset 0 with length 10
        // covers every item here.
        assertEquals("[song.mp3 3000 #" + song + "]", list(items(TYPE_AUDIO, "\\", 0, 10).getFiles()));
        assertEquals("[photo.jpg 2000 #" + photo + "]", list(items(TYPE_IMAGE, "\\", 0, 10).getFiles()));
        assertEquals("[clip.mp4 5000 #" + clip + "]", list(items(TYPE_VIDEO, "\\", 0, 10).getFiles()));
        BrowseItemResultMessage folder = items(TYPE_FILES, "\\", 0, 10);
        assertEquals("[sub 700]", list(folder.getDirs()));
        assertEquals("[a.bin 1000]", list(folder.getFiles()));
    }

    @Test
    public void browsePagesStopAtTheEnd() throws Exception {
        // Three images are scanned in order into a new media store. The expected ids "#2" and "#3"
        // for b.jpg and c.jpg mean the rows are numbered from 1 in scan order.
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            media.scan(IMAGES, file(pictures, name, 10));
        }
        assertEquals(3, count(TYPE_IMAGE, "\\"));
        // Offset 1 with length 1 gives just the second item. Offset 2 with length 5 runs past the
        // end and gives only c.jpg. Offset 3, which equals the count, and length 0 each give an
        // empty page.
        assertEquals("[b.jpg 10 #2]", list(items(TYPE_IMAGE, "\\", 1, 1).getFiles()));
        assertEquals("[c.jpg 10 #3]", list(items(TYPE_IMAGE, "\\", 2, 5).getFiles()));
        assertEquals("[]", list(items(TYPE_IMAGE, "\\", 3, 2).getFiles()));
        assertEquals("[]", list(items(TYPE_IMAGE, "\\", 0, 0).getFiles()));
    }

    @Test
    public void browseGivesNothingForAPathThatLeavesTheDefaultFolder() throws Exception {
        // Sets up one file inside the default folder and a sibling folder beside it, whose name is
        // the default folder's name plus "-other".
        file(new File(download, "sub"), "x.bin", 10);
        file(new File(download.getParentFile(), download.getName() + "-other"), "secret.bin", 10);
        assertEquals(1, count(TYPE_FILES, "\\sub"));
        // "\\sub\\..\\.." resolves to the default folder's parent, and "..\\<name>-other" reaches
        // the sibling folder; both are expected to count 0 and to list no files or folders, while
        // "\\sub" still counts its one file.
        assertEquals(0, count(TYPE_FILES, "\\sub\\..\\.."));
        assertEquals(0, count(TYPE_FILES, "..\\" + download.getName() + "-other"));
        BrowseItemResultMessage other = items(TYPE_FILES, "..\\" + download.getName() + "-other", 0, 10);
        assertTrue(other.getFiles().isEmpty() && other.getDirs().isEmpty());
    }

    @Test
    public void pullSendsBrowsedMediaFilesFoldersAndThumbnails() throws Exception {
        // Each half of the photo has its own colour, so the thumbnail check can tell that the
        // picture was scaled and not cropped or mirrored.
        File photo = image(pictures, "photo.jpg", 0xFF0000, 0x0000FF);
        String photoId = media.scan(IMAGES, photo);
        File poster = image(movies, ".poster.jpg", 0x00FF00, 0xFFFF00);
        // The extra "poster" column points the video row at the poster image, and the clip's
        // thumbnail is expected to show the poster's green and yellow halves.
        String clipId = media.scan(VIDEO, file(movies, "clip.mp4", 5000), "poster", poster.getPath());
        File a = file(download, "a.bin", 20000);
        File f1 = file(new File(download, "tree"), "f1.bin", 9000);
        File f2 = file(new File(download, "tree/sub"), "f2.bin", 100);
        // An empty folder deep in the tree must still be recreated on the PC, which the await
        // below checks.
        assertTrue(new File(download, "tree/sub/empty").mkdirs());

        items(TYPE_IMAGE, "\\", 0, 10);
        items(TYPE_FILES, "\\", 0, 10);
        // With false, a pull asks for the whole file. Images are named by media id and files by
        // backslash paths from the default folder, and "\\tree" pulls the folder with its subtree,
        // landing as tree/f1.bin and tree/sub/f2.bin.
        pc.pull(TYPE_IMAGE, false, photoId);
        pc.pull(TYPE_FILES, false, "\\a.bin", "\\tree");
        received(photo, "photo.jpg");
        received(a, "a.bin");
        received(f1, "tree/f1.bin");
        received(f2, "tree/sub/f2.bin");
        await(() -> new File(pc.getFolder(), "tree/sub/empty").isDirectory());

        // The thumbnail is made before the pull that passes true, which asks for a thumbnail
        // instead of the file.
        media.makeThumbnail(photoId);
        pc.pull(TYPE_IMAGE, true, photoId);
        thumbnail(photoId, 0xFF0000, 0x0000FF);
        media.makeThumbnail(clipId);
        pc.pull(TYPE_VIDEO, true, clipId);
        thumbnail(clipId, 0x00FF00, 0xFFFF00);
    }

    @Test
    public void cancelTransferStopsAPullMidwayAndLaterPullsGoOn() throws Exception {
        // 4 << 20 is 4,194,304 bytes, large enough that the transfer is still running when the
        // cancel arrives; arrived is then asserted to be shorter than this.
        File big = file(download, "big.bin", 4 << 20);
        File small = file(download, "small.bin", 3000);
        items(TYPE_FILES, "\\", 0, 10);
        pc.pull(TYPE_FILES, false, "\\big.bin");
        // The first FileDataMessage of the pull gives the item id on the phone that the cancel
        // must name.
        String bigId = take(FileDataMessage.class).getItemid();
        pc.cancelTransfer(bigId);
        // The head of the sending queue is expected to be the big file's item, which must then
        // reach STATE_CANCELED.
        Item sent = session.core().getSendingQueue().next();
        assertEquals(bigId, sent.getId());
        await(() -> sent.getState() == Item.STATE_CANCELED);
        // A later pull of another file must still complete after the cancel.
        pc.pull(TYPE_FILES, false, "\\small.bin");
        received(small, "small.bin");
        long arrived = new File(pc.getFolder(), "big.bin").length();
        // Printed so a run's log shows how much of the file got through before the cancel.
        System.out.println("big.bin: " + arrived + " bytes arrived");
        assertTrue(arrived < big.length());
    }

    @Test
    public void autoSyncListsTheAskedKindsAndSendsThePick() throws Exception {
        File photo = file(pictures, "photo.jpg", 4000);
        String photoId = media.scan(IMAGES, photo);
        media.scan(AUDIO, file(music, "song.mp3", 3000));
        File clip = file(movies, "clip.mp4", 6000);
        String clipId = media.scan(VIDEO, clip);

        // The kinds are bit flags OR-ed together. The listing must hold the photo and the clip in
        // that order and leave out the audio file, since audio was not asked for.
        pc.autoSync(AutoSyncMessage.KIND_PHOTO | AutoSyncMessage.KIND_VIDEO);
        FileListMessage list = take(FileListMessage.class);
        assertTrue(list.isForAutoSync());
        assertEquals("[photo.jpg 4000 #" + photoId + ", clip.mp4 6000 #" + clipId + "]", list(Arrays.asList(list.getItemList())));
        // Only the picked clip is sent, so photo.jpg must never appear in the PC's folder.
        pc.pickAutoSync(clipId);
        received(clip, "clip.mp4");
        assertFalse(new File(pc.getFolder(), "photo.jpg").exists());
    }

    @Test
    public void phoneInfoAnswersExternalOrElseInternalStorage() throws Exception {
        // The arguments are total, free and available blocks, so internal storage is 1000/400/300
        // and external 5000/2000/1500. With no external storage mounted, the answer is 1000 and
        // 300 blocks times BLOCK_SIZE, the available figure and not the free one. Once
        // MEDIA_MOUNTED is set, the answer uses the external figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 5000, 2000, 1500);
        assertEquals(1000 * ShadowStatFs.BLOCK_SIZE + " " + 300 * ShadowStatFs.BLOCK_SIZE, phoneInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(5000 * ShadowStatFs.BLOCK_SIZE + " " + 1500 * ShadowStatFs.BLOCK_SIZE, phoneInfo());
    }

    @Test
    public void removeDeletesTheFileAtThePath() throws Exception {
        File gone = file(download, "gone.bin", 10);
        File kept = file(download, "kept.bin", 10);
        // remove is given the file's full path on the phone, and the neighbouring file must
        // survive.
        pc.remove(gone.getPath());
        await(() -> !gone.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void sendAnnouncesItemsInAFileListAndSendsThem() throws Exception {
        List<Item> items = new ArrayList<Item>();
        // Both files sit in the parent of the music directory, outside the default folder, and are
        // sent from the phone by their full paths.
        List<File> files = Arrays.asList(file(music.getParentFile(), "notes.txt", 5000), file(music.getParentFile(), "data.bin", 12000));
        for (File f : files) {
            // The length is set by hand from the file on disk because the FileListMessage carries
            // it, and list checks that figure.
            FileItem item = new FileItem(session.app, f.getPath());
            item.setLength(f.length());
            items.add(item);
        }
        // Sending first announces the items in a FileListMessage that is not marked for auto sync,
        // then sends each file's data, and each item must end in STATE_COMPLETED.
        session.core().send(items);
        FileListMessage list = take(FileListMessage.class);
        assertFalse(list.isForAutoSync());
        assertEquals("[notes.txt 5000, data.bin 12000]", list(Arrays.asList(list.getItemList())));
        received(files.get(0), "notes.txt");
        received(files.get(1), "data.bin");
        await(() -> items.get(0).getState() == Item.STATE_COMPLETED && items.get(1).getState() == Item.STATE_COMPLETED);
    }

    @Test
    public void transferErrorFromThePcFailsTheFileThatThePhoneSends() throws Exception {
        // 4 MiB, so the send is still in progress when the PC's error arrives.
        File big = file(music.getParentFile(), "big.bin", 4 << 20);
        FileItem item = new FileItem(session.app, big.getPath());
        item.setLength(big.length());
        session.core().send(Collections.<Item>singletonList(item));
        // The PC answers the first data message of the send with a TransferErrorMessage for that
        // item id, and the phone must then mark the item STATE_IOERROR.
        pc.send(new TransferErrorMessage(pc.getId(), take(FileDataMessage.class).getItemid()));
        await(() -> item.getState() == Item.STATE_IOERROR);
    }

    /**
     * Sends a browse count and takes the matching result. The path must come back unchanged, and
     * the method returns the count.
     */
    private int count(byte type, String path) throws Exception {
        pc.browseCount(type, path);
        BrowseCountResultMessage result = take(BrowseCountResultMessage.class);
        assertEquals(path, result.getPath());
        return result.getCount();
    }

    /**
     * Asks for a page and checks that the reply echoes the browse type and offset. The requested
     * length is not echoed, so it is checked only through how many items the callers find.
     */
    private BrowseItemResultMessage items(byte type, String path, int offset, int length) throws Exception {
        pc.browseItems(type, path, offset, length);
        BrowseItemResultMessage result = take(BrowseItemResultMessage.class);
        assertEquals(type, result.getBrowseType());
        assertEquals(offset, result.getOffset());
        return result;
    }

    /** Total and available bytes that the phone answers. */
    private String phoneInfo() throws Exception {
        pc.phoneInfo();
        PhoneInfoMessage info = take(PhoneInfoMessage.class);
        return info.getTotalSize() + " " + info.getAvailableSize();
    }

    /**
     * pc.take returns null when no message of that class arrives in time, and the assert then
     * fails with a message such as "no PhoneInfoMessage".
     */
    private <T extends Message> T take(Class<T> type) throws Exception {
        T message = pc.take(type, WAIT);
        assertNotNull("no " + type.getSimpleName(), message);
        return message;
    }

    /** Waits until the stand-in holds the file's bytes under its folder at that path. */
    private void received(File original, String path) throws Exception {
        // The original is read only once. In the await, the length test runs first, so the copy is
        // not read in full while it is still shorter than the original.
        byte[] bytes = Files.readAllBytes(original.toPath());
        File copy = new File(pc.getFolder(), path);
        await(() -> copy.length() == bytes.length && Arrays.equals(bytes, Files.readAllBytes(copy.toPath())));
    }

    /** The next thumbnail: of that media id, a 96x96 JPEG, left and right halves in those colours (high bits). */
    private void thumbnail(String mediaId, int left, int right) throws Exception {
        ThumbnailMessage thumbnail = take(ThumbnailMessage.class);
        assertEquals(mediaId, thumbnail.getMediaId());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail.getThumbnail()));
        // Each colour is masked with 0x808080, which keeps only the top bit of each channel, so
        // JPEG colour drift does not fail the test. For example, 0xFF0000 and a decoded 0xF00A05
        // both become 0x800000. The points (20,48) and (76,48) lie well inside the left and right
        // halves of a 96x96 image.
        assertEquals(String.format("96x96 %06x %06x", left & 0x808080, right & 0x808080), String.format("%dx%d %06x %06x",
                image.getWidth(), image.getHeight(), image.getRGB(20, 48) & 0x808080, image.getRGB(76, 48) & 0x808080));
    }

    private static String list(List<? extends Item> items) {
        List<String> result = new ArrayList<String>();
        for (Item item : items) {
            // The "#id" part is added only when the item has a media store id, so entries from the
            // default folder print just a name and a length.
            result.add(item.getName() + " " + item.getLength() + (item.getMediastoreid() != null ? " #" + item.getMediastoreid() : ""));
        }
        return result.toString();
    }

    private static File file(File dir, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The random generator is seeded with the size, so files of the same size get the same
        // bytes and each run writes the same content.
        new Random(size).nextBytes(bytes);
        // Creates any missing parent folders; the result is ignored because the folder may already
        // exist.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A 160x120 JPEG, its left and right halves in two colours. */
    private static File image(File dir, String name, int left, int right) throws Exception {
        // Columns 0 to 79 get the left colour and columns 80 to 159 the right colour. TYPE_INT_RGB
        // has no alpha, so only the low 24 bits of each colour count.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, x < 80 ? left : right);
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
