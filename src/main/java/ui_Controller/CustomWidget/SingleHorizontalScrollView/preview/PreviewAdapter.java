/*
 * Builds one PreviewItem per FileDatabase group and serves them by position to the single
 * horizontal scroll widget. The constructor binds item n to group n's selection, and removeItem
 * shifts later items down. getView inflates and sizes a row once and keeps its views in a
 * PreviewHolder tag. On every call it sets the type badge from the current item's file type.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView.preview;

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

public class PreviewAdapter extends AbstractSingleAdapter
{
    /**
     * Public list that every accessor indexes directly, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<PreviewItem> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Exact pixel size given to each thumbnail when its row is inflated; the +0 below leaves it
     * unchanged.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    @Override
    public AbstractSingleItem getSingleItem(int position)
    {
        return itemAt(position);
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    // ================================================================================================================

    //creates the list using the state(records) and makes a listItem for every group
    public PreviewAdapter(Context context, FileDatabase state, int width, int height)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        itemWidth = width;
        itemHeight = height;
        items = new ArrayList<>();

        // An empty database gives an empty adapter, and each pass asks getSelection for that
        // group's index.
        for (int f = 0; f < state.getGroupCount(); f++)
        {
            PreviewItem item = new PreviewItem();
            item.bind(state, state.getSelection(f));
            items.add(item);
        }
    }

    @Override
    public void removeItem(int position) {
        // Later items move down one position, and because getItemId returns the position, their
        // ids change too.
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

    public PreviewItem itemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item across removeItem.
        return position;
    }

    //creation of viewHolders with items in them
    @Override
    public View getView(final int position, View row, ViewGroup parent)
    {
        PreviewHolder holder;

        // Rows are sized when inflated; the badge is set for this position on every call, so a
        // reused row shows its new item's badge.
        if (row == null)
        {
            holder = new PreviewHolder();
            row = inflater.inflate(R.layout.style_preview_item, parent, false);

            holder.thumbnail = (ImageView) row.findViewById(R.id.IV_PreviewImage);

            // Builds new params from the inflated ones, then replaces width and height with the
            // adapter's item size.
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(holder.thumbnail.getLayoutParams());
            p1.width = (itemWidth) + 0;
            p1.height = (itemHeight) + 0;

            holder.thumbnail.setLayoutParams(p1);
            holder.thumbnail.setBackgroundColor(Color.BLACK);
            holder.thumbnail.setImageBitmap(null);
            // CENTER_CROP fills the whole frame and trims any overflow, so bitmaps of any aspect
            // ratio keep the row size.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.typeIcon = (ImageView) row.findViewById(R.id.IV_PreviewTypeIcon);
            // Starts empty here, and every getView call clears and sets it again below.
            holder.typeIcon.setImageBitmap(null);
            row.setTag(holder);
        } else {
            holder = (PreviewHolder) row.getTag();
        }

            int ft = (items.get(position)).getFileType();
            // Clearing first means a file type that matches no case leaves the row with no badge.
            holder.typeIcon.setImageBitmap(null);
            // Types 0, 4 and 6 clear the badge with resource 0. Types 1 and 5 show the video
            // drawable, 2 shows the time-lapse drawable and 3 shows the burst drawable.
            switch (items.get(position).getFileType())
            {
                case 0:
                case 4:
                case 6:
                    holder.typeIcon.setImageResource(0);
                    break;
                case 1:
                case 5:
                    holder.typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_video);
                    break;
                case 2:
                    holder.typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_timelapse);
                    break;
                case 3:
                    holder.typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_burst);
                    break;
            }

        return row;
    }
}

// ====================================================================================================================
