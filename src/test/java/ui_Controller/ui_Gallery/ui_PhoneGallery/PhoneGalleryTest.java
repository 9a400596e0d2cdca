/*
 * Tests the phone gallery against files written to a DCIM subfolder and rows inserted through
 * MediaGroupUtil, without a base class. storage() gets the application, creates the folder and
 * opens the database before each test. add() writes a JPEG and its .thm and inserts the row, and
 * open() builds the gallery activity and polls until its grid has loaded. single() taps the first
 * file and feeds the player a surface. Robolectric starts no activities itself, so next() reads
 * the started intent and the test builds the following screen from it. run() advances the main
 * looper in 50 ms steps while the app's background threads run in real time.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.net.Uri;
import android.view.TextureView;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import GeneralFunction.state.MediaGroupUtil;
import ui_Controller.ui_StartMode.UI_ModeMain;

/** The phone gallery's jobs on the phone's own files: grid, delete, single view, share, stitch, stream, make a video. */
@RunWith(RobolectricTestRunner.class)
public class PhoneGalleryTest {
    UI_ModeMain main;
    File dir;
    MediaGroupUtil db;

    @Before
    public void storage() {
        // The cast holds only when the manifest's application class is UI_ModeMain; its mode and
        // transition checks are what tests assert on.
        main = (UI_ModeMain) RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM/2026_12_16");
        dir.mkdirs();
        // The same database that the gallery reads; rows inserted here are what its grid lists.
        db = new MediaGroupUtil(main);
        db.open();
    }

    @Test(timeout = 60000)
    public void gridListsTheDatabaseAndTheDemoFolder() throws Exception {
        add("A.jpg", 0, 64, 32, 0, 1, 0);
        File demo = new File(Environment.getExternalStorageDirectory(), "DCIM/DEMO");
        demo.mkdirs();
        // D.jpg gets no database row; it reaches the grid only through the DEMO folder, and
        // loading writes its D.thm.
        jpeg(new File(demo, "D.jpg"), 64, 32);
        UI_PhoneGalleryController g = open(null);
        assertEquals(2, g.galleryModel.gridAdapter.getCount());
        assertTrue(new File(demo, "D.thm").exists());
    }

    @Test(timeout = 60000)
    public void deleteTabSelectionAndYesDeleteTheFile() throws Exception {
        add("A.jpg", 0, 64, 32, 0, 1, 0);
        add("B.jpg", 0, 64, 32, 0, 2, 0);
        UI_PhoneGalleryController g = open(null);
        g.findViewById(R.id.IB_ui_multiview_btnDeleteTab).performClick();
        run(100);
        GridView grid = g.findViewById(R.id.GV_ui_multiview_HeaderGridView);
        String first = g.galleryModel.fileBrowser.getFilePath(0);
        // The first file is at position getNumColumns(), after the header's row, as single() also
        // uses.
        grid.performItemClick(null, grid.getNumColumns(), 0);
        g.findViewById(R.id.B_ui_multiview_Delete).performClick();
        run(100);
        // The negative button is the one this test treats as yes to delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Polls up to 5 s for the grid to drop to one cell; first was read before the delete, so
        // its file can be checked afterwards.
        for (int i = 0; i < 50 && g.galleryModel.gridAdapter.getCount() != 1; i++) run(100);
        assertEquals(1, g.galleryModel.gridAdapter.getCount());
        assertFalse(new File(first).exists());
    }

    @Test(timeout = 60000)
    public void singleViewPlaysAVideoAndCyclesThe360Modes() throws Exception {
        String video = add("V_stitched.mp4", 1, 64, 32, 90, 1, 0);
        // Registers a 300 ms duration with no preparation delay for this URI, so that
        // Robolectric's MediaPlayer can play the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(video), null), new ShadowMediaPlayer.MediaInfo(300, 0));
        UI_PhoneGalleryController g = single(open(null));
        g.findViewById(R.id.IB_ui_singleview_FileType).performClick();
        for (int i = 0; i < 50 && g.galleryModel.playerState != 5; i++) run(100);
        // playerState 5 with mode 1058 marks playback; stopping it and feeding a new surface
        // returns the screen to mode 1056.
        assertEquals(5, g.galleryModel.playerState);
        assertEquals(1058, main.getMode());
        g.findViewById(R.id.IB_ui_singleview_StopPlayVideo).performClick();
        run(300);
        surface(g);
        assertEquals(1056, main.getMode());
        // The display-mode button cycles motion, touch and VR, each showing the file in the 360 player (state 2), then flat.
        for (int mode : new int[] {1, 2, 3, 0}) {
            g.findViewById(R.id.IB_ui_singleview_btnDisplayModeTab).performClick();
            run(300);
            assertEquals(mode, g.galleryModel.displayMode);
            // States 2 and 6 are the values the player reaches after each press; after the four
            // presses the mode is 1059.
            assertEquals(mode == 0 ? 6 : 2, g.galleryModel.playerState);
        }
        assertEquals(1059, main.getMode());
    }

    @Test(timeout = 60000)
    public void shareHandsTheFileToTheShareSheet() throws Exception {
        add("A.jpg", 0, 64, 32, 0, 1, 0);
        // The media index, which the scan the app asks for fills on a phone.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[] {7});
                return c;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        UI_PhoneGalleryController g = single(open(null));
        g.findViewById(R.id.IB_ui_singleview_btnShareTab).performClick();
        run(100);
        // The share sheet is started for a result, and the intent is read from the activity's own
        // record.
        Intent share = shadowOf(g).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("content://media/external/images/media/7", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Transition 33554432 stays blocked while the share sheet is out and is allowed again once
        // its result arrives.
        assertFalse(main.isTransitionAllowed(33554432L));
        shadowOf(g).receiveResult(share, Activity.RESULT_OK, null);
        run(100);
        assertTrue(main.isTransitionAllowed(33554432L));
    }

    @Test(timeout = 60000)
    public void stitchOfAFileWithoutVideoEndsWithoutOutput() throws Exception {
        // add() writes JPEG bytes even under an .mp4 name, so the stitch finds no video to work
        // on.
        add("V.mp4", 1, 64, 32, 90, 1, 0);
        UI_PhoneGalleryController g = single(open(null));
        g.findViewById(R.id.IB_ui_singleview_btnCreate360StitchMovieTab).performClick();
        run(100);
        // Right after the press, the stitch editor exists and its dialog is showing.
        assertTrue(g.galleryModel.stitchEditor != null && ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 50 && main.getMode() != 1056; i++) run(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Only V.mp4 and V.thm remain in the folder, so the stitch wrote nothing.
        assertEquals(2, dir.list().length);
    }

    @Test(timeout = 60000)
    public void streamWithoutInternetTurnsToWifiDirect() throws Exception {
        add("V_stitched.mp4", 1, 64, 32, 90, 1, 0);
        UI_PhoneGalleryController g = single(open(null));
        g.findViewById(R.id.IB_ui_singleview_btnStreamingVideoTab).performClick();
        run(100);
        // The broadcast button starts the stream after the streaming tab opened its panel.
        g.findViewById(R.id.IB_ui_liveview_BroadcastGoogle).performClick();
        // The ping fails: off the camera's Wi-Fi Direct, the app asks the camera link to switch to it (mode 432).
        for (int i = 0; i < 50 && main.getMode() != 432; i++) run(100);
        assertEquals(432, main.getMode());
    }

    @Test(timeout = 60000)
    public void createMovieMakesAVideoFromTheGroupsFrames() throws Exception {
        // Four frames F0 to F3 of type 2, 64×48, in group 1 with child indexes 0 to 3.
        for (int i = 0; i < 4; i++) add("F" + i + ".jpg", 2, 64, 48, 0, 1, i);
        MediaFormat max = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Registers an AVC encoder that allows up to 640×480 with baseline profile level 3.1 and
        // YUV420 semi-planar input, so the app's codec lookup finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(max).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // Both buffers are 460,800 bytes (640×480 luma = 307,200 plus half that for chroma), and
        // the codec copies each input into its output.
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(460800, 460800, (in, out) -> out.put(in)));
        UI_PhoneGalleryController g = single(open(null));
        g.findViewById(R.id.IB_ui_singleview_btnCreateMovieTab).performClick();
        // next() returns the started intent, and the video-making screen is built from it;
        // imageState 1 is then awaited.
        UI_VideoMakingController v = Robolectric.buildActivity(UI_VideoMakingController.class, next(UI_VideoMakingController.class)).setup().get();
        for (int i = 0; i < 50 && v.dataSource.imageState != 1; i++) run(100);
        // The range bar's end pointer dragged to the left edge stops one frame after the start: frames 0 and 1.
        RelativeLayout.LayoutParams end = (RelativeLayout.LayoutParams) v.findViewById(R.id.horizontal_scroll_style_end_pointer).getLayoutParams();
        View bar = v.findViewById(R.id.horizontal_scroll_style_touch_area);
        long t = SystemClock.uptimeMillis();
        // The drag starts at the end pointer's centre and moves to x = 0; the end stops one frame
        // after the start, leaving frames 0 and 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end.leftMargin + end.width / 2, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 20, 0));
        v.findViewById(R.id.B_ui_videomaking_SwitchFrameRate).performClick();
        run(100);
        ((ListView) v.findViewById(R.id.LV_ui_videomaking_menu_listOption)).performItemClick(null, 1, 0);
        run(100);
        assertEquals(v.getString(R.string.create_frame_rate_5), ((TextView) v.findViewById(R.id.TV_ui_videomaking_FrameRateTitle)).getText());
        // The preview plays the range to its end frame and stops.
        v.findViewById(R.id.IB_ui_videomaking_ControlButton).performClick();
        for (int i = 0; i < 30 && v.dataSource.previewOffset != 1; i++) run(100);
        // The extra 300 ms confirms that the preview stays at offset 1 instead of going past the
        // end frame.
        run(300);
        assertEquals(1, v.dataSource.previewOffset);
        assertEquals(1296, main.getMode());
        v.findViewById(R.id.IB_ui_videomaking_btnMake).performClick();
        for (int i = 0; i < 100 && !v.dataSource.videoCreated; i++) run(100);
        // Robolectric's encoder copies each 640x480 YUV frame into the file.
        assertEquals(2 * 460800, new File(dir, "F0.mp4").length());
        assertTrue(new File(dir, "F0.thm").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button starts the phone gallery again, which opens with
        // the new video as its current file.
        UI_PhoneGalleryController back = open(next(UI_PhoneGalleryController.class));
        assertEquals("F0.mp4", back.galleryModel.fileBrowser.getFileName(back.galleryModel.currentIndex));
        assertEquals(2, back.galleryModel.gridAdapter.getCount());
    }

    /** Waits for the next screen the app starts, which must be of this type. */
    Intent next(Class<? extends Activity> type) {
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            run(100);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps the grid's first file: the single view opens on it. */
    UI_PhoneGalleryController single(UI_PhoneGalleryController g) {
        GridView grid = g.findViewById(R.id.GV_ui_multiview_HeaderGridView);
        // Taps position getNumColumns(), the first file after the header's row, and expects the
        // single view's mode 1056.
        grid.performItemClick(null, grid.getNumColumns(), 0);
        run(300);
        assertEquals(1056, main.getMode());
        surface(g);
        return g;
    }

    /** The player's TextureView gets a surface when drawn, which the host's renderer does. */
    static void surface(UI_PhoneGalleryController g) {
        TextureView player = g.findViewById(R.id.TV_ui_singleview_VideoPlayer);
        // The listener is called directly with a 640×320 surface because Robolectric draws no
        // TextureView.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 640, 320);
        run(100);
    }

    /** Opens the phone gallery and waits for its grid. */
    UI_PhoneGalleryController open(Intent intent) {
        UI_PhoneGalleryController g = Robolectric.buildActivity(UI_PhoneGalleryController.class, intent).setup().get();
        // Checks gridAdapter for null before isLoaded, polling up to 100 × 50 ms = 5 s, and then
        // runs 100 ms more for the grid to settle.
        for (int i = 0; i < 100 && (g.galleryModel.gridAdapter == null || !g.galleryModel.isLoaded); i++) run(50);
        run(100);
        return g;
    }

    /** A file in the phone's DCIM folder and its row in the app's database. */
    String add(String name, int type, int width, int height, int seconds, int group, int child) throws Exception {
        File f = new File(dir, name);
        jpeg(f, width, height);
        // For a .jpg name the replace changes nothing, so the same file is written twice with
        // identical bytes; for .mp4 the second write makes the .thm.
        jpeg(new File(dir, name.replace(".mp4", ".thm")), width, height);
        // The row's size is read after both writes, so it matches the file on disk.
        db.insertLocalFile(name, dir.getPath() + "/", f.length(), type, 1, width, height, seconds, 1000L * group, 1000L,
                group, child, true, true, true, true, false, false, false);
        return f.getPath();
    }

    static void jpeg(File f, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank ARGB bitmap is compressed to JPEG at quality 80, which gives a decodable
            // image of the requested size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /** Runs the main Looper while the app's threads work in real time. */
    static void run(long ms) {
        // Each 50 ms step advances the looper's clock and sleeps 20 ms for real; run(100) takes
        // two steps, and a value that is not a multiple of 50 rounds up, so run(30) takes one.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
