package ui_Controller.CustomWidget.ListHorizontalScrollView.list;

import android.widget.ImageView;

/**
 * Row tag of a thumbnail-strip cell: the thumbnail image and the focus frame shown on the current item.
 */
public class ListHolder
{
    public ImageView image;
    public ImageView focusIcon;
}
