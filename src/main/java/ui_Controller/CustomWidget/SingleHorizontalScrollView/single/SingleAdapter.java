/*
 * Builds one SingleItem per FileDatabase group and serves them by position to the single-view
 * scroll widget. For each row it chooses between a centered play badge and a separate video icon.
 * The constructor binds item n to group n's selection and records whether videos show the video
 * icon instead of a badge. getView inflates and sizes a row once and keeps its views in a
 * SingleHolder tag. On every call it then reads the file type, the application's group-mode flags
 * and the item's 360 flag to set both icons, so the application context must be a UI_ModeMain.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.single;

import GeneralFunction.state.FileDatabase;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleAdapter;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.base.AbstractSingleItem;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class SingleAdapter extends AbstractSingleAdapter
{
    /**
     * Public list that every accessor indexes directly, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<SingleItem> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * When true, types 1 and 5 show the separate video icon and no badge. When false, they get a
     * play badge chosen by isVideo360.
     */
    private boolean showVideoIcon = false;
    private int width = 0;
    private int height = 0;
    /**
     * Not kept in SingleHolder; it is looked up by id again on each getView call.
     */
    private ImageView videoIcon;

    @Override
    public AbstractSingleItem getSingleItem(int position)
    {
        return itemAt(position);
    }

    @Override
    public Object getItem(int position)
    {
        return itemAt(position);
    }

    // ================================================================================================================

    //creates the list using the state(records) and makes a listItem for every group
    public SingleAdapter(Context context, FileDatabase state, int width, int height, boolean showVideomIcon)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.width = width;
        this.height = height;
        items = new ArrayList<>();
        this.showVideoIcon = showVideomIcon;

        // An empty database gives an empty adapter.
        for (int f = 0; f < state.getGroupCount(); f++)
        {
            SingleItem item = new SingleItem();
            item.bind(state, state.getSelection(f));
            items.add(item);
        }
    }

    @Override
    public void removeItem(int position) {
        // Later items shift down one, and their position-based ids shift with them.
        items.remove(position);
    }

    @Override
    public AbstractSingleItem getItemForPosition(int position)
    {
        return items.get(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public SingleItem itemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    //creation of viewHolders with items in them
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        SingleHolder singleHolder;

        // Rows are sized when inflated; the icons are set for this position on every call, so a
        // reused row shows its new item's icons.
        if (view == null)
        {
            singleHolder = new SingleHolder();
            view = inflater.inflate(R.layout.style_singleview_item, viewGroup, false);

            singleHolder.thumbnail = (ImageView) view.findViewById(R.id.IV_SingleViewImage);

            // Builds new params from the inflated ones with width and height replaced by the
            // adapter's size.
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(singleHolder.thumbnail.getLayoutParams());
            p1.width = width + 0;
            p1.height = height + 0;

            singleHolder.thumbnail.setLayoutParams(p1);
            singleHolder.thumbnail.setBackgroundColor(Color.BLACK);
            singleHolder.thumbnail.setImageBitmap(null);
            singleHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            singleHolder.typeIcon = (ImageView) view.findViewById(R.id.IV_SingleViewTypeIcon);

            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(singleHolder.typeIcon.getLayoutParams());
            // The badge is a centered square one ninth of the row width: a 720-pixel row gives
            // 80x80, and integer division turns 100 into 11.
            p2.width = (width + 0) / 9;
            p2.height = p2.width;
            p2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            singleHolder.typeIcon.setLayoutParams(p2);
            singleHolder.typeIcon.setImageBitmap(null);
            // FIT_CENTER keeps the whole badge drawable inside that square.
            singleHolder.typeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setTag(singleHolder);
        }
        else
        {
            singleHolder = (SingleHolder) view.getTag();
        }

            // The field holds the icon of the row being bound.
            videoIcon = (ImageView) view.findViewById(R.id.IV_SingleViewVideoIcon);
            // Starts each bind as the video drawable, hidden; only the showVideoIcon branch for
            // types 1 and 5 makes it visible.
            videoIcon.setImageResource(R.drawable.gallery_singleview_filetype_video);
            videoIcon.setVisibility(View.INVISIBLE);

            int ft = (items.get(position)).getFileType();
            // Clearing first means a type that matches no case leaves the row with no badge.
            singleHolder.typeIcon.setImageBitmap(null);

            // Requires the application context to be a UI_ModeMain, otherwise this cast throws
            // ClassCastException.
            UI_ModeMain mMainActivity = (UI_ModeMain) context.getApplicationContext();
            // Inside a group (a burst or time-lapse) of either gallery, the files get no type icon.
            boolean isBurstMode = mMainActivity.appState.cameraState.viewState.inFileGroup || mMainActivity.appState.cameraState.galleryConfig.inGroup;

            // while the type icon is suppressed, every item is treated as type 0 (no icon)
            switch (isBurstMode ? 0 : items.get(position).getFileType())
            {
                case 0:
                case 4:
                case 6:
                    singleHolder.typeIcon.setImageResource(0);
                    videoIcon.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                case 5:
                    // Example: with showVideoIcon false, a type-5 item whose isVideo360 is true
                    // gets the 360 play badge. With it true, the same item shows the video icon
                    // and no badge.
                    if (showVideoIcon)
                    {
                        videoIcon.setVisibility(View.VISIBLE);
                        singleHolder.typeIcon.setImageResource(0);
                    }
                    else
                    {
                        videoIcon.setVisibility(View.INVISIBLE);
                        if((items.get(position)).isVideo360())
                        {
                            singleHolder.typeIcon.setImageResource(R.drawable.gallery_singleview_play_video360);
                        }
                        else
                        {
                            singleHolder.typeIcon.setImageResource(R.drawable.gallery_singleview_play_video);
                        }
                    }
                    break;
                // Time-lapse and burst get their own play badges and hide the video icon whatever
                // showVideoIcon is.
                case 2:
                    singleHolder.typeIcon.setImageResource(R.drawable.gallery_singleview_play_timelapse);
                    videoIcon.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    singleHolder.typeIcon.setImageResource(R.drawable.gallery_singleview_play_burst);
                    videoIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        return view;
    }
}
//====================================================================================================================
