/*
 * Each test starts from a MediaGroupUtil opened on the Robolectric application. It holds five
 * camera files in three groups (a photo, a three-shot burst and a video, at times 1000, 2000 and
 * 3000) and one phone file in group 7. The tests load FileDatabase objects from its views with
 * loadView. After each change to the util, they read the data again through setView or refresh.
 */
package GeneralFunction.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Calendar;

import GeneralFunction.file.FileNameUtil;
import app.ble.cgi.DatabaseEntry;
import app.ble.cgi.ResultRecord;
import ui_Controller.paths.StoragePaths;

/**
 * The file lists the galleries and the download job work on, filled and read as FileControl and the gallery
 * handlers do: camera files in groups, views in both sort orders, the lookups of a download, deletes and flags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDatabaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaGroupUtil util;

    /**
     * Builds the name, directory and size from group and child, with a size of 100 bytes per child
     * index. Type 1 gets an .MP4 name and every other type a .JPG name. All other arguments are
     * the same for every file.
     */
    private void remote(int group, int child, int type, long time) {
        util.insertRemoteFile("F" + group + "_" + child + (type == 1 ? ".MP4" : ".JPG"), "A:/DCIM/100X/", 100L * child,
                type, 1, 3840, 1920, 0, time, 0, group, child, false, false, false, true, false, false, false, "");
    }

    @Before
    public void setUp() {
        util = new MediaGroupUtil(RuntimeEnvironment.getApplication());
        util.open();
        remote(1, 1, 0, 1000);      // single photo
        remote(2, 3, 3, 2000);      // burst, reported out of order
        remote(2, 1, 3, 2000);
        remote(2, 2, 3, 2000);
        remote(3, 1, 1, 3000);      // video, newest
        // The 7 is this phone file's group index. getLastIndex reports it, and phone views show
        // the file as group 7.
        util.insertLocalFile("L.JPG", "/sdcard/DCIM/", 1, 0, 1, 10, 10, 0, 5000, 5000, 7, 1, true, true, true, true,
                false, false, false);
        util.commitRemote();
    }

    /**
     * Joins each item's secondIndex with its selectedIndices list. For example, "2[1, 2, 3]" means
     * group 2 with children 1 to 3.
     */
    private static String groups(FileDatabaseView view) {
        StringBuilder s = new StringBuilder();
        for (SelectionState e : view.items) {
            s.append(e.secondIndex).append(e.selectedIndices);
        }
        return s.toString();
    }

    @Test
    public void viewsGroupFilesAndFollowTheSortOrder() {
        // From these cases, 2 selects camera files and 1 phone files. Order 1 is newest first (3,
        // 2, 1) and order 2 oldest first. A true flag splits the burst into one item per file, and
        // the children come back sorted although they were inserted as 3, 1, 2.
        assertEquals("3[1]2[1, 2, 3]1[1]", groups(util.createView(2, 1, false)));
        assertEquals("1[1]2[1, 2, 3]3[1]", groups(util.createView(2, 2, false)));
        assertEquals("3[1]2[1]2[2]2[3]1[1]", groups(util.createView(2, 1, true)));
        assertEquals("7[1]", groups(util.createView(1, 1, false)));
    }

    @Test
    public void downloadLookupsAndGroupBrowsing() {
        FileDatabase db = new FileDatabase();
        db.loadView(util.createView(2, 1, false), 2);
        // getStoreGroupIndex gives a group's position in the view: group 2 sits at position 1 in
        // the order 3, 2, 1, and an unknown group gives -1. getFileCount(1) counts that position's
        // 3 files, while getFileCount() with no argument adds up all 5.
        assertEquals(1, db.getStoreGroupIndex(2));
        assertEquals(-1, db.getStoreGroupIndex(9));
        assertEquals(3, db.getFileCount(1));
        assertEquals(5, db.getFileCount());
        assertEquals("A:/DCIM/100X/F2_3.JPG", db.getFullPath(2, 3));
        // The last group is the highest group number, 3. The last child of group 2 is 3, an
        // unknown group gives -1, and child 4 is past the end of the burst.
        assertEquals(3, db.getLastGroupIndex());
        assertEquals(3, db.getLastChildIndex(2));
        assertEquals(-1, db.getLastChildIndex(9));
        assertFalse(db.containsChild(2, 4));

        // Inside the burst: one entry per file, the records still answer.
        db.setView(MediaGroupUtil.buildView(db.getSelections(), 1));
        // buildView opens position 1, the burst, as a view of three entries, so getFilePath(1) is
        // the second entry, child 2. The copy loaded from that view reports type 3 for its third
        // entry.
        assertEquals(3, db.getGroupCount());
        assertEquals("A:/DCIM/100X/F2_2.JPG", db.getFilePath(1));
        FileDatabase copy = new FileDatabase();
        copy.loadView(db.getView(), 2);
        assertEquals(3, copy.getFileType(2));
    }

    @Test
    public void deleteShrinksTheGroupThenDropsIt() {
        FileDatabase db = new FileDatabase();
        db.loadView(util.createView(2, 1, false), 2);
        // FileControl reads the count before the delete: more than one file keeps the group.
        assertTrue(db.getFileCount(db.getStoreGroupIndex(2)) > 1);
        util.deleteRemoteFile(2, 1);
        util.commitRemote();
        db.setView(util.createView(2, 1, false));
        // Deleting child 1 leaves children 2 and 3, and the group keeps its place between groups 3
        // and 1.
        assertEquals("3[1]2[2, 3]1[1]", groups(db.getView()));

        assertEquals(1, db.getFileCount(db.getStoreGroupIndex(1)));
        util.deleteRemoteFile(1, 1);
        db.setView(util.createView(2, 1, false));
        // Group 1 held one file, so deleting it drops the whole group: its position becomes -1 and
        // two groups remain. The phone list is not touched.
        assertEquals(-1, db.getStoreGroupIndex(1));
        assertEquals(2, db.getGroupCount());
        assertEquals("7[1]", groups(util.createView(1, 1, false)));
    }

    @Test
    public void downloadedThumbnailShowsAfterRefresh() {
        FileDatabase db = new FileDatabase();
        db.loadView(util.createView(2, 1, false), 2);
        util.setThumbnailDownloaded(3, 1, true);
        // The flag is set after loadView, so this FileDatabase does not see it until refresh.
        // Position 0 in newest-first order is group 3.
        assertFalse(db.hasThumbnail(3, 1));
        db.refresh();
        assertTrue(db.hasThumbnail(0));
        // The path joins the thumbnail directory, the last directory segment "100X/" and the file
        // name with its extension changed to .thm. Group 1 has no thumbnail flag, so its path is
        // null.
        assertEquals(StoragePaths.tnThumbnailDir + "100X/F3_1.thm", db.getThumbnailPath(3, 1));
        assertNull(db.getThumbnailPath(1, 1));
    }

    @Test
    public void phoneListGrowsByGroupAndKnowsItsFiles() {
        assertEquals(7, util.getLastIndex());
        assertTrue(util.contains("/sdcard/DCIM/", "L.JPG"));
        assertFalse(util.contains("/sdcard/DCIM/", "F1_1.JPG"));
        // A new phone file takes group getLastIndex() + 1 = 8, and its time of 6000 puts it ahead
        // of group 7 in newest-first order. A phone file's thumbnail path is the file itself.
        util.insertLocalFile("M.JPG", "/sdcard/DCIM/", 1, 0, 1, 10, 10, 0, 6000, 6000, util.getLastIndex() + 1, 1, true,
                true, true, true, false, false, false);
        FileDatabase local = new FileDatabase();
        local.loadView(util.createView(1, 1, false), 1);
        assertEquals("8[1]7[1]", groups(local.getView()));
        assertEquals("/sdcard/DCIM/M.JPG", local.getThumbnailPath(8, 1));
    }

    @Test
    public void cameraDatabaseReplacesTheCameraList() {
        ResultRecord record = new ResultRecord();
        DatabaseEntry e = new DatabaseEntry();
        // The backslashes in this path come back as forward slashes. Importing the record replaces
        // groups 1 to 3 with group 4 and leaves the phone list as it was.
        e.fileFullPath = "A:\\DCIM\\100X\\PIC_0001.JPG";
        e.year = 2024;
        e.month = 3;
        e.day = 5;
        e.time = 45045678;
        e.groupIndex = 4;
        e.fileIndexInGroup = 1;
        record.items.add(e);
        util.importRecords(record);

        FileDatabase db = new FileDatabase();
        db.loadView(util.createView(2, 1, false), 2);
        assertEquals("4[1]", groups(db.getView()));
        assertEquals("A:/DCIM/100X/", db.getDirectoryPath(4, 1));
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 5);
        // The capture time is midnight of the given date in the default time zone plus the time
        // field as milliseconds.
        assertEquals(day.getTimeInMillis() + 45045678, db.getCaptureTime(4, 1));
        assertEquals("7[1]", groups(util.createView(1, 1, false)));
    }

    @Test
    public void downloadTargetNeverOverwrites() throws Exception {
        String dir = tmp.getRoot() + "/new/";
        String first = FileNameUtil.getAvailablePath(dir, "A.JPG");
        // A free name is returned as it is. Once the file exists, _1 is inserted before the
        // extension. replaceExtension treats only the last path segment as the file name, so the
        // dot in "a.b" is left alone.
        assertEquals(dir + "A.JPG", first);
        assertTrue(new File(first).createNewFile());
        assertEquals(dir + "A_1.JPG", FileNameUtil.getAvailablePath(dir, "A.JPG"));
        assertEquals("a.b/c.thm", FileNameUtil.replaceExtension("a.b/c", "thm"));
    }
}
