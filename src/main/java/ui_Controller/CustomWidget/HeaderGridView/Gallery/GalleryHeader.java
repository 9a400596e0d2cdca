package ui_Controller.CustomWidget.HeaderGridView.Gallery;

/**
 * One day header of the gallery grid: its date text and the run of grid positions under it.
 */
public class GalleryHeader
{
    public String title;
    public int firstPosition;
    public int count;
}
