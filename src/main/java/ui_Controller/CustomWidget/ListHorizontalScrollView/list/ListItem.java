/*
 * Points at one file of a FileDatabase group and answers the list widget's questions about it by
 * querying that database on each call. bind must run before any getter because source stays null
 * until then. bind also clears the cached bitmap and the selected flag, so a reused item starts
 * fresh. Width, height and the thumbnail path come from the database. The bitmap and the selection
 * are held locally for the widget.
 */
package ui_Controller.CustomWidget.ListHorizontalScrollView.list;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;
import GeneralFunction.file.FileNameUtil;

import android.graphics.Bitmap;

import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListItem;

//The listItem is a class that holds all information about a group from the FileDatabase

public class ListItem extends AbstractListItem
{
    private Bitmap bitmap = null;
    private boolean selected = false;
    private FileDatabase source = null;
    /**
     * Both indices stay -1 until bind and address the file as (groupIndex, itemIndex) in every
     * database call.
     */
    private int groupIndex = -1;
    private int itemIndex = -1;

    //=================================================================================================================

    public void bind(FileDatabase state, SelectionState selectionState) {
        bitmap = null;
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
        // Path and type are both read before the null check, and a null path returns null for any
        // file type.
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
        // Stores the bitmap the widget loaded for this item; bind resets it to null.
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }


    //================================================================

    @Override
    public void setSelected(boolean value) {
        // Selection is held only here and is reset to false by bind.
        selected = value;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
// ====================================================================================================================
