/*
 * Covers the PC-to-phone direction of a paired session. PcStandIn sends files, folders or raw
 * messages, and the tests check several results: the bytes under the session's download folder,
 * the TransferCompleteMessage or TransferErrorMessage the PC gets back for each item id, the
 * states in the phone's receiving queue, the single completion notification, and the download
 * manager's entries. device gives Robolectric's StatFs roomy storage before each test, and storage
 * can shrink the external free space. Each session is opened in try-with-resources, so it is
 * closed even when an assert fails.
 */
package com.lenovo.connect2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.lenovo.connect2.PairedSession;
import com.lenovo.connect2.R;
import com.lenovo.connect2.message.impl.FileListMessage;
import com.lenovo.connect2.message.impl.TransferCompleteMessage;
import com.lenovo.connect2.message.impl.TransferErrorMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The PC (the stand-in) sends files and folders; the paired phone receives them under its default
 * folder, reports each finished item and notifies when all are done (jobs 7 to 9).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private static final String PC = "Office PC";
    /**
     * Number of StatFs blocks in one GiB, 2^30 divided by BLOCK_SIZE. For example, a block size of
     * 4096 would give 262,144 blocks.
     */
    private static final int GB_IN_BLOCKS = (1 << 30) / ShadowStatFs.BLOCK_SIZE;
    /**
     * The application context, used for system services and for formatting the expected
     * notification strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new temporary folder for each test, deleted after it, that holds the files the PC sends.
     */
    @Rule
    public final TemporaryFolder pcFolder = new TemporaryFolder();

    @Before
    public void device() {
        // a phone with a mounted 8 GB external storage, 1 GB of it free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage(GB_IN_BLOCKS);
        // The data directory gets 8 GB total, 1 GB free and 1 GB available, so internal storage is
        // never the limiting figure.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * GB_IN_BLOCKS, GB_IN_BLOCKS, GB_IN_BLOCKS);
    }

    @Test
    public void filesLandByteForByteAreReportedAndNotifiedWithTheirCount() throws Exception {
        File big = pcFile("movie.mp4", 20000);
        File small = pcFile("notes.txt", 100);
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            List<String> ids = s.pc.sendFiles(big, small);
            // Completion messages are expected in send order, each naming the id that sendFiles
            // returned for that file.
            assertEquals(ids.get(0), s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            assertEquals(ids.get(1), s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            assertSameBytes(big, s.download("movie.mp4"));
            assertSameBytes(small, s.download("notes.txt"));
            // Two completed files call for the plural string formatted with the count 2.
            assertNotified(R.string.CompletedContentPluralFormat, 2);

            // The shadow download manager records each file the phone registers as a completed
            // download. The first entry must be the movie, with its path on the phone, a MIME type
            // of "video/mp4" derived from its extension, and its 20000 bytes.
            ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(2, downloads.getCompletedDownloadsCount());
            assertEquals(s.download("movie.mp4").getPath(), downloads.getCompletedDownload(0).getPath());
            assertEquals("video/mp4", downloads.getCompletedDownload(0).getMimeType());
            assertEquals(20000, downloads.getCompletedDownload(0).getLength());
        }
    }

    @Test
    public void folderLandsAsTheSameTreeWithItsEmptySubFolder() throws Exception {
        File photos = new File(pcFolder.getRoot(), "photos");
        pcFile("photos/2019/a.jpg", 9000);
        pcFile("photos/2019/deep/b.bin", 300);
        pcFile("photos/c.txt", 10);
        // The empty folder proves that folders are sent as well as the files in them.
        assertTrue(new File(photos, "empty").mkdirs());
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            String id = s.pc.sendFolder(photos);
            assertEquals(id, s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            File got = s.download("photos");
            List<String> tree = tree(photos);
            // tree sorts the paths relative to the folder, and the walk's start folder itself
            // shows up as "", so this list pins down the whole shape that the received copy must
            // match exactly.
            assertEquals(Arrays.asList("", "2019", "2019/a.jpg", "2019/deep", "2019/deep/b.bin", "c.txt", "empty"), tree);
            assertEquals(tree, tree(got));
            for (String path : tree) {
                if (new File(photos, path).isFile()) {
                    assertSameBytes(new File(photos, path), new File(got, path));
                }
            }
        }
    }

    @Test
    public void aFileOfTheSameNameAndAnotherLengthIsKeptAndOneFileIsNotifiedSingular() throws Exception {
        File report = pcFile("report.pdf", 5000);
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            // The old file of 10 bytes has the same name as the 5000-byte report but a different
            // length. It must be kept, and the new file lands as "report (1).pdf".
            File old = s.download("report.pdf");
            assertTrue(old.getParentFile().mkdirs());
            Files.write(old.toPath(), "old report".getBytes());
            String id = s.pc.sendFiles(report).get(0);
            assertEquals(id, s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            assertEquals("old report", new String(Files.readAllBytes(old.toPath())));
            assertSameBytes(report, s.download("report (1).pdf"));
            // One file calls for the singular string formatted with the count 1.
            assertNotified(R.string.CompletedContentFormat, 1);
        }
    }

    /**
     * A file of the same name and length counts as received and is kept, alone or in a folder; a
     * name with no extension, in a folder with a dot, gets "name (1)".
     */
    @Test
    public void namesAlreadyTakenOnThePhone() throws Exception {
        File same = pcFile("same.bin", 3000);
        File folder = new File(pcFolder.getRoot(), "v1.2");
        File readme = pcFile("v1.2/README", 500);
        pcFile("v1.2/same.txt", 100);
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            // The existing same.bin and v1.2/same.txt match the incoming files in length (3000 and
            // 100 bytes) but not in content. The test expects them to be left as they are, so a
            // matching name and length is treated as already received, without comparing bytes.
            byte[] ones = new byte[3000];
            Arrays.fill(ones, (byte) 1);
            assertTrue(s.download("v1.2").mkdirs());
            Files.write(s.download("same.bin").toPath(), ones);
            Files.write(s.download("v1.2/same.txt").toPath(), Arrays.copyOf(ones, 100));
            // The existing README has a different length from the incoming 500-byte one, so the
            // new copy is expected as "README (1)". The dot in "v1.2" must not be taken as an
            // extension.
            Files.write(s.download("v1.2/README").toPath(), "old readme".getBytes());

            String id = s.pc.sendFiles(same).get(0);
            assertEquals(id, s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            id = s.pc.sendFolder(folder);
            assertEquals(id, s.pc.take(TransferCompleteMessage.class, 15000).getItemId());
            assertArrayEquals(ones, Files.readAllBytes(s.download("same.bin").toPath()));
            assertArrayEquals(Arrays.copyOf(ones, 100), Files.readAllBytes(s.download("v1.2/same.txt").toPath()));
            assertEquals("old readme", new String(Files.readAllBytes(s.download("v1.2/README").toPath())));
            assertSameBytes(readme, s.download("v1.2/README (1)"));
            assertEquals(Arrays.asList("", "README", "README (1)", "same.txt"), tree(s.download("v1.2")));
            assertFalse(s.download("same (1).bin").exists());
        }
    }

    @Test
    public void aFileLargerThanTheFreeStorageFailsAndThePcIsTold() throws Exception {
        // One available block against a file of three blocks, so the phone must refuse it. It must
        // tell the PC the item id, mark the item STATE_IOERROR, leave no file and post no
        // notification.
        storage(1);
        File big = pcFile("big.iso", 3 * ShadowStatFs.BLOCK_SIZE);
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            String id = s.pc.sendFiles(big).get(0);
            TransferErrorMessage error = s.pc.take(TransferErrorMessage.class, 15000);
            assertNotNull(error);
            assertEquals(id, error.getItemId());
            assertEquals(Item.STATE_IOERROR, received(s, id).getState());
            assertFalse(s.download("big.iso").exists());
            assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void thePcsCancelErrorAndCompleteSetTheReceivedItemsStates() throws Exception {
        try (PairedSession s = new PairedSession(PC, null).pair()) {
            List<Item> items = new ArrayList<>();
            for (String name : Arrays.asList("a.bin", "b.bin", "c.bin")) {
                // These items only describe files for the announcement, with a length of 10 each;
                // their paths under the PC folder are never written.
                FileItem item = new FileItem(app, new File(pcFolder.getRoot(), name).getPath());
                item.setLength(10);
                items.add(item);
            }
            // build returns a list of messages, and the first is expected to announce all three
            // items at once.
            s.pc.send(FileListMessage.build(s.pc.getId(), items, false).get(0));
            // Waits until the third item is in the phone's receiving queue before the PC acts on
            // the items.
            PairedSession.await(() -> received(s, items.get(2).getId()) != null);
            s.pc.cancelTransfer(items.get(0).getId());
            s.pc.send(new TransferErrorMessage(s.pc.getId(), items.get(1).getId()));
            s.pc.send(new TransferCompleteMessage(s.pc.getId(), items.get(2).getId()));
            // Only the completion is awaited; the cancel and the error are checked after it,
            // relying on the phone handling the PC's messages in the order they were sent.
            PairedSession.await(() -> received(s, items.get(2).getId()).getState() == Item.STATE_COMPLETED);
            assertEquals(Item.STATE_CANCELED, received(s, items.get(0).getId()).getState());
            assertEquals(Item.STATE_IOERROR, received(s, items.get(1).getId()).getState());
        }
    }

    private static void storage(int availableBlocks) {
        // Total stays at 8 GB, and the given count is used for both free and available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 * GB_IN_BLOCKS, availableBlocks, availableBlocks);
    }

    private File pcFile(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so content is the same on every run; the parent folders are
        // created first for nested paths such as "photos/2019/a.jpg".
        new Random(size).nextBytes(bytes);
        File file = new File(pcFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static List<String> tree(File dir) throws Exception {
        // The walk stream is closed by the try, which releases the directory handles it holds.
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            return paths.map(p -> dir.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertTrue(actual + " missing", actual.isFile());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static Item received(PairedSession s, String id) {
        // A linear search of the receiving queue by item id; it returns null when the id is
        // absent, and the callers' awaits read that as not yet received.
        for (Iterator<Item> it = s.core().getReceivingQueue(); it.hasNext(); ) {
            Item item = it.next();
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private void assertNotified(int content, int count) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification, then requires exactly one. Its title must be formatted
        // with the PC's name, and its text must be formatted from the given string resource and
        // count.
        PairedSession.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.CompletedTitleFormat, PC), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(content, count), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
