/*
 * Takes two photos from live view, then opens the thumbnail screen and checks paging, the tap that
 * shows and hides the bars, and delete. Each shot is awaited on both sides: the camera's file
 * count and the app's quick-view folder. It also waits for the app's mode and for the transition
 * to be allowed.
 */
package ui_Controller.ui_Thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.abilitycorp.Pocket360.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui_Controller.CameraAppTest;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.paths.StoragePaths;
import ui_Controller.state.ControllerState;

/** The single-photo screen, opened from live view's thumbnail button after two shots. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest extends CameraAppTest {
    UI_ThumbnailController screen;
    ControllerState state;
    SingleHorizontalScrollView pager;
    /** Width of the test photo (photo.jpg, 16×8), which a page decoded from a missing file does not have. */
    static final int PHOTO_WIDTH = 16;

    @Before
    public void shootAndOpen() {
        // The counts 2 and 3 are the file totals after each shot, with one file there beforehand.
        // The quick-view folder stays one behind, since that first file gets no quick view.
        for (int shots = 2; shots <= 3; shots++) {
            // The lambda needs a final copy of the loop value.
            final int count = shots;
            // A live picture settles first, as a user waits for it before pressing the shutter.
            run(3000);
            live.findViewById(R.id.IB_ui_liveview_Capture).performClick();
            until(() -> camera.files().size() == count && new File(StoragePaths.quickViewDir).list() != null
                    && new File(StoragePaths.quickViewDir).list().length == count - 1
                    && main.getMode() == 272 && main.isTransitionAllowed(2097152L));
            // One more second after each shot passes before the next shot or the thumbnail button.
            run(1000);
        }
        live.findViewById(R.id.IB_ui_liveview_ThumbnailButton).performClick();
        screen = (UI_ThumbnailController) next(UI_ThumbnailController.class);
        state = main.appState.controllerState;
        pager = screen.findViewById(R.id.LHSV_SingleView);
        run(1000);
    }

    @Test(timeout = 120000)
    public void swipeTurnsFromTheLastShotToTheOneBeforeShowingEachQuickView() {
        assertEquals(2, state.displayList.getGroupCount());
        // The newest shot opens first, and its name carries the folder prefix.
        assertEquals("100MEDIA_IMG_0003.jpg", state.currentFileName);
        assertEquals(PHOTO_WIDTH, pager.getBitmap(0).getWidth());
        // A swipe from 90% to 10% of the width turns back to the earlier shot, at index 1.
        swipe(pager, 0.9f, 0.1f);
        assertEquals(1, state.currentIndex);
        assertEquals("100MEDIA_IMG_0002.jpg", state.currentFileName);
        assertEquals(PHOTO_WIDTH, pager.getBitmap(1).getWidth());
    }

    @Test(timeout = 120000)
    public void tapShowsAndHidesTheBars() {
        View top = screen.findViewById(R.id.LL_ui_Thumbnail_TopLayout);
        assertFalse(top.isShown());
        swipe(pager, 0.5f, 0.5f);
        assertTrue(top.isShown());
        swipe(pager, 0.5f, 0.5f);
        assertFalse(top.isShown());
    }

    @Test(timeout = 120000)
    public void deleteRemovesTheShotFromTheCameraAndItsQuickView() {
        String shown = state.currentFileName;
        swipe(pager, 0.5f, 0.5f);
        screen.findViewById(R.id.IB_ui_Thumbnail_btnDeleteTab).performClick();
        run(300);
        answer(R.string.yes);
        until(() -> camera.files().size() == 2 && main.getMode() == 1808);
        // IMG_0003, the shot shown, must be gone from the camera, and its quick view from the
        // phone.
        assertEquals("[IMG_0001.JPG, IMG_0002.JPG]", cameraFiles());
        assertFalse(new File(StoragePaths.quickViewDir, shown).exists());
        assertEquals(1, state.displayList.getGroupCount());
        // The display list drops to one entry, and the remaining shot becomes the current one.
        assertEquals("100MEDIA_IMG_0002.jpg", state.currentFileName);
    }
}
