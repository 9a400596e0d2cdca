/*
 * Shows a list of strings as CheckedTextView rows of a set or natural height; the list is held by
 * reference, and refresh redraws it after the caller changes it.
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
 * Plain text rows of a "more options" pop-up menu.
 */
public class MoreOptionAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<String> items;
	private final int rowHeight;

	public MoreOptionAdapter(Context context, ArrayList<String> items, int rowHeight) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.rowHeight = rowHeight;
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
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : inflater.inflate(R.layout.widgets_menu_row, parent, false));
		// A rowHeight of zero or less lets each row wrap its text; the params are set on every
		// call because rows are recycled.
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight > 0 ? rowHeight : AbsListView.LayoutParams.WRAP_CONTENT));
		row.setText(items.get(position));
		// Clearing the check mark keeps these rows plain even though they use the same row layout
		// as the choice lists of SubMenuAdapter.
		row.setCheckMarkDrawable(null);
		return row;
	}
}
