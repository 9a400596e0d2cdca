package GeneralFunction.fileControl;

import java.util.concurrent.ArrayBlockingQueue;

import app.mode.UiMessage;
import ui_Controller.state.CameraState;

/**
 * FileControl's working state: jobs still queued, the replies awaited, the cancel flags and the path of the file
 * being downloaded.
 */
public class ControlState {
	public int batch = 0;
	public ArrayBlockingQueue<UiMessage> mUo;
	public CameraState cs;
	public boolean mIsCancel = false;
	public boolean isPendingCancel = false;
	public int state = 0;
	public String szStorageFullPath;
}
