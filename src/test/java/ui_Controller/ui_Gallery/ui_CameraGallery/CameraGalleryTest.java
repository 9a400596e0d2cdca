/*
 * Tests the camera gallery's grid, sort, selection, delete, download and single view on files in
 * the camera folder, using members inherited from CameraAppTest such as camera, live, main, next,
 * run, until, answer, swipe and cameraFiles. openGallery() writes a video and a second photo next
 * to IMG_0001.JPG and spaces their modification times a day apart. It then goes from live view to
 * the phone gallery and through its switch menu to the camera gallery, and waits until the
 * database has loaded with three thumbnails. Tests drive the screen with click(), tap() and
 * cancelledPress(), each of which runs the looper afterwards. They then assert on
 * CameraGalleryData fields or on the camera folder.
 */
package ui_Controller.ui_Gallery.ui_CameraGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GeneralFunction.Player.player.SphericalVideoPlayer;
import ui_Controller.CameraAppTest;
import ui_Controller.paths.StoragePaths;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;

/** The camera gallery's jobs, opened from live view through the phone gallery's switch menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraGalleryTest extends CameraAppTest {
    /**
     * Set by openGallery() before each test; data is the gallery's CameraGalleryData, whose fields
     * the assertions read.
     */
    UI_CameraGalleryController gallery;
    CameraGalleryData data;

    /** Three days, a file each, the video between the photos; then live view's gallery button, the phone gallery's switch. */
    @Before
    public void openGallery() throws Exception {
        Files.write(new File(camera.folder, "VID_0002.MP4").toPath(), camera.lens);
        Files.write(new File(camera.folder, "IMG_0003.JPG").toPath(), camera.still);
        // time starts three days back and the loop adds a day before each setLastModified, giving
        // IMG_0001 now−2d, VID_0002 now−1d and IMG_0003 now: three distinct days, with the video
        // in the middle.
        long day = 86400000L, time = System.currentTimeMillis() - 3 * day;
        for (String name : new String[]{"IMG_0001.JPG", "VID_0002.MP4", "IMG_0003.JPG"}) {
            new File(camera.folder, name).setLastModified(time += day);
        }
        live.findViewById(R.id.B_GalleryMode).performClick();
        Activity phone = next(UI_PhoneGalleryController.class);
        // Opens the phone gallery's switch menu; its item 1 is the one that leads to the camera
        // gallery.
        phone.findViewById(R.id.B_ui_multiview_SwitchGallery).performClick();
        run(200);
        ((ListView) phone.findViewById(R.id.LV_ui_multiview_switchmenu_listOption)).performItemClick(null, 1, 0);
        gallery = (UI_CameraGalleryController) next(UI_CameraGalleryController.class);
        data = gallery.galleryData;
        // All three thumbnails must exist before any test taps cells or checks thumbnail files.
        until(() -> data.databaseLoaded && data.database.hasThumbnail(0) && data.database.hasThumbnail(1) && data.database.hasThumbnail(2));
    }

    @Test(timeout = 120000)
    public void databaseFillsTheGridNewestFirstUnderOneHeaderADayWithThumbnails() {
        assertTrue(new File(StoragePaths.appDataDir, "CameraDatabase.bin").isFile());
        // One cell per file and one header per day; header 2 is the last day group and holds one
        // file.
        assertEquals(3, data.gridAdapter.getCount());
        assertEquals(3, data.gridAdapter.getNumHeaders());
        assertEquals(1, data.gridAdapter.getCountForHeader(2));
        // The default order puts the newest, IMG_0003, at index 0.
        assertTrue(data.database.getFilePath(0).endsWith("IMG_0003.JPG"));
        // The video's thumbnail is stored as a .thm file under the 100MEDIA folder of the
        // thumbnail directory.
        assertTrue(new File(StoragePaths.tnThumbnailDir + "100MEDIA/VID_0002.thm").isFile());
    }

    @Test(timeout = 120000)
    public void sortMenuPutsTheOldestFirstAndBack() {
        ListView sort = gallery.findViewById(R.id.LV_ui_multiview_sortmenu_listOption);
        // Item 1 of the sort menu orders oldest first and item 0 restores newest first; until()
        // waits for each reorder.
        sort.performItemClick(null, 1, 0);
        until(() -> data.database.getFilePath(0).endsWith("IMG_0001.JPG"));
        sort.performItemClick(null, 0, 0);
        until(() -> data.database.getFilePath(0).endsWith("IMG_0003.JPG"));
    }

    @Test(timeout = 120000)
    public void selectMoreMenuSelectsAllAndNone() {
        // The delete tab is opened first, to enter selection mode, before the select-more menu is
        // used.
        click(R.id.IB_ui_multiview_btnDeleteTab);
        click(R.id.IB_ui_multiview_btnSelectMoreTab);
        ListView menu = gallery.findViewById(R.id.LV_ui_multiview_selectallmenu_listOption);
        menu.performItemClick(null, 0, 0);
        run(200);
        assertEquals(3, data.gridAdapter.getSelectedCount());
        // The menu is opened again before the second choice: item 0 selects all three files and
        // item 1 selects none.
        click(R.id.IB_ui_multiview_btnSelectMoreTab);
        menu.performItemClick(null, 1, 0);
        run(200);
        assertEquals(0, data.gridAdapter.getSelectedCount());
    }

    @Test(timeout = 120000)
    public void deleteTabDeletesTheTappedFilesOnTheCamera() {
        click(R.id.IB_ui_multiview_btnDeleteTab);
        // With newest first, positions 0 and 2 are IMG_0003 and IMG_0001, so only the video is
        // left on the camera.
        tap(0);
        tap(2);
        click(R.id.B_ui_multiview_Delete);
        answer(R.string.yes);
        // editMode returns to 0 once the delete ends and the grid holds a single cell.
        until(() -> data.editMode == 0 && data.gridAdapter.getCount() == 1);
        assertEquals("[VID_0002.MP4]", cameraFiles());
    }

    @Test(timeout = 120000)
    public void downloadKeepsTheCamerasCopyAndCountsItsBytes() throws Exception {
        click(R.id.IB_ui_multiview_btnDownloadTab);
        tap(0);
        click(R.id.B_ui_multiview_Download);
        // Answering yes keeps the camera's copy, so the folder still lists three files after the
        // download.
        answer(R.string.yes);
        until(() -> data.previewList.isEmpty() && data.progressCount == 1);
        long size = new File(camera.folder, "IMG_0003.JPG").length();
        assertEquals(1, data.downloadTotalCount);
        // For one downloaded file, the total size, the bytes counted and the local copy's length
        // all equal the camera file's size.
        assertEquals(size, data.downloadTotalSize);
        assertEquals(size, data.progressBytes);
        assertEquals(size, downloaded("IMG_0003.JPG").length());
        assertEquals(3, camera.folder.list().length);
    }

    @Test(timeout = 120000)
    public void downloadWithoutKeepingMovesTheFileOffTheCamera() throws Exception {
        click(R.id.IB_ui_multiview_btnDownloadTab);
        tap(1);
        click(R.id.B_ui_multiview_Download);
        // Answering no moves the file: the video leaves the camera folder and the grid drops to
        // two cells.
        answer(R.string.no);
        until(() -> data.fullImageList.isEmpty() && data.progressCount == 1);
        assertTrue(downloaded("VID_0002.MP4").isFile());
        assertEquals("[IMG_0001.JPG, IMG_0003.JPG]", cameraFiles());
        assertEquals(2, data.gridAdapter.getCount());
    }

    @Test(timeout = 120000)
    public void downloadOfAFileTheCameraLostEndsTheBatchAndTheNextOneRuns() throws Exception {
        byte[] photo = Files.readAllBytes(new File(camera.folder, "IMG_0003.JPG").toPath());
        // The bytes are kept in memory and the file is deleted, so the gallery still lists a photo
        // that the camera can no longer serve.
        new File(camera.folder, "IMG_0003.JPG").delete();
        click(R.id.IB_ui_multiview_btnDownloadTab);
        tap(0);
        click(R.id.B_ui_multiview_Download);
        answer(R.string.yes);
        // actionType 0 with an empty previewList marks the batch as over: its dialog is closed and
        // no file was counted.
        until(() -> data.previewList.isEmpty() && data.actionType == 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, data.progressCount);
        Files.write(new File(camera.folder, "IMG_0003.JPG").toPath(), photo);
        // Download is pressed again without a new tap, after the file is restored, and this time
        // one file arrives.
        click(R.id.B_ui_multiview_Download);
        answer(R.string.yes);
        until(() -> data.previewList.isEmpty() && data.progressCount == 1);
        assertTrue(downloaded("IMG_0003.JPG").isFile());
    }

    @Test(timeout = 120000)
    public void tapOpensTheSingleViewWhereSwipesAndThe360NextButtonStep() {
        // A press that the system cancels, in either view, leaves the other controls working.
        cancelledPress(R.id.IB_ui_multiview_btnDeleteTab);
        tap(1);
        // Tapping the cell opens the single view, mode 800, on item 1.
        until(() -> main.getMode() == 800);
        assertEquals(1, data.selectedIndex);
        View pager = gallery.findViewById(R.id.LHSV_ui_singleview_ImageView);
        // Swipes run from 0.9 to 0.1 of the pager's width and back; each one steps the index by
        // one, 1→2 and then 2→1.
        swipe(pager, 0.9f, 0.1f);
        assertEquals(2, data.selectedIndex);
        swipe(pager, 0.1f, 0.9f);
        assertEquals(1, data.selectedIndex);
        click(R.id.IB_ui_singleview_btnDisplayModeTab);
        assertEquals(803, main.getMode());
        // The window hands the 360 player its surface (Robolectric draws no TextureView).
        SphericalVideoPlayer player = gallery.findViewById(R.id.TV_ui_singleview_VideoPlayer);
        // The player is given a 100×50 surface, and 500 ms follows so that it can set up before
        // Previous and Next are used.
        player.onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 50);
        run(500);
        cancelledPress(R.id.IB_ui_singleview_Previous);
        click(R.id.IB_ui_singleview_Next);
        assertEquals(2, data.selectedIndex);
    }

    void click(int id) {
        gallery.findViewById(id).performClick();
        // Each click runs the looper for 300 ms, so the screen's reaction lands before the next
        // step.
        run(300);
    }

    void cancelledPress(int id) {
        View v = gallery.findViewById(id);
        // The down and the cancel share uptimeMillis as their down time, with the cancel 50 ms
        // later; no click results, only a press that was let go.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        run(100);
    }

    /** The copy of a camera file that a download left under the app's DCIM folder. */
    static File downloaded(String name) throws Exception {
        // Path.endsWith matches whole trailing name elements, so only a file named exactly this
        // matches; orElseThrow fails the test when no copy exists, and the walk's stream is closed
        // by the try block.
        try (Stream<Path> paths = Files.walk(Paths.get(StoragePaths.dcimDir))) {
            return paths.filter(p -> p.endsWith(name)).findFirst().orElseThrow().toFile();
        }
    }

    /** Taps the grid cell of this item position (the grid's own positions count headers and gaps too). */
    void tap(int item) {
        GridView grid = gallery.findViewById(R.id.GV_ui_multiview_HeaderGridView);
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            // Data cells carry their item index as their id, while headers and gaps do not, so the
            // scan maps an item to its grid position.
            if (grid.getItemIdAtPosition(p) == item) {
                grid.performItemClick(null, p, item);
                run(300);
                return;
            }
        }
        // Reached only when no grid position has that id, for example when the index is at or
        // beyond the file count.
        throw new AssertionError("no cell " + item);
    }
}
