package ui_Controller.ui_Gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.state.FileDatabase;
import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.ListHorizontalScrollView.ListHorizontalScrollView;
import ui_Controller.CustomWidget.ListHorizontalScrollView.list.ListAdapter;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.single.SingleAdapter;

/**
 * The galleries' single view: a full-screen pager over the file list with a thumbnail strip under it, kept on
 * the same entry; tells the screen which entry is shown and when its picture has loaded.
 */
public class SingleViewController {
    public interface OnCurrentImageChangedListener {
        void onCurrentImageChanged(int index, Bitmap bitmap);
    }

    public interface OnMainImageLoadDoneListener {
        void onMainImageLoadDone(int index, Bitmap bitmap);
    }

    public static class Config {
        public int width;
        public int height;
        public ListHorizontalScrollView listScrollView;
        public SingleHorizontalScrollView imageScrollView;
        public SphericalVideoPlayer videoPlayer;
        public FileDatabase fileDatabase;
        public OnCurrentImageChangedListener currentImageChangedListener;
        public OnMainImageLoadDoneListener mainImageLoadDoneListener;
        public boolean fromCamera;
    }

    private final Context context;
    private Config config;
    private FrameLoader frameLoader;
    private SingleAdapter imageAdapter;

    public SingleViewController(Context context) {
        this.context = context;
    }

    public void init(Config config, int index) {
        this.config = config;
        frameLoader = new FrameLoader(new FrameLoader.LoadOptions());
        config.imageScrollView.setCurrentIndexListener(new SingleHorizontalScrollView.CurrentIndexListener() {
            @Override
            public void onCurrentChanged(int current, View view) {
                // Another page: the previous page's video stops.
                if (SingleViewController.this.config.videoPlayer != null && SingleViewController.this.config.videoPlayer.isPlaying()) {
                    SingleViewController.this.config.videoPlayer.pause();
                }
                SingleViewController.this.config.listScrollView.setSelectedIndex(current);
                if (SingleViewController.this.config.currentImageChangedListener != null) {
                    SingleViewController.this.config.currentImageChangedListener.onCurrentImageChanged(current,
                            SingleViewController.this.config.imageScrollView.getBitmap(current));
                }
                // A page turned back to already holds its picture: it is reported as loaded again.
                Bitmap loaded = SingleViewController.this.config.imageScrollView.getBitmap(current);
                if (loaded != null && SingleViewController.this.config.mainImageLoadDoneListener != null) {
                    SingleViewController.this.config.mainImageLoadDoneListener.onMainImageLoadDone(current, loaded);
                }
            }
        });
        config.imageScrollView.setImageLoadListener(new SingleHorizontalScrollView.ImageLoadListener() {
            @Override
            public void onImageLoaded(int current, Bitmap bitmap) {
                if (SingleViewController.this.config.mainImageLoadDoneListener != null) {
                    SingleViewController.this.config.mainImageLoadDoneListener.onMainImageLoadDone(current, bitmap);
                }
            }
        });
        config.listScrollView.setOnItemClickListener(new ListHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(int item) {
                scrollTo(item);
            }
        });
        refresh(index);
    }

    /** Builds both views afresh from the file list, e.g. after files were deleted, and shows the entry. */
    public void refresh(int index) {
        frameLoader.clear();
        int cell = config.height / 6;
        config.listScrollView.setup(new ListAdapter(context, config.fileDatabase, cell, cell), frameLoader, cell, cell);
        imageAdapter = new SingleAdapter(context, config.fileDatabase, config.width, config.height, config.fromCamera);
        SingleHorizontalScrollView.ScrollConfig scrollConfig = new SingleHorizontalScrollView.ScrollConfig();
        scrollConfig.adapter = imageAdapter;
        scrollConfig.frameLoader = frameLoader;
        scrollConfig.type = 0;
        scrollConfig.width = config.width;
        scrollConfig.height = config.height;
        config.imageScrollView.setup(scrollConfig, index);
    }

    /** Loads the entry's pictures again, e.g. once a larger one has been downloaded. */
    public void refreshItem(int index) {
        imageAdapter.getItemForPosition(index).setBitmap(null);
        imageAdapter.getItemForPosition(index).setPreviewBitmap(null);
        config.imageScrollView.refresh();
    }

    public void scrollTo(int index) {
        config.imageScrollView.scrollTo(index);
    }

    /** Whether the entry's full picture is still on its way (or failed), so it can't be acted on yet. */
    public boolean isLoading(int index) {
        return imageAdapter == null || index < 0 || index >= imageAdapter.getCount()
                || !imageAdapter.getItemForPosition(index).hasPreviewBitmap();
    }

    /** Locks (false) or unlocks swiping away from the entry shown, e.g. while it is being streamed. */
    public void setItemState(int index, boolean enabled) {
        config.imageScrollView.setEnabled(enabled);
        config.listScrollView.setEnabled(enabled);
    }

    public void release() {
        if (frameLoader != null) {
            frameLoader.clear();
        }
    }
}
