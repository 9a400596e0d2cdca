package ui_Controller.ui_Gallery;

import GeneralFunction.state.FileDatabase;

/**
 * Previous and next entry of the single view's file list, -1 at either end.
 */
public class GalleryNavigator {
    public static int findPrevious360(FileDatabase database, int index) {
        return index > 0 && index - 1 < database.getGroupCount() ? index - 1 : -1;
    }

    public static int findNext360(FileDatabase database, int index) {
        return index >= 0 && index + 1 < database.getGroupCount() ? index + 1 : -1;
    }
}
