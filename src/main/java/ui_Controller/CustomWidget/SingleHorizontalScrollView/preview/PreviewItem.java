/*
 * Points at one file of a FileDatabase group for the preview strip. It reads size and file type
 * from the database on each call and caches the widget's thumbnail bitmap, preview bitmap and
 * selection. bind must run first because it sets the database and indices and resets the cached
 * state and details. The thumbnail and preview resolve to the same quick-view path, so both
 * bitmaps name one file. isImage is true for types 0, 2, 3 and 4, while isStill is false for 1, 2,
 * 3 and 5.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.preview;

import android.graphics.Bitmap;

import GeneralFunction.fileControl.FileControl;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleItem;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.ItemDetails;
import ui_Controller.paths.StoragePaths;

//The listItem is a class that holds all information about a group from the FileDatabase

public class PreviewItem extends AbstractSingleItem
{
    private Bitmap bitmap = null;
    private Bitmap previewBitmap = null;
    private boolean selected = false;
    private FileDatabase source = null;
    private int groupIndex = -1;
    private int itemIndex = -1;

    /**
     * Public, and replaced with a fresh ItemDetails on every bind, so a reference taken before a
     * rebind no longer belongs to this item.
     */
    public ItemDetails details;

    //=================================================================================================================

    public void bind(FileDatabase state, SelectionState selectionState) {
        bitmap = null;
        previewBitmap = null;
        details = new ItemDetails();
        selected = false;
        source = state;
        groupIndex = selectionState.secondIndex;
        // Only the first selected index is kept, so the item stands for one file of its group.
        itemIndex = selectionState.selectedIndices.get(0);
    }

    //=================================================================================================================

    @Override
    public String getThumbnailPath()
    {
        // Both the thumbnail and the preview load the quick view downloaded for the camera file.
        return StoragePaths.quickViewDir + FileControl.getThumbnailName(source.getFullPath(groupIndex, itemIndex));
    }

    // use to get the preview path the image
    @Override
    public String getPreviewPath()
    {
        // Delegates so that the preview and thumbnail paths cannot differ.
        return getThumbnailPath();
    }

    //================================================================

    // use to get the width from the item
    @Override
    public int getWidth() {
        return source.getWidth(groupIndex, itemIndex);
    }

    // use to get the height from the item
    @Override
    public int getHeight()
    {
        return source.getHeight(groupIndex, itemIndex);
    }

    //================================================================

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    //================================================================

    @Override
    public void setPreviewBitmap(Bitmap bitmap) {
        this.previewBitmap = bitmap;
    }

    @Override
    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    //================================================================

    @Override
    public void setSelected(boolean value) {
        selected = value;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean hasPreviewBitmap() {
        // True only after setPreviewBitmap receives a non-null bitmap; bind clears it.
        return previewBitmap != null;
    }

    @Override
    public boolean isImage() {
        int fileType = source.getFileType(groupIndex, itemIndex);
        // Type 2 counts as an image here even though isStill reports false for it. Types 1, 5, 6
        // and unknown values return false.
        switch (fileType) {
            case 0:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getFileType() {
        return source.getFileType(groupIndex, itemIndex);
    }

    @Override
    public boolean isStill() {
        int type = getFileType();

        // Any value outside 1, 2, 3 and 5, including 0, 4, 6 or -1, reports a still.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 5:
                return false;
            default:
                return true;
        }
    }

    @Override
    public ItemDetails getDetails() {
        return details;
    }
}
// ====================================================================================================================
