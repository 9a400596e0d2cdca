/*
 * Points at one file of a FileDatabase group for the single-view strip. It reads paths, size, file
 * type and the 360 flag from the database on each call and caches the widget's thumbnail bitmap,
 * preview bitmap and selection. bind must run before any other call because source is null until
 * then. bind also resets the cached bitmaps, the selection and details. Type 1 files resolve both
 * thumbnail and preview to a .thm path, while other types use the database path as given. isImage
 * and isStill classify the raw type separately, so type 2 or 3 counts as an image but not a still.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.single;

import android.graphics.Bitmap;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;
import GeneralFunction.file.FileNameUtil;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleItem;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.ItemDetails;

//The listItem is a class that holds all information about a group from the FileDatabase

public class SingleItem extends AbstractSingleItem
{
    private Bitmap bitmap = null;
    private Bitmap previewBitmap = null;
    private boolean selected = false;
    private FileDatabase source = null;
    private int groupIndex = -1;
    private int itemIndex = -1;

    /**
     * Public, and replaced with a new ItemDetails on each bind.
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
        // Only the first selected index is kept, so each item stands for one file of its group.
        itemIndex = selectionState.selectedIndices.get(0);
    }

    //=================================================================================================================

    @Override
    public String getThumbnailPath()
    {
        // Path and type are both read before the null check, and a null path gives null for any
        // type.
        String filePath = source.getThumbnailPath(groupIndex, itemIndex);
        int fileType = source.getFileType(groupIndex, itemIndex);

        if (filePath == null)
            return null;
        // file type 1 (video) is shown through its .thm file
        else if (fileType == 1)
            return FileNameUtil.replaceExtension(filePath, "thm");
        else
            return filePath;
    }

    @Override
    public String getPreviewPath() {
        // Reads the database's preview path rather than its thumbnail path, and applies the same
        // type-1 .thm substitution.
        String filePath = source.getPreviewPath(groupIndex, itemIndex);
        int fileType = source.getFileType(groupIndex, itemIndex);

        if (fileType == 1)
            return FileNameUtil.replaceExtension(filePath, "thm");
        else
            return filePath;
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
        // Types 1, 5 and 6 and any unknown value report false.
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

        // Types 0, 4 and 6 and any other value outside this case set report a still.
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

    @Override
    public boolean isVideo360(){return source.isVideo360(groupIndex, itemIndex); }
}
// ====================================================================================================================
