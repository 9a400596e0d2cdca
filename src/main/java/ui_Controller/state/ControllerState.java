package ui_Controller.state;

import GeneralFunction.state.FileDatabase;

import app.ble.cgi.RequestContext;

public class ControllerState {
	public int thumbnailState = 0;
	
	public int nextState = 0;
	
	public int currentIndex = -1;
	
	public int fileCount;
	
	public int pageIndex = 0;
	
	public boolean isUpdateView = false;
	
	public boolean isDeleteView = false;
	
	public boolean isNavigationVisible = false;
	
	public String currentFileName;
	
	public RequestContext fileEntry = null;
	
	public FileDatabase displayList = null;
	
	public String getDumpDebugInformation() {
		// Labels differ from the field names; every entry, the last included, ends with \r\n.
		return "lStatus:" + this.thumbnailState + "\r\n" + "lCurrentAction:"
				+ this.nextState + "\r\n" + "lCurrentFileIndex:"
				+ this.currentIndex + "\r\n" + "lEnterMode:"
				+ this.pageIndex + "\r\n" + "bIsUpdateView:"
				+ this.isUpdateView + "\r\n" + "bIsDeleteView:"
				+ this.isDeleteView + "\r\n" + "bHaveShowInformation:"
				+ this.isNavigationVisible + "\r\n" + "szCurrentFileName:"
				+ this.currentFileName + "\r\n";
	}
	
	/**
	 * Throws NullPointerException while displayList is null, which is its initial value and the state
	 * after clearFileList.
	 */
	public int getDataListSize() {
		return this.displayList.getGroupCount();
	}
	
	public void clearFileList() {
		this.displayList = null;
	}

	/**
	 * Back to the values a new ControllerState starts with; the display list is kept.
	 */
	public void reset() {
		this.thumbnailState = 0;
		this.nextState = 0;
		this.currentIndex = -1;
		this.pageIndex = 0;
		this.isUpdateView = false;
		this.isDeleteView = false;
		this.isNavigationVisible = false;
		this.currentFileName = null;
		this.fileEntry = null;
	}
}
