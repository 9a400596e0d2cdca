package ui_Controller.CustomWidget.SingleHorizontalScrollView.base;

import android.widget.BaseAdapter;

/**
 * Adapter of a SingleHorizontalScrollView: one page per item; rows carry an AbstractSingleHolder as their tag.
 */
public abstract class AbstractSingleAdapter extends BaseAdapter
{
    public abstract AbstractSingleItem getSingleItem(int position);

    public abstract AbstractSingleItem getItemForPosition(int position);

    public abstract void removeItem(int position);
}
