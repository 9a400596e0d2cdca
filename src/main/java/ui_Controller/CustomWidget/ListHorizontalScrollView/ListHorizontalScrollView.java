/*
 * Lays out a FrameLayout as wide as all the items inside a horizontal scroll view, and places each
 * attached cell at a left margin of its index times itemWidth. fillWindow runs after setup,
 * refresh, scrolls and layouts. It attaches the cells in view from the adapter, reusing detached
 * cells through a scrap list, and bind fills them from the item's cached bitmap or from the
 * FrameLoader. The selection is stored on the items through setSelected, which bindFocus reads to
 * show each cell's focus icon. setup must run before setSelectedIndex, removeItem or refresh,
 * which read the adapter.
 */
package ui_Controller.CustomWidget.ListHorizontalScrollView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListAdapter;
import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListItem;
import ui_Controller.CustomWidget.ListHorizontalScrollView.list.ListHolder;

/**
 * Horizontal thumbnail strip: cells of one width side by side, the selected one framed. Only the cells in
 * sight (and one either side) are attached; cells that scroll away are handed back to the adapter for reuse.
 */
public class ListHorizontalScrollView extends HorizontalScrollView
{
    public interface OnItemClickListener
    {
        void onItemClick(int index);
    }

    /**
     * The scroll view's only child, sized to itemWidth times the item count; the cells are its
     * children.
     */
    private FrameLayout cells;
    private AbstractListAdapter adapter;
    private FrameLoader frameLoader;
    private int itemWidth;
    private int itemHeight;
    private int selectedIndex = -1;
    /**
     * Parallel lists: attached.get(i) shows the position attachedPositions.get(i).
     */
    private final ArrayList<View> attached = new ArrayList<>();
    private final ArrayList<Integer> attachedPositions = new ArrayList<>();
    /**
     * Detached cells, handed to the adapter as convert views.
     */
    private final ArrayList<View> scrap = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private float downX;
    private int touchSlop;

    public ListHorizontalScrollView(Context context)
    {
        super(context);
        init(context);
    }

    public ListHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setHorizontalScrollBarEnabled(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        cells = new FrameLayout(context);
        addView(cells, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setup(AbstractListAdapter adapter, FrameLoader frameLoader, int itemWidth, int itemHeight)
    {
        this.adapter = adapter;
        this.frameLoader = frameLoader;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        refresh();
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /** Frames the item and scrolls the strip so that it sits in the middle, as far as the ends allow. */
    public void setSelectedIndex(int index)
    {
        // These bounds checks let -1 or a stale index pass without touching any item.
        if (selectedIndex >= 0 && selectedIndex < adapter.getCount())
        {
            adapter.getItemForPosition(selectedIndex).setSelected(false);
        }
        selectedIndex = index;
        if (index >= 0 && index < adapter.getCount())
        {
            adapter.getItemForPosition(index).setSelected(true);
        }
        for (int i = 0; i < attached.size(); i++)
        {
            bindFocus(attached.get(i), attachedPositions.get(i));
        }
        // Centers the cell. With a 1000-pixel strip and 200-pixel cells, index 5 scrolls to 1000 -
        // 400 = 600. Index 1 would give -200 and is held at 0, and HorizontalScrollView.scrollTo
        // holds the far end.
        scrollTo(Math.max(0, index * itemWidth - (getWidth() - itemWidth) / 2), 0);
        fillWindow();
    }

    public void removeItem(int index)
    {
        adapter.removeItem(index);
        // Keeps the same item selected after the later ones shift down; removing the selected item
        // leaves no selection.
        if (index < selectedIndex)
        {
            selectedIndex--;
        }
        else if (index == selectedIndex)
        {
            selectedIndex = -1;
        }
        refresh();
    }

    /** Rebinds every cell from the adapter. */
    public void refresh()
    {
        for (View cell : attached)
        {
            cells.removeView(cell);
            scrap.add(cell);
        }
        attached.clear();
        attachedPositions.clear();
        LayoutParams params = (LayoutParams) cells.getLayoutParams();
        // Example: 12 items of 200 pixels make the row 2400 pixels wide.
        params.width = itemWidth * adapter.getCount();
        params.height = itemHeight;
        cells.setLayoutParams(params);
        // HorizontalScrollView measures its child without a width limit, so the full width is a minimum.
        cells.setMinimumWidth(params.width);
        fillWindow();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (adapter != null)
        {
            fillWindow();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // A size change moves the middle of the strip, so an existing selection is centered again
        // now that the width is known.
        if (adapter != null && changed && selectedIndex >= 0)
        {
            setSelectedIndex(selectedIndex);
        }
        else if (adapter != null)
        {
            fillWindow();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            // The event is consumed without scrolling while the view is disabled.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP && adapter != null && Math.abs(event.getX() - downX) <= touchSlop)
        {
            // Scroll offset plus touch x gives the content x: scrollX 300, x 150 and 200-pixel
            // cells give index 2. Math.max avoids dividing by zero before setup sets a width.
            int index = (int) (getScrollX() + event.getX()) / Math.max(1, itemWidth);
            if (index < adapter.getCount() && itemClickListener != null)
            {
                itemClickListener.onItemClick(index);
            }
        }
        return super.onTouchEvent(event);
    }

    // Keeps the cells in sight, plus one either side, attached; none before the strip is laid out.
    private void fillWindow()
    {
        if (getWidth() == 0)
        {
            return;
        }
        int step = Math.max(1, itemWidth);
        // Keeps one extra cell on each side: scrollX 450, width 1000 and 200-pixel cells attach
        // positions 1 to 8. With no items, last is -1, so every cell is detached and none is
        // attached.
        int first = Math.max(0, getScrollX() / step - 1);
        int last = Math.min(adapter.getCount() - 1, (getScrollX() + getWidth()) / step + 1);
        for (int i = attached.size() - 1; i >= 0; i--)
        {
            int position = attachedPositions.get(i);
            if (position < first || position > last)
            {
                View cell = attached.remove(i);
                attachedPositions.remove(i);
                cells.removeView(cell);
                scrap.add(cell);
                // Out of sight the item lets go of its thumbnail; the loader's cache has it if it comes back.
                if (position < adapter.getCount())
                {
                    adapter.getItemForPosition(position).setBitmap(null);
                }
            }
        }
        for (int position = first; position <= last; position++)
        {
            if (attachedPositions.contains(position))
            {
                continue;
            }
            // Reuses the most recently detached cell.
            View convert = scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
            View cell = adapter.getView(position, convert, cells);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight, Gravity.LEFT | Gravity.TOP);
            params.leftMargin = position * itemWidth;
            cells.addView(cell, params);
            attached.add(cell);
            attachedPositions.add(position);
            bind(cell, position);
        }
    }

    private void bind(View cell, int position)
    {
        // The adapter must tag each cell with a ListHolder.
        ListHolder holder = (ListHolder) cell.getTag();
        final AbstractListItem item = adapter.getItemForPosition(position);
        holder.image.setImageBitmap(item.getBitmap());
        bindFocus(cell, position);
        // A cell shows the item's cached bitmap straight away; a load starts only when there is
        // none.
        if (item.getBitmap() == null && frameLoader != null && item.getThumbnailPath() != null)
        {
            frameLoader.load(item.getThumbnailPath(), position, 0, itemWidth, itemHeight, new FrameLoader.FrameCallback()
            {
                @Override
                public void onFrameLoaded(Bitmap frame, int index)
                {
                    item.setBitmap(frame);
                    // The cell may show another position by the time the frame arrives. So the
                    // frame goes to whichever attached cell holds the index the callback reports,
                    // if any, and the item keeps it either way.
                    int slot = attachedPositions.indexOf(index);
                    if (slot >= 0)
                    {
                        ((ListHolder) attached.get(slot).getTag()).image.setImageBitmap(frame);
                    }
                }
            });
        }
    }

    private void bindFocus(View cell, int position)
    {
        ListHolder holder = (ListHolder) cell.getTag();
        // A cell without a focus icon simply shows no frame.
        if (holder.focusIcon != null)
        {
            holder.focusIcon.setVisibility(adapter.getItemForPosition(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
