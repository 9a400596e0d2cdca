package ui_Controller.CustomWidget.ListHorizontalScrollView.base;

import android.graphics.Bitmap;

/**
 * Base thumbnail-strip item with neutral defaults: no path or bitmap, zero size, never selected.
 */
public class AbstractListItem
{
    public String getThumbnailPath()
    {
        return null;
    }

    public int getWidth()
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }

    public void setBitmap(Bitmap value)
    {
    }

    public Bitmap getBitmap()
    {
        return null;
    }

    public void setSelected(boolean value)
    {
    }

    public boolean isSelected()
    {
        return false;
    }
}
