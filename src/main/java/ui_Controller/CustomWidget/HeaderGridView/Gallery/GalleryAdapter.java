/*
 * Feeds a list of strings into rows inflated from one layout, each a CheckedTextView. A row's
 * check comes from selectedIndex or from the checked list, depending on kind. The setters don't
 * redraw anything, so callers follow them with refresh.
 */
package ui_Controller.CustomWidget.HeaderGridView.Gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

/**
 * Text rows of the gallery pop-up menus. kind 0 (gallery switch), 1 (sort) and 3 (frame rate) mark the one
 * selected entry; kind 2 (select all / none) marks each entry set by setItemChecked.
 */
public class GalleryAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final ArrayList<String> items;
    private final int rowHeight;
    private final int kind;
    /**
     * -1 marks no row, and so does any index outside the list.
     */
    private int selectedIndex = -1;
    private final ArrayList<Integer> checked = new ArrayList<>();

    public GalleryAdapter(Context context, ArrayList<String> items, int rowHeight, int kind)
    {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.rowHeight = rowHeight;
        this.kind = kind;
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    public void setItemChecked(int index, boolean value)
    {
        // Integer.valueOf makes this remove(Object), which drops the value rather than the entry
        // at that index. Removing first keeps each index in the list at most once.
        checked.remove(Integer.valueOf(index));
        if (value)
        {
            checked.add(index);
        }
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, so the layout's root must be a CheckedTextView or the
        // cast fails.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : inflater.inflate(R.layout.widgets_menu_row, parent, false));
        // A rowHeight of zero or less leaves the row at its content height.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight > 0 ? rowHeight : AbsListView.LayoutParams.WRAP_CONTENT));
        row.setText(items.get(position));
        row.setChecked(kind == 2 ? checked.contains(position) : position == selectedIndex);
        return row;
    }
}
