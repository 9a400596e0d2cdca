package ui_Controller.state;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.MediaGroupUtil;

import ui_Controller.ui_Gallery.ui_CameraGallery.CameraGalleryData;

public class CameraState {
	public CameraGalleryData galleryConfig = new CameraGalleryData();
	public GalleryState viewState = new GalleryState();
	public int pageIndex = 1;
	public int mode = 0;
	public MediaGroupUtil mediaGroups = null;
	public StoreState storeState = new StoreState();
	public boolean isLoading = false;
	public boolean isReady = false;
	public boolean isBusy = false;

	/**
	 * The phone's whole file list: FileControl adds downloads to it, the phone gallery takes its groups from it.
	 */
	public static class StoreState {
		public FileDatabase database = new FileDatabase();
	}

	/**
	 * Returns !value; no field of this object is read or changed.
	 */
	public boolean invert(boolean value) {
		boolean toggled = false;

		if (value == false) {
			toggled = true;
		}
		else if (value == true) {
			toggled = false;
		}

		return toggled;
	}

}
