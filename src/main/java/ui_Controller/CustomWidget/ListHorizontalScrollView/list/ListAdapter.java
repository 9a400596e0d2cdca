/*
 * Builds one ListItem per group of a FileDatabase and serves them by position to the horizontal
 * list widget through the AbstractListAdapter methods. The constructor walks groups 0 to
 * getGroupCount()-1 and binds each item to that group's selection, so position n matches group n
 * until removeItem shifts later entries down. getView inflates a row once, sizes its image two
 * pixels smaller than the requested item size, and reuses the row through its ListHolder tag. The
 * items list is the one state that every accessor reads.
 */
package ui_Controller.CustomWidget.ListHorizontalScrollView.list;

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

import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListAdapter;
import ui_Controller.CustomWidget.ListHorizontalScrollView.base.AbstractListItem;

public class ListAdapter extends AbstractListAdapter
{
    /**
     * Public list that every accessor indexes directly, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<ListItem> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Target size in pixels for each row's image; it is read only when a row is first inflated.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    @Override
    public AbstractListItem getListItem(int position)
    {
        return itemAt(position);
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    // ================================================================================================================

    //creates the list using the state(records) and makes a listItem for every group
    public ListAdapter(Context context, FileDatabase state, int width, int height)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        itemWidth = width;
        itemHeight = height;
        items = new ArrayList<>();

        // getGroupCount() is evaluated again on each pass, and an empty database gives an empty
        // list.
        for (int f = 0; f < state.getGroupCount(); f++)
        {
            ListItem item = new ListItem();
            // bind keeps a reference to state and the group's indices, so later queries read the
            // database live.
            item.bind(state, state.getSelection(f));
            items.add(item);
        }
    }

    @Override
    public void removeItem(int position) {
        // ArrayList.remove shifts every later item down one, so their positions, and the ids from
        // getItemId, change too.
        items.remove(position);
    }

    @Override
    public AbstractListItem getItemForPosition(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListItem itemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    //creation of viewHolders with items in them
    @Override
    public View getView(final int position, View row, ViewGroup parent)
    {
        ListHolder holder;

        if (row == null) {
            holder = new ListHolder();
            row = inflater.inflate(R.layout.style_listview_item, parent, false);

            holder.image = (ImageView) row.findViewById(R.id.IV_listViewImage);

            // Builds new params from the inflated ones and then shrinks them, so a 200x150 item
            // gets a 198x148 image.
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(holder.image.getLayoutParams());
            p1.width = (itemWidth) - 2;
            p1.height = (itemHeight) - 2;

            holder.image.setLayoutParams(p1);
            holder.image.setBackgroundColor(Color.BLACK);
            holder.image.setImageBitmap(null);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.focusIcon = (ImageView) row.findViewById(R.id.IV_FocusIcon);

            row.setTag(holder);
        } else {
            // A recycled row comes back with its existing holder, and the size set at inflation
            // carries over.
            holder = (ListHolder) row.getTag();
        }

        return row;
    }
}

// ====================================================================================================================
