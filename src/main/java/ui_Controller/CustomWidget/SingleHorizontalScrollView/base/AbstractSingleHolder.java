package ui_Controller.CustomWidget.SingleHorizontalScrollView.base;

import android.widget.ImageView;

/**
 * Row tag of a single-view page: the image the scroll view draws the loaded bitmap into, and the type icon.
 */
public abstract class AbstractSingleHolder
{
    public abstract ImageView getThumbnail();

    public ImageView getTypeIcon()
    {
        return null;
    }
}
