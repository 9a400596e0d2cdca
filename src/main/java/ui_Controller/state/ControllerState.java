package ui_Controller.state;

import GeneralFunction.state.FileDatabase;

import app.ble.cgi.RequestContext;

public class ControllerState {
	public int status = 0;
	
	public int currentAction = 0;
	
	public int currentFileIndex = -1;
	
	public int fileCount;
	
	public int enterMode = 0;
	
	public boolean isUpdateView = false;
	
	public boolean isDeleteView = false;
	
	public boolean hasShownInfo = false;
	
	public String currentFileName;
	
	public RequestContext fileEntry = null;
	
	public FileDatabase fileList = null;
	
	public String describe() {
		// Labels differ from the field names; every entry, the last included, ends with \r\n.
		return "lStatus:" + this.status + "\r\n" + "lCurrentAction:"
				+ this.currentAction + "\r\n" + "lCurrentFileIndex:"
				+ this.currentFileIndex + "\r\n" + "lEnterMode:"
				+ this.enterMode + "\r\n" + "bIsUpdateView:"
				+ this.isUpdateView + "\r\n" + "bIsDeleteView:"
				+ this.isDeleteView + "\r\n" + "bHaveShowInformation:"
				+ this.hasShownInfo + "\r\n" + "szCurrentFileName:"
				+ this.currentFileName + "\r\n";
	}
	
	/**
	 * Throws NullPointerException while fileList is null, which is its initial value and the state
	 * after clearFileList.
	 */
	public int getFileTotal() {
		return this.fileList.getGroupCount();
	}
	
	public void clearFileList() {
		this.fileList = null;
	}
}
