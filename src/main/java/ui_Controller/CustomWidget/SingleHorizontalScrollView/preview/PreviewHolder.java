/*
 * Holds a preview row's thumbnail and type-badge views so that PreviewAdapter can reach them from
 * a recycled row's tag without calling findViewById again.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.preview;

import android.widget.ImageView;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleHolder;

//Class is used as viewHolder to get icon etc from the items

public class PreviewHolder extends AbstractSingleHolder {
    // ================================================================================================================
    public ImageView thumbnail;
    /**
     * Found once at inflation, while the adapter resets its image on every getView.
     */
    public ImageView typeIcon;

    // ================================================================================================================

    @Override
    public ImageView getThumbnail() {
        return thumbnail;
    }
}
// ====================================================================================================================
