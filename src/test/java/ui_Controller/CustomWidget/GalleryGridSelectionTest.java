package ui_Controller.CustomWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.SelectionState;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeaderAdapter;

/**
 * Selecting in the camera gallery grid: day headers, the download size limit (the screens pass 1 GiB), and
 * files whose thumbnail has not arrived yet, which the download selection skips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryGridSelectionTest {
    private static final long DAY = 24L * 3600 * 1000;
    private static final long MB = 1024L * 1024;

    // Five camera files of 300 MB: three on one day, two on the next; the last one has no thumbnail yet.
    private GalleryHeaderAdapter<SelectionState> grid() {
        FileDatabaseView view = new FileDatabaseView();
        view.records = new HashMap<>();
        for (int g = 0; g < 5; g++) {
            FileDatabaseView.Record record = new FileDatabaseView.Record();
            record.groupIndex = g;
            record.directory = "/DCIM/100X/";
            record.fileName = "F" + g + ".JPG";
            record.fileSize = 300 * MB;
            record.captureTime = 10 * DAY + (g < 3 ? 0 : DAY) + g * 60000L;
            record.thumbnailDownloaded = g < 4;
            view.records.put(FileDatabaseView.key(g, 0), record);
            SelectionState entry = new SelectionState();
            entry.secondIndex = g;
            entry.selectedIndices.add(0);
            view.items.add(entry);
        }
        FileDatabase database = new FileDatabase();
        database.loadView(view, 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new GalleryHeaderAdapter<>(activity, database, 100, 3, false, new FrameLoader(new FrameLoader.LoadOptions()));
    }

    @Test
    public void downloadSelectionStopsAtTheSizeLimitAndSkipsFilesWithoutThumbnail() {
        GalleryHeaderAdapter<SelectionState> grid = grid();
        assertEquals(2, grid.getNumHeaders());
        assertEquals(3, grid.getCountForHeader(0));

        assertFalse(grid.selectAll(true, 1024 * MB, false, true));    // a fourth file would make 1200 MB
        assertEquals(3, grid.getSelectedCount());
        assertEquals(900 * MB, grid.getSelectedSize());
        assertEquals(1, grid.getSelectAllState());

        grid.clearSelection();
        assertTrue(grid.toggleHeader(1, 1024 * MB, false, true));     // second day: only the file with a thumbnail
        assertTrue(grid.isSelected(3));
        assertFalse(grid.isSelected(4));
        assertTrue(grid.toggleHeader(1, 1024 * MB, false, true));     // all of it selected already: deselects
        assertEquals(0, grid.getSelectAllState());

        assertTrue(grid.selectAll(true, -1L, true, true));            // delete mode: no limit, every file
        assertEquals(2, grid.getSelectAllState());
    }
}
