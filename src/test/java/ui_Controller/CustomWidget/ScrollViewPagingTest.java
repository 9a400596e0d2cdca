/*
 * Drives the gallery's single-image pager, its thumbnail strip and the frame loader with touch
 * events and direct calls on a Robolectric activity, then checks indexes, scroll offsets and which
 * bitmap each view shows. Ten 1×1 bitmaps serve as item identities and are compared with
 * assertSame, so a reused view that still shows its old item fails even though all the bitmaps
 * look alike. The inflated counter is raised by each test adapter's getView whenever it has to
 * build a view, which puts a bound on how many views the widgets create instead of reusing. The
 * preview and loader tests go through the app's database-backed adapter and the frame loader, and
 * step the main Looper so their results arrive.
 */
package ui_Controller.CustomWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ui_Controller.CustomWidget.ListHorizontalScrollView.ListHorizontalScrollView;
import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListAdapter;
import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListItem;
import ui_Controller.CustomWidget.ListHorizontalScrollView.list.ListHolder;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleAdapter;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleHolder;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleItem;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.preview.PreviewAdapter;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.preview.PreviewHolder;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.SelectionState;

import com.abilitycorp.Pocket360.R;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-image pager and the thumbnail strip of the gallery viewers: swipes turn whole pages, pages and
 * cells are reused as they scroll away, and a reused view shows its new item's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollViewPagingTest {
    /**
     * Number of items, and of bitmaps, in every test; the pager runs through pages 0 to 7 and the
     * strip shows cells 5 to 7, so both need items past the visible window.
     */
    private static final int COUNT = 10;
    private Activity activity;
    private final Bitmap[] bitmaps = new Bitmap[COUNT];
    /**
     * JUnit makes a new instance for each test, so this count starts at zero in each one.
     */
    private int inflated = 0;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < COUNT; i++) {
            // Each item gets its own bitmap object, and only its identity is ever checked.
            bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Holder the pager reaches through getThumbnail; getView puts it on the view's tag, so it
     * stays with the view when the view is reused.
     */
    private class Page extends AbstractSingleHolder {
        ImageView image;

        @Override
        public ImageView getThumbnail() {
            return image;
        }
    }

    /**
     * Items carry their bitmaps, but getView never binds one, so whatever a page shows must have
     * been put there by the pager itself.
     */
    private class PageAdapter extends AbstractSingleAdapter {
        final ArrayList<AbstractSingleItem> items = new ArrayList<>();

        PageAdapter() {
            for (int i = 0; i < COUNT; i++) {
                // Copied into a final local so that each anonymous item keeps the bitmap of its
                // own index.
                final Bitmap bitmap = bitmaps[i];
                items.add(new AbstractSingleItem() {
                    @Override
                    public Bitmap getBitmap() {
                        return bitmap;
                    }
                });
            }
        }

        @Override public AbstractSingleItem getSingleItem(int position) { return items.get(position); }
        @Override public AbstractSingleItem getItemForPosition(int position) { return items.get(position); }
        /**
         * Removing shifts every later item down by one, which the remove step of the pager test
         * depends on.
         */
        @Override public void removeItem(int position) { items.remove(position); }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A view is built only when none is offered for reuse; a reused view comes back
            // unchanged, still tagged with its old holder.
            if (view == null) {
                inflated++;
                Page page = new Page();
                page.image = new ImageView(activity);
                view = page.image;
                view.setTag(page);
            }
            return view;
        }
    }

    /**
     * Takes raw pixel x values and always sends both MOVEs; it does not step the Looper, so the
     * tests read the scroll state straight after ACTION_UP.
     */
    private void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    /**
     * Assumes an ImageView holding a BitmapDrawable; a view without a drawable fails with a
     * NullPointerException.
     */
    private static Bitmap shown(View view) {
        return ((android.graphics.drawable.BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void pagerTurnsOnePagePerSwipeAndReusesPagesThatLeaveTheWindow() {
        SingleHorizontalScrollView pager = new SingleHorizontalScrollView(activity);
        final ArrayList<Integer> current = new ArrayList<>();
        final ArrayList<View> currentViews = new ArrayList<>();
        // Records every index and page view the pager reports, so the checks can read the latest
        // one.
        pager.setCurrentIndexListener(new SingleHorizontalScrollView.CurrentIndexListener() {
            @Override
            public void onCurrentChanged(int index, View view) {
                current.add(index);
                currentViews.add(view);
            }
        });
        SingleHorizontalScrollView.ScrollConfig config = new SingleHorizontalScrollView.ScrollConfig();
        config.adapter = new PageAdapter();
        config.width = 400;
        config.height = 100;
        config.type = 1;
        pager.setup(config, 0);
        // A view that is not attached is never laid out on its own, so it gets the 400×100 page
        // size here, before any touch.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 100);

        // A drag of 50 px is 12.5% of a 400 px page.
        swipe(pager, 300, 250);                 // under a quarter page: springs back
        assertEquals(0, pager.getCurrentIndex());
        // Dragging right from page 0 would ask for page −1, which does not exist.
        swipe(pager, 100, 300);                 // backwards from the first page: stays
        assertEquals(0, pager.getCurrentIndex());
        // Each swipe drags 250 px to the left, more than a quarter page, so the index rises by one
        // and scrollX lands on a whole page; after the third swipe it reads 3 × 400 = 1200.
        for (int i = 1; i <= 7; i++) {
            swipe(pager, 350, 100);
            assertEquals(i, pager.getCurrentIndex());
            assertEquals(i * 400, pager.getScrollX());
            assertSame(bitmaps[i], shown(currentViews.get(currentViews.size() - 1)));
        }
        assertEquals(Integer.valueOf(7), current.get(current.size() - 1));
        // Seven page turns served by at most four page views means the pager reuses the pages that
        // leave its window.
        assertTrue("pages inflated: " + inflated, inflated <= 4);

        // Items 0 to 9 lose index 3, so the bitmap of item 7 moves to index 6, and the current
        // page has to follow it there.
        pager.removeItem(3);                    // a page before the current one goes: current moves down
        pager.refresh();
        assertEquals(6, pager.getCurrentIndex());
        assertSame(bitmaps[7], shown(currentViews.get(currentViews.size() - 1)));
    }

    /**
     * Keeps its selection flag so the test can check what setSelectedIndex marked.
     */
    private class Cell extends AbstractListItem {
        final Bitmap bitmap;
        boolean selected;

        Cell(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override public Bitmap getBitmap() { return bitmap; }
        @Override public void setSelected(boolean value) { selected = value; }
        @Override public boolean isSelected() { return selected; }
    }

    @Test
    public void stripReusesCellsWhileScrollingAndReportsTheTappedCell() {
        final ArrayList<Cell> cells = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            cells.add(new Cell(bitmaps[i]));
        }
        AbstractListAdapter adapter = new AbstractListAdapter() {
            @Override public AbstractListItem getListItem(int position) { return cells.get(position); }
            @Override public AbstractListItem getItemForPosition(int position) { return cells.get(position); }
            @Override public void removeItem(int position) { cells.remove(position); }
            @Override public int getCount() { return cells.size(); }
            @Override public Object getItem(int position) { return cells.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    inflated++;
                    // The holder has both its image and its focus icon filled in, and it rides on
                    // the view's tag like the pager's holder does.
                    ListHolder holder = new ListHolder();
                    holder.image = new ImageView(activity);
                    holder.focusIcon = new ImageView(activity);
                    view = holder.image;
                    view.setTag(holder);
                }
                return view;
            }
        };
        ListHorizontalScrollView strip = new ListHorizontalScrollView(activity);
        final ArrayList<Integer> tapped = new ArrayList<>();
        strip.setOnItemClickListener(new ListHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                tapped.add(index);
            }
        });
        // The checks below take 100 as the cell width, so cell i starts at x = i × 100.
        strip.setup(adapter, null, 100, 100);
        strip.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 200, 100);

        // Cell 6 spans 600 to 700, so its centre is at 650; centring it in the 200 px view puts
        // the scroll at 650 − 100 = 550.
        strip.setSelectedIndex(6);              // centred: 650 - 100 = 550
        assertEquals(550, strip.getScrollX());
        assertTrue(cells.get(6).isSelected());
        ViewGroup row = (ViewGroup) strip.getChildAt(0);
        // At scroll 550 the 200 px window covers 550 to 750, which is cells 5 to 7; up to five
        // attached cells leaves room for one spare cell on each side.
        assertTrue("cells attached: " + row.getChildCount(), row.getChildCount() <= 5);
        for (int i = 0; i < row.getChildCount(); i++) {
            View cell = row.getChildAt(i);
            // A cell's left margin gives its position (600 gives 6), so each attached cell must
            // show the bitmap of that position.
            int position = ((ViewGroup.MarginLayoutParams) cell.getLayoutParams()).leftMargin / 100;
            assertSame(bitmaps[position], shown(cell));
        }
        assertTrue("cells inflated: " + inflated, inflated <= 8);

        // A DOWN and an UP at one point with no move between them make a tap at x = 130.
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 130, 50, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 130, 50, 0));
        assertEquals(Integer.valueOf(6), tapped.get(0));   // (550 + 130) / 100
    }

    @Test
    public void previewPagerRebindsTheFileTypeBadgeOfAReusedPage() {
        FileDatabaseView view = new FileDatabaseView();
        view.records = new java.util.HashMap<>();
        // Six records: even indexes are JPG photos with fileType 0, odd ones MP4 videos with
        // fileType 1.
        for (int g = 0; g < 6; g++) {
            FileDatabaseView.Record record = new FileDatabaseView.Record();
            record.groupIndex = g;
            record.fileName = "F" + g + (g % 2 == 0 ? ".JPG" : ".MP4");
            record.directory = "/none/";
            record.fileType = g % 2;             // photos and videos in turn
            view.records.put(FileDatabaseView.key(g, 0), record);
            SelectionState entry = new SelectionState();
            entry.secondIndex = g;
            entry.selectedIndices.add(0);
            view.items.add(entry);
        }
        FileDatabase database = new FileDatabase();
        database.loadView(view, 1);
        SingleHorizontalScrollView pager = new SingleHorizontalScrollView(activity);
        final ArrayList<View> currentViews = new ArrayList<>();
        pager.setCurrentIndexListener(new SingleHorizontalScrollView.CurrentIndexListener() {
            @Override
            public void onCurrentChanged(int index, View page) {
                currentViews.add(page);
            }
        });
        SingleHorizontalScrollView.ScrollConfig config = new SingleHorizontalScrollView.ScrollConfig();
        config.adapter = new PreviewAdapter(activity, database, 400, 100);
        config.width = 400;
        config.height = 100;
        config.type = 1;
        pager.setup(config, 0);

        // Each odd page should carry the video badge and each even page none, so a reused page
        // that last showed a video must clear its badge when it shows a photo.
        for (int i = 1; i < 6; i++) {
            pager.scrollTo(i);
            ImageView badge = ((PreviewHolder) currentViews.get(currentViews.size() - 1).getTag()).typeIcon;
            if (i % 2 == 0) {
                assertNull("page " + i, badge.getDrawable());
            } else {
                assertEquals("page " + i, R.drawable.gallery_singleview_filetype_video, shadowOf(badge.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void loaderDeliversAPendingFrameUnderItsShiftedIndexAfterARemove() throws Exception {
        // Real JPEG from the test resources, so the loader has an actual frame to decode.
        String photo = new java.io.File(getClass().getResource("/camera/photo.jpg").toURI()).getPath();
        FrameLoader loader = new FrameLoader(new FrameLoader.LoadOptions());
        final ArrayList<Integer> delivered = new ArrayList<>();
        FrameLoader.FrameCallback callback = new FrameLoader.FrameCallback() {
            @Override
            public void onFrameLoaded(Bitmap frame, int index) {
                assertTrue(frame != null);
                delivered.add(index);
            }
        };
        // Requests for indexes 3 and 5 are queued before remove(3); the frame for 3 is dropped and
        // the one for 5 moves down to 4.
        loader.load(photo, 3, 1, -1, -1, callback);
        loader.load(photo, 5, 0, -1, -1, callback);
        loader.remove(3);                       // the thumbnail screen deleted page 3: page 5 is now 4
        // Polls up to 250 × 20 ms, about 5 s, and idles the main Looper each time so a callback
        // posted there gets to run.
        for (int i = 0; i < 250 && delivered.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // One more wait and idle lets a late second delivery show up, so the check sees exactly
        // one frame, delivered as 4.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(4), delivered);
    }
}
