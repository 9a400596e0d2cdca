/*
 * Base item for the single-view scroll widgets, in which every accessor returns a neutral default:
 * null paths and bitmaps, zero size and file type, not selected, and treated as an image, a still
 * and not 360 video. Subclasses override only what they support, so the setters here discard their
 * values.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.base;

import android.graphics.Bitmap;

public class AbstractSingleItem
{
    public String getThumbnailPath()
    {
        return null;
    }

    public String getPreviewPath() { return null; }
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

    public void setPreviewBitmap(Bitmap value) {}
    public Bitmap getPreviewBitmap() { return null; }

    public void setSelected(boolean value)
    {
    }
    public boolean isSelected()
    {
        return false;
    }

    public boolean hasPreviewBitmap() { return false; }

    public boolean isImage() { return true; }
    public int getFileType () { return 0;}
    public boolean isStill () { return true; }

    public ItemDetails getDetails () { return null; }

    public boolean isVideo360(){return false; }
}
