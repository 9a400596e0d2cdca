/*
 * Shows SubMenuItem names as checkable rows and ticks the one at selectedIndex; callers set the
 * index and call refresh to redraw. Each item carries a caller-given id, which getItemId returns
 * in place of its position.
 */
package GeneralFunction.adapter;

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
 * Choice rows of a settings sub menu, one of them marked as the current value.
 */
public class SubMenuAdapter extends BaseAdapter {
	/**
	 * A choice's label and the caller's id for it; ids need not match positions.
	 */
	public static class SubMenuItem {
		public String name;
		public int id;

		public SubMenuItem(String name, int id) {
			this.name = name;
			this.id = id;
		}
	}

	private final LayoutInflater inflater;
	private final ArrayList<SubMenuItem> items;
	private final int rowHeight;
	/**
	 * -1 ticks no row until setSelectedIndex is called; an index outside the list also ticks none.
	 */
	private int selectedIndex = -1;

	public SubMenuAdapter(Context context, ArrayList<SubMenuItem> items, int rowHeight) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.rowHeight = rowHeight;
	}

	public void setSelectedIndex(int index) {
		// Only rows drawn afterwards see the change, so call refresh after it.
		selectedIndex = index;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : inflater.inflate(R.layout.widgets_menu_row, parent, false));
		// A rowHeight of zero or less lets rows wrap their content; set on every call because rows
		// are recycled.
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight > 0 ? rowHeight : AbsListView.LayoutParams.WRAP_CONTENT));
		row.setText(items.get(position).name);
		// Set both ways on every call because a recycled row may still carry the tick from another
		// position.
		row.setChecked(position == selectedIndex);
		return row;
	}
}
