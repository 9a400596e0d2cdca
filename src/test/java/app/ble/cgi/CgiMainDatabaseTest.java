/*
 * Builds database files for two layouts, 2048 and 1792, byte by byte in little-endian order, and
 * checks the ResultRecord that CgiMain.readDatabaseFile fills from them. Each test fills a
 * ByteBuffer with a header, fixed-size entries and a trailer. The read helper then writes the
 * buffer to a temporary file, parses it with a fresh CgiMain and destroys that CgiMain. The
 * asserts pin which byte offsets become which record and entry fields.
 */
package app.ble.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Reads a camera database file (layouts 2048 and 1792) built here byte by byte through CgiMain.readDatabaseFile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CgiMainDatabaseTest {
    /**
     * Gives each test its own empty folder, so the database file name can be reused by every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one 72-byte entry of the 2048 layout, which matches the entry length of 72 written in
     * the header. The bytes add up as 8 for the ids, 32 for the path, 4 for the date, 4 for the
     * time, 4 zero bytes, 4 for the size in pixels, 8 for the file size, 2 for the duration, and 6
     * for the type, flags and padding.
     */
    private static void entry(ByteBuffer b, int group, int inGroup, int index, String path, int year, int month,
                              int day, int time, int width, int height, long size, int duration, int type, int flags) {
        b.putInt(group).putShort((short) inGroup).putShort((short) index);
        byte[] p = new byte[32];
        // Copies path.length() bytes, so the path must be single-byte text of at most 32
        // characters, or arraycopy throws; the rest of the 32-byte field stays zero.
        System.arraycopy(path.getBytes(), 0, p, 0, path.length());
        b.put(p).putShort((short) year).put((byte) month).put((byte) day).putInt(time).putInt(0);
        b.putShort((short) width).putShort((short) height).putLong(size).putShort((short) duration);
        b.put((byte) type).put((byte) 0).put((byte) flags).put(new byte[3]);
    }

    /** Writes the bytes as the camera's database file and reads it back through CgiMain. */
    private ResultRecord read(ByteBuffer b) throws Exception {
        // newFile throws if the name already exists in the folder, so read can be called only once
        // per test.
        File file = folder.newFile("CameraDatabase.bin");
        Files.write(file.toPath(), b.array());
        CgiMain cgiMain = new CgiMain(RuntimeEnvironment.getApplication());
        ResultRecord record = new ResultRecord();
        cgiMain.readDatabaseFile(record, file.getPath());
        cgiMain.destroy();
        return record;
    }

    @Test
    public void readsEveryEntryOfA2048File() throws Exception {
        // Sizes the buffer as a 48-byte header, two 72-byte entries and an 8-byte trailer, which
        // is 200 bytes.
        ByteBuffer b = ByteBuffer.allocate(48 + 2 * 72 + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2048);
        byte[] model = new byte[16];
        System.arraycopy("CAM360".getBytes(), 0, model, 0, 6);
        // The header's 4 (count of 2) must come out as totalFiles, and the 72 is the entry length
        // that entry() writes.
        b.put(model).putShort((short) 0).putInt(2).putInt(1).putShort((short) 72).put(new byte[18]);
        // The time 45045678 is the milliseconds of 12:30:45.678. Flags 0x03 must read as protected
        // and 360 but not stitched, while 0x04 below must read as stitched and not protected.
        entry(b, 7, 2, 1, "/DCIM/100/P0001.JPG", 2024, 5, 17, 45045678, 5376, 2688, 4000000L, 0, 0, 0x03);
        // A size of 5000000000 is above the int range, so it checks that fileSize is read as 64
        // bits.
        entry(b, 7, 2, 2, "/DCIM/100/V0002.MP4", 2024, 5, 18, 1000, 3840, 1920, 5000000000L, 95, 1, 0x04);
        // The 8-byte trailer after the last entry must come out as record.timestamp.
        b.putLong(1234567890123L);
        ResultRecord record = read(b);

        assertEquals(2048, record.version);
        assertEquals("CAM360", record.model);
        assertEquals(2, record.totalFiles);
        assertEquals(1234567890123L, record.timestamp);
        assertEquals(2, record.items.size());

        DatabaseEntry photo = record.items.get(0);
        assertEquals(7, photo.groupIndex);
        assertEquals(1, photo.fileIndexInGroup);
        assertEquals("/DCIM/100/P0001.JPG", photo.fileFullPath);
        assertEquals(2024, photo.year);
        assertEquals(17, photo.day);
        assertEquals(45045678, photo.time);
        assertEquals(5376, photo.width);
        assertEquals(4000000L, photo.fileSize);
        assertEquals(0, photo.fileType);
        assertTrue(photo.protectedFile);
        assertTrue(photo.is360File);
        assertFalse(photo.have360Stitch);

        DatabaseEntry video = record.items.get(1);
        assertEquals(2, video.fileIndexInGroup);
        assertEquals("/DCIM/100/V0002.MP4", video.fileFullPath);
        assertEquals(1920, video.height);
        assertEquals(5000000000L, video.fileSize);
        assertEquals(95, video.duration);
        assertEquals(1, video.fileType);
        assertFalse(video.protectedFile);
        assertTrue(video.have360Stitch);
    }

    @Test
    public void readsEveryEntryOfANarrowFile() throws Exception {
        // Layout 1792: a 40-byte header, 72-byte entries with text dates, a 4-byte trailer.
        ByteBuffer b = ByteBuffer.allocate(40 + 2 * 72 + 4).order(ByteOrder.LITTLE_ENDIAN);
        // The 40-byte header is 2 + 16 + 2 + 2 + 2 + 16, and its 72 gives the entry length.
        b.putShort((short) 1792).put(new byte[16]).putShort((short) 2).putShort((short) 1).putShort((short) 72).put(new byte[16]);
        for (int i = 1; i <= 2; i++) {
            byte[] p = new byte[32];
            byte[] path = ("/DCIM/100/P000" + i + ".JPG").getBytes();
            System.arraycopy(path, 0, p, 0, path.length);
            // Each entry is 7 bytes of ids, a 32-byte path, a 9-byte text date, a 4-byte size and
            // one zero byte, then the 10-byte text time, one flag byte and four shorts, which is
            // 72 bytes.
            b.putShort((short) 7).putShort((short) 2).putShort((short) 0).put((byte) 0).put(p).put("20240517 ".getBytes());
            // The text "123045678" is 12:30:45.678, and the assert below expects it as 45045678
            // milliseconds.
            b.putInt(4000000).put((byte) 0).put("123045678 ".getBytes()).put((byte) 0x02);
            b.putShort((short) 0).putShort((short) 5376).putShort((short) 2688).putShort((short) 0);
        }
        ResultRecord record = read(b);

        assertEquals(2, record.items.size());
        // Only the path differs between the two entries, so reading it from the second item shows
        // that entries are read one after another at 72-byte strides.
        assertEquals("/DCIM/100/P0002.JPG", record.items.get(1).fileFullPath);
        assertEquals(2, record.items.get(1).fileIndexInGroup);
        assertEquals(45045678, record.items.get(1).time);
    }
}
