/*
 * Keeps a single-view row's thumbnail and type-badge views, exposed through the base holder
 * getters, so SingleAdapter can reuse them from the row's tag.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.single;

import android.widget.ImageView;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleHolder;

public class SingleHolder extends AbstractSingleHolder
{
    public ImageView thumbnail;
    public ImageView typeIcon;

    @Override
    public ImageView getThumbnail()
    {
        return thumbnail;
    }

    @Override
    public ImageView getTypeIcon()
    {
        return typeIcon;
    }
}
