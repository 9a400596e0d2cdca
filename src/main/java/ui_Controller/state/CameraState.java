package ui_Controller.state;

import GeneralFunction.state.MediaGroupUtil;

import ui_Controller.ui_Gallery.ui_CameraGallery.GalleryConfig;

public class CameraState {
	public GalleryConfig galleryConfig = new GalleryConfig();
	public GalleryState viewState = new GalleryState();
	public int pageIndex = 1;
	public int mode = 0;
	public MediaGroupUtil listener = null;
	public boolean isLoading = false;
	public boolean isReady = false;
	public boolean isBusy = false;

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
