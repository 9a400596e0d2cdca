package ui_Controller.CustomWidget.HeaderGridView.Gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view the video-making screen's layout declares for its frame preview.
 */
public class MyImageView extends ImageView
{
    public MyImageView(Context context)
    {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
