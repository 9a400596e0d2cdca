package ui_Controller.CustomWidget.ListHorizontalScrollView.base;

import android.widget.BaseAdapter;

/**
 * Adapter of a ListHorizontalScrollView: one thumbnail cell per item.
 */
public abstract class AbstractListAdapter extends BaseAdapter
{
    public abstract AbstractListItem getListItem(int position);

    public abstract AbstractListItem getItemForPosition(int position);

    public abstract void removeItem(int position);
}
