/*
 * Pages through a row of full-size views. The FrameLayout child is the page width times the item
 * count wide, and fillWindow keeps the current page and one page either side attached, each at a
 * left margin of its position times the width. Touches are taken over completely: once set up,
 * onInterceptTouchEvent claims every gesture. onTouchEvent then moves the row with the finger and,
 * on release, snaps to a page through scrollTo, which clamps the index, refills the window and
 * reports the current page. bind shows an item's preview or thumbnail at once and asks the
 * FrameLoader for what is missing, and show draws each frame if its page is still attached.
 * removeItem, refresh and getBitmap read the config without checking it, so setup must run first.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleAdapter;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleHolder;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleItem;

/**
 * Full-screen pager: one adapter page per screen width, swiped page by page. Only the current page and its
 * neighbours are attached; pages that leave that window are handed back to the adapter as convert views.
 */
public class SingleHorizontalScrollView extends HorizontalScrollView
{
    public interface CurrentIndexListener
    {
        void onCurrentChanged(int index, View view);
    }

    /** directionFlag 1: a tap (no drag), 2: a drag started. */
    public interface ScrollActionListener
    {
        void onScrollAction(int directionFlag, PointF point);
    }

    public interface TouchListener
    {
        void onItemTouch(int index, MotionEvent event);
    }

    /** Told when the current page's bitmap has been loaded. */
    public interface ImageLoadListener
    {
        void onImageLoaded(int index, Bitmap bitmap);
    }

    /** type 0 shows the thumbnail first and then the preview of the current page; type 1 the preview only. */
    public static class ScrollConfig
    {
        public AbstractSingleAdapter adapter;
        public FrameLoader frameLoader;
        public int type;
        public int width;
        public int height;
    }

    private FrameLayout pages;
    /**
     * Also holds the page width and height used for every offset.
     */
    private ScrollConfig config;
    /**
     * clamp keeps this between 0 and count-1, and at 0 when there are no pages.
     */
    private int currentIndex = 0;
    // Attached pages by position, and pages waiting to be reused.
    private final ArrayList<View> attached = new ArrayList<>();
    private final ArrayList<Integer> attachedPositions = new ArrayList<>();
    private final ArrayList<View> scrap = new ArrayList<>();

    private CurrentIndexListener currentIndexListener;
    private ScrollActionListener scrollActionListener;
    private TouchListener touchListener;
    private ImageLoadListener imageLoadListener;

    private float downX;
    /**
     * Scroll position at the press, which a drag's offset is measured from.
     */
    private int downScrollX;
    /**
     * Set once a move passes the touch slop; onLayout leaves the scroll position alone while it is
     * true.
     */
    private boolean dragging;
    private int touchSlop;

    public SingleHorizontalScrollView(Context context)
    {
        super(context);
        init(context);
    }

    public SingleHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setHorizontalScrollBarEnabled(false);
        touchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        pages = new FrameLayout(context);
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setCurrentIndexListener(CurrentIndexListener listener)
    {
        currentIndexListener = listener;
    }

    public void setScrollActionListener(ScrollActionListener listener)
    {
        scrollActionListener = listener;
    }

    public void setTouchListener(TouchListener listener)
    {
        touchListener = listener;
    }

    public void setImageLoadListener(ImageLoadListener listener)
    {
        imageLoadListener = listener;
    }

    public void setup(ScrollConfig config, int index)
    {
        this.config = config;
        // Old pages go to scrap, so the new adapter receives them as convert views.
        recycleAll();
        currentIndex = clamp(index);
        layoutPages();
        scrollTo(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Drops a page from the adapter; the pages after it move down one. refresh() redraws. */
    public void removeItem(int index)
    {
        // Nothing is redrawn here; refresh rebinds. With current page 3, removing page 1 makes it
        // 2, and removing the last page while it is current clamps to the new last page.
        config.adapter.removeItem(index);
        if (index < currentIndex)
        {
            currentIndex--;
        }
        currentIndex = clamp(currentIndex);
    }

    /** Rebinds every attached page from the adapter, e.g. after removeItem or a data change. */
    public void refresh()
    {
        recycleAll();
        currentIndex = clamp(currentIndex);
        layoutPages();
        scrollTo(currentIndex);
    }

    /** Jumps to the page, without animation, and reports it as current. */
    public void scrollTo(int index)
    {
        if (config == null || config.adapter.getCount() == 0)
        {
            // Before setup, or with no pages, the index stays as it was.
            return;
        }
        currentIndex = clamp(index);
        // Attaching the pages before notifyCurrent lets it hand the listener the page view instead
        // of null.
        fillWindow();
        super.scrollTo(currentIndex * config.width, 0);
        notifyCurrent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Claiming every event once set up means the pages' children never receive touches, and
        // all of them arrive in onTouchEvent.
        return config != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (config == null || config.adapter.getCount() == 0)
        {
            return false;
        }
        if (!isEnabled())
        {
            return true;
        }
        if (touchListener != null)
        {
            // Receives every event, including the moves and the release of a drag, with the index
            // as it stood before any page turn.
            touchListener.onItemTouch(currentIndex, event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downScrollX = getScrollX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Reported once per gesture, when the finger first passes the slop.
                if (!dragging && Math.abs(dx) > touchSlop)
                {
                    dragging = true;
                    if (scrollActionListener != null)
                    {
                        scrollActionListener.onScrollAction(2, new PointF(event.getX(), event.getY()));
                    }
                }
                if (dragging)
                {
                    int max = (config.adapter.getCount() - 1) * config.width;
                    // The row follows the finger from where it stood at the press, held between
                    // the first and last page. The window is then refilled around the page under
                    // the left edge: scrollX 1500 with 1080-pixel pages centers it on page 1.
                    super.scrollTo(Math.max(0, Math.min(max, downScrollX - (int) dx)), 0);
                    fillWindow(getScrollX() / Math.max(1, config.width));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                {
                    if (scrollActionListener != null)
                    {
                        scrollActionListener.onScrollAction(1, new PointF(event.getX(), event.getY()));
                    }
                    break;
                }
                // A drag over a quarter of the page turns it; a shorter one springs back.
                int moved = downX > event.getX() ? 1 : -1;
                int target = Math.abs(event.getX() - downX) > config.width / 4 ? currentIndex + moved : currentIndex;
                scrollTo(target);
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to the current page.
                scrollTo(currentIndex);
                dragging = false;
                break;
        }
        // Consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Before the first layout the pages had no width, so the scroll position is set again.
        if (config != null && !dragging)
        {
            // Skipped during a drag, so a layout pass doesn't pull the page out from under the
            // finger.
            super.scrollTo(currentIndex * config.width, 0);
        }
    }

    private int clamp(int index)
    {
        int count = config == null ? 0 : config.adapter.getCount();
        // Example with 5 pages: 9 gives 4 and -2 gives 0; with no pages the result is 0.
        return Math.max(0, Math.min(index, count - 1));
    }

    private void layoutPages()
    {
        setSize(pages, config.width * config.adapter.getCount(), config.height);
    }

    private static void setSize(View view, int width, int height)
    {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
        // HorizontalScrollView measures its child without a width limit, so the full width is a minimum.
        view.setMinimumWidth(width);
    }

    private void recycleAll()
    {
        // Items keep their bitmaps here, unlike pages detached in fillWindow.
        for (View page : attached)
        {
            pages.removeView(page);
            scrap.add(page);
        }
        attached.clear();
        attachedPositions.clear();
    }

    private void fillWindow()
    {
        fillWindow(currentIndex);
    }

    // Keeps pages center-1 .. center+1 attached, taking convert views from pages that left the window.
    private void fillWindow(int center)
    {
        // Center 0 attaches pages 0 and 1; center 4 of 5 pages attaches pages 3 and 4.
        int first = Math.max(0, center - 1);
        int last = Math.min(config.adapter.getCount() - 1, center + 1);
        for (int i = attached.size() - 1; i >= 0; i--)
        {
            int position = attachedPositions.get(i);
            if (position < first || position > last)
            {
                View page = attached.remove(i);
                attachedPositions.remove(i);
                pages.removeView(page);
                scrap.add(page);
                // Out of the window the item lets go of its pictures; the loader's cache has them if it comes back.
                if (position < config.adapter.getCount())
                {
                    AbstractSingleItem item = config.adapter.getItemForPosition(position);
                    item.setBitmap(null);
                    item.setPreviewBitmap(null);
                }
            }
        }
        for (int position = first; position <= last; position++)
        {
            if (attachedPositions.contains(position))
            {
                continue;
            }
            View convert = scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
            View page = config.adapter.getView(position, convert, pages);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(config.width, config.height, Gravity.LEFT | Gravity.TOP);
            params.leftMargin = position * config.width;
            pages.addView(page, params);
            attached.add(page);
            attachedPositions.add(position);
            bind(page, position);
        }
    }

    private void bind(View page, final int position)
    {
        // Each page must carry an AbstractSingleHolder tag from the adapter.
        final AbstractSingleHolder holder = (AbstractSingleHolder) page.getTag();
        final AbstractSingleItem item = config.adapter.getItemForPosition(position);
        // The preview is shown in place of the thumbnail whenever the item has one.
        Bitmap shown = item.hasPreviewBitmap() ? item.getPreviewBitmap() : item.getBitmap();
        holder.getThumbnail().setImageBitmap(shown);
        if (config.frameLoader == null)
        {
            // Without a loader, a page shows only the bitmaps its item already holds.
            return;
        }
        // Type 0 fetches the thumbnail with -1 for width and height. Its frame is drawn only while
        // no preview has arrived, so it never covers a preview.
        if (config.type == 0 && item.getBitmap() == null && item.getThumbnailPath() != null)
        {
            config.frameLoader.load(item.getThumbnailPath(), position, 0, -1, -1, new FrameLoader.FrameCallback()
            {
                @Override
                public void onFrameLoaded(Bitmap frame, int index)
                {
                    item.setBitmap(frame);
                    if (!item.hasPreviewBitmap())
                    {
                        show(index, frame);
                    }
                }
            });
        }
        if (!item.hasPreviewBitmap() && item.getPreviewPath() != null)
        {
            // The preview is requested at the page size, with 1 as the argument where the
            // thumbnail load passes 0.
            config.frameLoader.load(item.getPreviewPath(), position, 1, config.width, config.height, new FrameLoader.FrameCallback()
            {
                @Override
                public void onFrameLoaded(Bitmap frame, int index)
                {
                    item.setPreviewBitmap(frame);
                    show(index, frame);
                }
            });
        }
        else if (shown != null && position == currentIndex && imageLoadListener != null)
        {
            imageLoadListener.onImageLoaded(position, shown);
        }
    }

    // Draws a loaded frame if its page is still attached, and tells the listener when it is the current one.
    private void show(int index, Bitmap frame)
    {
        if (frame == null)
        {
            // A failed load leaves the page showing what it had.
            return;
        }
        int slot = attachedPositions.indexOf(index);
        // The page may have left the window before the frame arrived; then only the item keeps the
        // frame.
        if (slot >= 0)
        {
            ((AbstractSingleHolder) attached.get(slot).getTag()).getThumbnail().setImageBitmap(frame);
        }
        if (index == currentIndex && imageLoadListener != null)
        {
            imageLoadListener.onImageLoaded(index, frame);
        }
    }

    private void notifyCurrent()
    {
        if (currentIndexListener != null)
        {
            int slot = attachedPositions.indexOf(currentIndex);
            // Null when the current page isn't attached.
            currentIndexListener.onCurrentChanged(currentIndex, slot >= 0 ? attached.get(slot) : null);
        }
    }

    public Bitmap getBitmap(int index)
    {
        // index must be a valid adapter position; this method doesn't check it.
        AbstractSingleItem item = config.adapter.getItemForPosition(index);
        return item.hasPreviewBitmap() ? item.getPreviewBitmap() : item.getBitmap();
    }
}
