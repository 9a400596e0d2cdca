/*
 * Backs a sticky-header grid of gallery entries. setItems copies the entry list, and buildHeaders
 * groups consecutive entries by the capture day of each entry's first child, so every header
 * covers a run of grid positions. getView binds each cell's type icon and check mark, then asks
 * the FrameLoader for the thumbnail and records in failed any entry whose load returns no frame.
 * Selection is a set of entry objects, not positions, so removeItem and updateItem carry it along
 * or drop it as entries change. The loading counter and the binding flag decide when the thumbnail
 * listener is told.
 */
package ui_Controller.CustomWidget.HeaderGridView.Gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import GeneralFunction.file.FileNameUtil;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;
import ui_Controller.CustomWidget.FrameLoader;

/**
 * Gallery grid under day headers: one cell per file-list entry, thumbnails loaded through a FrameLoader,
 * and the selection of the edit modes (1 delete, 2 share, 3 download; 0 none).
 */
public class GalleryHeaderAdapter<T extends SelectionState> extends BaseAdapter implements StickyGridHeadersBaseAdapter
{
    public interface OnThumbnailLoadListener
    {
        void onLoadThumbnailDone();
    }

    private final LayoutInflater inflater;
    private final FileDatabase database;
    private final int cellSize;
    private final boolean localFiles;
    private final FrameLoader frameLoader;
    /**
     * 0 hides the check marks of cells and headers; in mode 1 the header check treats every entry
     * as selectable.
     */
    private int editMode;
    private ArrayList<SelectionState> items;
    private final ArrayList<GalleryHeader> headers = new ArrayList<>();
    private final HashSet<SelectionState> selected = new HashSet<>();
    private final HashSet<SelectionState> failed = new HashSet<>();
    /**
     * Thumbnail loads started by getView whose callback hasn't run yet.
     */
    private int loading = 0;
    /**
     * True only during a frameLoader.load call, so a callback that runs inside that call
     * decrements loading without telling the listener.
     */
    private boolean binding = false;
    private boolean cleared = false;
    private OnThumbnailLoadListener thumbnailLoadListener;

    /**
     * localFiles: the phone's own files, which are their own thumbnails; camera files wait for a downloaded one.
     */
    public GalleryHeaderAdapter(Context context, FileDatabase database, int cellSize, int editMode, boolean localFiles, FrameLoader frameLoader)
    {
        inflater = LayoutInflater.from(context);
        this.database = database;
        this.cellSize = cellSize;
        this.editMode = editMode;
        this.localFiles = localFiles;
        this.frameLoader = frameLoader;
        setItems(database.getSelections());
    }

    public void setOnThumbnailLoadListener(OnThumbnailLoadListener listener)
    {
        thumbnailLoadListener = listener;
    }

    public void setEditMode(int mode)
    {
        editMode = mode;
    }

    /** Replaces the entries; selection, errors and thumbnails of entries no longer there are dropped. */
    public void setItems(ArrayList<SelectionState> entries)
    {
        // This is a copy, so later changes to the caller's list don't reach the grid.
        items = new ArrayList<>(entries);
        selected.retainAll(items);
        failed.retainAll(items);
        buildHeaders();
        notifyDataSetChanged();
    }

    /** Shows no cells until restoreItems, while the file list underneath is being replaced. */
    public void clearItems()
    {
        // getCount and getNumHeaders both read this flag, so cells and headers empty together
        // while items and headers stay as they were.
        cleared = true;
        notifyDataSetChanged();
    }

    public void restoreItems()
    {
        cleared = false;
        notifyDataSetChanged();
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    /** Drops the loaded thumbnails and load errors, so that every cell loads its own again. */
    public void resetViews()
    {
        frameLoader.clear();
        // Clearing failed lets entries that show the error picture try their load again on their
        // next getView.
        failed.clear();
        loading = 0;
    }

    public void release()
    {
        resetViews();
        // Also forgets the selection, which resetViews keeps.
        selected.clear();
    }

    // ---- entries ----

    /** The position of the entry of group that holds child, -1 when none. */
    public int findPosition(int groupIndex, int childIndex)
    {
        // Linear scan that returns the first entry of that group whose child list holds
        // childIndex.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).secondIndex == groupIndex && items.get(i).selectedIndices.contains(childIndex))
            {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(int position)
    {
        if (position < 0 || position >= items.size())
        {
            return;
        }
        // The grid isn't notified here; the headers are rebuilt so their counts match the shorter
        // list, and refresh redraws.
        SelectionState entry = items.remove(position);
        selected.remove(entry);
        buildHeaders();
    }

    /** Shows the group at position through childIndex from now on, e.g. after its first file was deleted. */
    public void updateItem(int position, int groupIndex, int childIndex)
    {
        SelectionState old = items.get(position);
        // A new object rather than an edit of the old one, so the selection can be moved from the
        // old object to this one below.
        SelectionState entry = new SelectionState();
        entry.secondIndex = groupIndex;
        // childIndex goes first because cells, headers and isSelectable all read
        // selectedIndices.get(0) for the picture, the capture day and the thumbnail check.
        entry.selectedIndices.add(childIndex);
        for (Integer child : old.selectedIndices)
        {
            // Skips childIndex so it isn't listed twice, and drops children the database no longer
            // has. Example: old children [4, 5, 6] with 4 gone and childIndex 5 give [5, 6].
            if (child != childIndex && database.containsChild(groupIndex, child))
            {
                entry.selectedIndices.add(child);
            }
        }
        items.set(position, entry);
        // The new entry is selected only if the old one was; it starts without a load-error mark.
        if (selected.remove(old))
        {
            selected.add(entry);
        }
        buildHeaders();
    }

    // ---- selection ----

    public boolean isFileError(int position)
    {
        // Positions here must lie within the entry list; these lookups find the entry object in
        // the sets.
        return failed.contains(items.get(position));
    }

    public boolean isSelected(int position)
    {
        return selected.contains(items.get(position));
    }

    public void setSelected(int position, boolean value)
    {
        if (value)
        {
            selected.add(items.get(position));
        }
        else
        {
            selected.remove(items.get(position));
        }
    }

    public int getSelectedCount()
    {
        return selected.size();
    }

    public boolean hasSelection()
    {
        return !selected.isEmpty();
    }

    public boolean hasMultipleSelection()
    {
        return selected.size() > 1;
    }

    /** Bytes of every file of the selected entries. */
    public long getSelectedSize()
    {
        // Sums every child of each selected entry, so a grouped entry counts all of its files, not
        // just the first.
        long size = 0;
        for (SelectionState entry : selected)
        {
            for (Integer child : entry.selectedIndices)
            {
                size += database.getFileSize(entry.secondIndex, child);
            }
        }
        return size;
    }

    /** 0 nothing selected, 2 every entry, 1 some. */
    public int getSelectAllState()
    {
        if (selected.isEmpty())
        {
            return 0;
        }
        // Example: 3 of 5 entries selected gives 1, and 5 of 5 gives 2.
        return selected.size() == items.size() ? 2 : 1;
    }

    public void clearSelection()
    {
        selected.clear();
    }

    /** Whether any entry could be picked for sharing or downloading. */
    public boolean hasShareableFiles()
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Uses the same test that selectAll applies with allowAll false, and stops at the
            // first entry that passes.
            if (isSelectable(i, false))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects (or deselects) every entry. With allowAll false only entries with a thumbnail and no load error
     * count; sizeLimit (-1 none) stops the selection before the selected bytes pass it, and then false comes back.
     */
    public boolean selectAll(boolean select, long sizeLimit, boolean allowAll, boolean refresh)
    {
        return selectRange(0, items.size(), select, sizeLimit, allowAll, refresh);
    }

    /** Selects every entry under the header, or deselects them when all of them already are; as selectAll. */
    public boolean toggleHeader(int header, long sizeLimit, boolean allowAll, boolean refresh)
    {
        GalleryHeader h = headers.get(header);
        // Starts true, so a header with no selectable entries counts as fully selected and the
        // toggle deselects.
        boolean allSelected = true;
        for (int i = h.firstPosition; i < h.firstPosition + h.count; i++)
        {
            if (isSelectable(i, allowAll) && !isSelected(i))
            {
                allSelected = false;
            }
        }
        return selectRange(h.firstPosition, h.firstPosition + h.count, !allSelected, sizeLimit, allowAll, refresh);
    }

    private boolean selectRange(int from, int to, boolean select, long sizeLimit, boolean allowAll, boolean refresh)
    {
        boolean withinLimit = true;
        for (int i = from; i < to; i++)
        {
            // Deselecting clears every entry in the range, selectable or not, and never reaches
            // the limit.
            if (!select)
            {
                setSelected(i, false);
                continue;
            }
            if (!isSelectable(i, allowAll) || isSelected(i))
            {
                continue;
            }
            setSelected(i, true);
            // A negative limit means none. The size is summed again after each addition, and the
            // entry that pushes it past the limit is taken back and the loop stops. With a limit
            // of 100 and files of 40, 50 and 30 bytes, the first two stay selected and false is
            // returned.
            if (sizeLimit >= 0 && getSelectedSize() > sizeLimit)
            {
                setSelected(i, false);
                withinLimit = false;
                break;
            }
        }
        // With refresh false the grid isn't redrawn; the next refresh shows the change.
        if (refresh)
        {
            notifyDataSetChanged();
        }
        return withinLimit;
    }

    private boolean isSelectable(int position, boolean allowAll)
    {
        if (allowAll)
        {
            return true;
        }
        SelectionState entry = items.get(position);
        // Local files always pass the thumbnail test; camera files need a thumbnail recorded in
        // the database for their first child.
        return !failed.contains(entry) && (localFiles || database.hasThumbnail(entry.secondIndex, entry.selectedIndices.get(0)));
    }

    // ---- headers: one per capture day, in list order ----

    private void buildHeaders()
    {
        headers.clear();
        // Day strings use the default locale and time zone, and new Date reads the capture time as
        // milliseconds since the epoch.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        for (int i = 0; i < items.size(); i++)
        {
            SelectionState entry = items.get(i);
            String day = format.format(new Date(database.getCaptureTime(entry.secondIndex, entry.selectedIndices.get(0))));
            GalleryHeader last = headers.isEmpty() ? null : headers.get(headers.size() - 1);
            // Only adjacent entries merge, so a day that comes back after another day gets a
            // second header. Days A, A, B, A give headers at positions 0 (2 cells), 2 (1) and 3
            // (1).
            if (last != null && last.title.equals(day))
            {
                last.count++;
            }
            else
            {
                GalleryHeader header = new GalleryHeader();
                header.title = day;
                header.firstPosition = i;
                header.count = 1;
                headers.add(header);
            }
        }
    }

    @Override
    public int getNumHeaders()
    {
        return cleared ? 0 : headers.size();
    }

    @Override
    public int getCountForHeader(int header)
    {
        return headers.get(header).count;
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.widgets_grid_header, parent, false);
        GalleryHeader h = headers.get(header);
        ((TextView) view.findViewById(R.id.TV_widgets_grid_header_title)).setText(h.title);
        boolean all = true;
        for (int i = h.firstPosition; i < h.firstPosition + h.count; i++)
        {
            // The header box is checked when each entry under it is either selected or can't be
            // selected.
            all &= isSelected(i) || !isSelectable(i, editMode == 1);
        }
        ImageView check = (ImageView) view.findViewById(R.id.IV_widgets_grid_header_check);
        check.setVisibility(editMode != 0 ? View.VISIBLE : View.INVISIBLE);
        check.setImageResource(all ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        return view;
    }

    // ---- cells ----

    @Override
    public int getCount()
    {
        return cleared ? 0 : items.size();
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
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.widgets_grid_item, parent, false);
            // Layout params are set only when a cell is inflated; a convert view keeps its square
            // size.
            view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        }
        final SelectionState entry = items.get(position);
        int child = entry.selectedIndices.get(0);
        final ImageView image = (ImageView) view.findViewById(R.id.IV_widgets_grid_image);
        // Clears the picture a reused cell still shows from its previous entry.
        image.setImageBitmap(null);
        if (failed.contains(entry))
        {
            image.setImageResource(R.drawable.file_error);
        }
        // The load callback compares this tag by identity to tell whether the cell still shows
        // this entry.
        image.setTag(entry);
        int fileType = database.getFileType(entry.secondIndex, child);
        ImageView typeIcon = (ImageView) view.findViewById(R.id.IV_widgets_grid_type_icon);
        // Types 1 and 5 get the video icon, 2 the timelapse icon and 3 the burst icon; any other
        // type clears the icon.
        switch (fileType)
        {
            case 1:
            case 5:
                typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_video);
                break;
            case 2:
                typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_timelapse);
                break;
            case 3:
                typeIcon.setImageResource(R.drawable.gallery_singleview_filetype_burst);
                break;
            default:
                typeIcon.setImageResource(0);
                break;
        }
        ImageView check = (ImageView) view.findViewById(R.id.IV_widgets_grid_check);
        check.setVisibility(editMode != 0 ? View.VISIBLE : View.INVISIBLE);
        check.setImageResource(selected.contains(entry) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

        String path = database.getThumbnailPath(entry.secondIndex, child);
        // Only type 1 passes its thumbnail path through replaceExtension with thm before loading.
        if (path != null && fileType == 1)
        {
            path = FileNameUtil.replaceExtension(path, "thm");
        }
        // The picture goes into the cell only while the cell still shows this entry; a reused cell has moved on.
        if (path != null && !failed.contains(entry))
        {
            // An entry in failed isn't loaded again until resetViews clears it, and it keeps the
            // error picture set above.
            loading++;
            binding = true;
            frameLoader.load(path, position, 0, cellSize, cellSize, new FrameLoader.FrameCallback()
            {
                @Override
                public void onFrameLoaded(Bitmap frame, int index)
                {
                    if (frame == null)
                    {
                        // Recorded even when the cell has moved on, so the next getView shows the
                        // error without loading.
                        failed.add(entry);
                    }
                    if (image.getTag() == entry)
                    {
                        if (frame == null)
                        {
                            image.setImageResource(R.drawable.file_error);
                        }
                        else
                        {
                            image.setImageBitmap(frame);
                        }
                    }
                    // Told once the last of the loads in flight has come back (not for frames the cache had).
                    if (--loading == 0 && !binding && thumbnailLoadListener != null)
                    {
                        thumbnailLoadListener.onLoadThumbnailDone();
                    }
                }
            });
            // Cleared as soon as load returns, so only callbacks that arrive later can fire the
            // listener.
            binding = false;
        }
        return view;
    }
}
