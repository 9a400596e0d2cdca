package ui_Controller.CustomWidget.SingleHorizontalScrollView.base;

/**
 * Per-item details record that each bind of a single-view item starts afresh; it holds nothing yet.
 */
public class ItemDetails
{
}
